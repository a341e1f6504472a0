// Stand-in for the host's Publication (not in the repo): a titled, dated, workspace-bound data with read rights.
package com.daldator.jcms;

import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Publication extends Data implements TreeNode {

  protected String title;
  protected HashMap<String, String> titleML;
  protected int pstatus = 0;
  protected Date pdate;
  protected Date udate;
  protected Date edate;
  protected Workspace workspace;
  protected Set<Member> authorizedMemberSet;
  protected Set<Group> authorizedGroupSet;
  protected TreeSet<Category> categorySet = new TreeSet<Category>(Comparator.comparing(Category::getId));
  protected Set<Workspace> attachWorkspaceSet = new LinkedHashSet<Workspace>();
  protected Set<Member> updateMemberSet = new LinkedHashSet<Member>();
  protected Set<Group> updateGroupSet = new LinkedHashSet<Group>();
  protected boolean restrictUpdateRights;
  protected boolean extendedReadRights;
  protected Set<Member> followerSet = new LinkedHashSet<Member>();
  protected boolean tracked;
  protected int majorVersion = 1;
  protected int minorVersion;

  public Publication() {
  }

  public Publication(Publication other) {
    super(other);
    this.title = other.title;
    this.titleML = other.titleML == null ? null : new HashMap<String, String>(other.titleML);
    this.pstatus = other.pstatus;
    this.pdate = other.pdate;
    this.udate = other.udate;
    this.edate = other.edate;
    this.workspace = other.workspace;
    this.authorizedMemberSet = other.authorizedMemberSet == null ? null : new HashSet<Member>(other.authorizedMemberSet);
    this.authorizedGroupSet = other.authorizedGroupSet == null ? null : new HashSet<Group>(other.authorizedGroupSet);
    this.categorySet.addAll(other.categorySet);
    this.attachWorkspaceSet = new LinkedHashSet<Workspace>(other.attachWorkspaceSet);
    this.updateMemberSet = new LinkedHashSet<Member>(other.updateMemberSet);
    this.updateGroupSet = new LinkedHashSet<Group>(other.updateGroupSet);
    this.restrictUpdateRights = other.restrictUpdateRights;
    this.extendedReadRights = other.extendedReadRights;
    this.followerSet = new LinkedHashSet<Member>(other.followerSet);
    this.tracked = other.tracked;
    this.majorVersion = other.majorVersion;
    this.minorVersion = other.minorVersion;
  }

  public String getTitle() {
    return title;
  }

  /** The title in the given language, else the main-language title. */
  public String getTitle(String lang) {
    String value = titleML == null ? null : titleML.get(lang);
    return Util.notEmpty(value) ? value : title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public HashMap<String, String> getTitleML() {
    return titleML;
  }

  public void setTitleML(HashMap<String, String> titleML) {
    this.titleML = titleML;
  }

  /** The value of a field in the channel's main language: its map entry for that language, else the field itself. */
  public <T> T getFieldInMainLanguage(T value, Map<String, T> valueML) {
    T main = valueML == null ? null : valueML.get(channel.getLanguage());
    return main != null ? main : value;
  }

  public int getPstatus() {
    return pstatus;
  }

  public void setPstatus(int pstatus) {
    this.pstatus = pstatus;
  }

  public Date getPdate() {
    return pdate;
  }

  public void setPdate(Date pdate) {
    this.pdate = pdate;
  }

  public Date getUdate() {
    return udate;
  }

  public void setUdate(Date udate) {
    this.udate = udate;
  }

  public Date getEdate() {
    return edate;
  }

  public void setEdate(Date edate) {
    this.edate = edate;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public String getWorkspaceId() {
    return workspace == null ? null : workspace.getId();
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspace = channel.getWorkspace(workspaceId);
  }

  public Set<Member> getAuthorizedMemberSet() {
    return authorizedMemberSet;
  }

  public void setAuthorizedMemberSet(Set<Member> set) {
    this.authorizedMemberSet = set;
  }

  public Set<Group> getAuthorizedGroupSet() {
    return authorizedGroupSet;
  }

  public void setAuthorizedGroupSet(Set<Group> set) {
    this.authorizedGroupSet = set;
  }

  /** A copy of the categories. */
  public TreeSet<Category> getCategorySet() {
    return new TreeSet<Category>(categorySet);
  }

  public void addCategory(Category cat) {
    categorySet.add(cat);
  }

  public void removeCategory(Category cat) {
    categorySet.remove(cat);
  }

  /** Other workspaces the publication is shown in. */
  public Set<Workspace> getAttachWorkspaceSet() {
    return attachWorkspaceSet;
  }

  public Set<Member> getUpdateMemberSet() {
    return updateMemberSet;
  }

  public Set<Group> getUpdateGroupSet() {
    return updateGroupSet;
  }

  /** When set, only the update members and groups may update the publication of others. */
  public boolean getRestrictUpdateRights() {
    return restrictUpdateRights;
  }

  public void setRestrictUpdateRights(boolean restrictUpdateRights) {
    this.restrictUpdateRights = restrictUpdateRights;
  }

  /** True when no reader is set on the publication itself. */
  public boolean getHasNoReadRights() {
    return Util.isEmpty(authorizedMemberSet) && Util.isEmpty(authorizedGroupSet);
  }

  public boolean getExtendedReadRights() {
    return extendedReadRights;
  }

  public void setExtendedReadRights(boolean extendedReadRights) {
    this.extendedReadRights = extendedReadRights;
  }

  /** The value of a field by its getter. */
  public Object getFieldValue(String field) throws NoSuchFieldException {
    try {
      return getClass().getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1)).invoke(this);
    } catch (NoSuchMethodException ex) {
      throw new NoSuchFieldException(field);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** A plain publication hangs under no other data. */
  public TreeNode getTreeParent() {
    return null;
  }

  public boolean isUserContent() {
    return this instanceof UserContent;
  }

  /** Visible: published or in any later non-negative state but the trash (1884); negative states are drafts or awaiting. */
  public boolean isInVisibleState() {
    return pstatus >= 0 && pstatus != 1884;
  }

  /** A plain publication has no abstract. */
  public String getAbstract() {
    return null;
  }

  public String getDataName(String lang) {
    return getTitle(lang);
  }

  public void printDataName(StringBuilder sb, Locale locale, String cssClasses) {
    sb.append(getDataName(locale == null ? null : locale.getLanguage()));
  }

  /** Opens a link to the publication's display URL, absolute when baseUrl is given (the other arguments are display options). */
  public void printDisplayLinkStart(StringBuilder sb, Locale locale, String baseUrl, String title, String cssClasses, String target,
      String rel, String params, String anchor, String attributes, boolean popup, String onclick, String htmlId, String style) {
    sb.append("<a href=\"").append(baseUrl == null ? "" : baseUrl).append(getDisplayUrl(locale)).append("\">");
  }

  public void printDisplayLinkEnd(StringBuilder sb) {
    sb.append("</a>");
  }

  public boolean getHasAttachWS() {
    return !attachWorkspaceSet.isEmpty();
  }

  // ---- Followers and reader tracking

  public boolean isFollowedBy(Member member) {
    return member != null && followerSet.contains(member);
  }

  public void addFollower(Member member) {
    if (member != null) {
      followerSet.add(member);
    }
  }

  /** The followers; only those belonging to the publication's workspace when checkWorkspace. */
  public List<Member> getFollowerList(boolean checkWorkspace) {
    List<Member> list = new ArrayList<Member>();
    for (Member m : followerSet) {
      if (!checkWorkspace || m.belongsToWorkspace(workspace)) {
        list.add(m);
      }
    }
    return list;
  }

  /** Whether the reads of this publication are tracked (ReaderTrackerManager). */
  public boolean isTracked() {
    return tracked;
  }

  public void setTracked(boolean tracked) {
    this.tracked = tracked;
  }

  public boolean hasBeenReadBy(Member member) {
    return ReaderTrackerManager.getInstance().getReaderTracker(this, member) != null;
  }

  public String getDisplayUrl(Locale locale) {
    return "display.jsp?id=" + getId();
  }

  public boolean canBeReadBy(Member member) {
    return canBeReadBy(member, true);
  }

  /** Plain rules, then every rights policy filter in order. */
  public boolean canBeReadBy(Member member, boolean checkParent) {
    return PolicyManager.getInstance().canBeReadBy(isReadableBy(member), this, member, checkParent);
  }

  /** Plain rule (no authorized group set, or the group in it), then every rights policy filter in order. */
  public boolean canBeReadBy(Group group) {
    boolean authorize = Util.isEmpty(authorizedGroupSet) || authorizedGroupSet.contains(group);
    return PolicyManager.getInstance().canBeReadBy(authorize, this, group);
  }

  /**
   * Plain rules: admins, the workspace's admins and the author read all; an anonymous visitor reads
   * nothing when the site needs a login; else the authorized member and group sets, when any, must
   * name the member or one of its groups.
   */
  protected boolean isReadableBy(Member member) {
    if (member != null && (member.isAdmin() || member.isAdmin(workspace) || member.equals(getAuthor()))) {
      return true;
    }
    if (member == null && channel.isAuthenticationRequired()) {
      return false;
    }
    if (getHasNoReadRights()) {
      return true;
    }
    return member != null && member.isIn(authorizedMemberSet, authorizedGroupSet);
  }

  /** Newest publication date first. */
  public static Comparator<Publication> getPdateComparator() {
    return ComparatorManager.getComparator(Publication.class, "pdate", true);
  }

  /** Oldest creation date first, as BasicStorable.CdateComparator. */
  public static Comparator<Publication> getCdateComparator() {
    return ComparatorManager.getComparator(Publication.class, "cdate");
  }
}
