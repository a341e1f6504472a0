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
  protected boolean isTracked;
  protected int readerCount;
  protected int majorVersion = 1;
  protected int minorVersion;

  public Publication() {
  }

  public Publication(Publication other) {
    super(other);
    this.dataImage = other.dataImage;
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
    this.isTracked = other.isTracked;
    this.readerCount = other.readerCount;
    this.majorVersion = other.majorVersion;
    this.minorVersion = other.minorVersion;
    this.mainLanguage = other.mainLanguage;
    this.submitMemberId = other.submitMemberId;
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

  /** The title in a language (the main title for the channel's language). */
  public void setTitle(String lang, String title) {
    if (lang == null || lang.equals(channel.getLanguage())) {
      this.title = title;
    }
    if (titleML == null) {
      titleML = new HashMap<String, String>();
    }
    titleML.put(lang, title);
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

  /** The state of the publication in the workflow its workspace sets for its type. */
  public WFState getWFState() {
    return getWorkflow().getState(pstatus);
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

  public void setCategories(Category[] cats) {
    setCategorySet(java.util.Arrays.asList(cats));
  }

  public void setCategorySet(java.util.Collection<Category> cats) {
    categorySet.clear();
    for (Category cat : cats) {
      if (cat != null) {
        categorySet.add(cat);
      }
    }
  }

  public boolean hasCategory(Category cat) {
    return cat != null && categorySet.contains(cat);
  }

  public void removeCategory(Category cat) {
    categorySet.remove(cat);
  }

  /** Other workspaces the publication is shown in. */
  public Set<Workspace> getAttachWorkspaceSet() {
    return attachWorkspaceSet;
  }

  public void setAttachWorkspaceSet(Set<Workspace> set) {
    this.attachWorkspaceSet = set == null ? new LinkedHashSet<Workspace>() : new LinkedHashSet<Workspace>(set);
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

  /** The ids of the categories, space separated (how the database keeps them), or null for none. */
  public String getCategoryIds() {
    return ids(categorySet);
  }

  public void setCategoryIds(String ids) {
    setCategorySet(channel.getDataList(split(ids), true, Category.class));
  }

  /** The ids of the reader members, space separated (how the database keeps them), or null for none. */
  public String getAuthorizedMemberIds() {
    return ids(authorizedMemberSet);
  }

  public void setAuthorizedMemberIds(String ids) {
    authorizedMemberSet = ids == null ? null : new HashSet<Member>(channel.getDataList(split(ids), true, Member.class));
  }

  /** The ids of the reader groups, space separated (how the database keeps them), or null for none. */
  public String getAuthorizedGroupIds() {
    return ids(authorizedGroupSet);
  }

  public void setAuthorizedGroupIds(String ids) {
    authorizedGroupSet = ids == null ? null : new HashSet<Group>(channel.getDataList(split(ids), true, Group.class));
  }

  private static String ids(Set<? extends Data> set) {
    return Util.isEmpty(set) ? null : Util.join(JcmsUtil.dataCollectionToIdList(set), " ");
  }

  private static String[] split(String ids) {
    return Util.split(ids, " \t\n\u000B\f\r");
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

  public String getAbstract(String lang) {
    return getAbstract();
  }

  /** The template of the usage (full, query...): the type's default one, usage.default. */
  public String getTemplate(String usage) {
    return usage + ".default";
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

  /** Who may update or delete a publication: a member who can work on it, or the system (no member); anyone may create one. */
  @Override
  public ControllerStatus checkMember(int op, Member member, Map context) {
    return op == 0 || member == null || member.canWorkOn(this) ? ControllerStatus.OK : ControllerStatus.FORBIDDEN;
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

  public void removeFollower(Member member) {
    followerSet.remove(member);
  }

  /** A logged member who can read the publication can follow it. */
  public boolean canBeFollowedBy(Member member) {
    return member != null && canBeReadBy(member);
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

  /** The number of members who read the publication (kept by the reader tracking). */
  public int getReaderCount() {
    return readerCount;
  }

  /** Whether the reads of this publication are tracked (ReaderTrackerManager). */
  public boolean isTracked() {
    return isTracked;
  }

  public void setTracked(boolean tracked) {
    this.isTracked = tracked;
  }

  public boolean hasBeenReadBy(Member member) {
    return ReaderTrackerManager.getInstance().getReaderTracker(this, member) != null;
  }

  /** An HTML link to the publication's display, labelled with its title. */
  public String getDisplayLink(Locale locale) {
    StringBuilder sb = new StringBuilder();
    printDisplayLinkStart(sb, locale, null, null, null, null, null, null, null, null, false, null, null, null);
    sb.append(JcmsUtil.escapeHtml(getTitle(locale == null ? null : locale.getLanguage())));
    printDisplayLinkEnd(sb);
    return sb.toString();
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

  protected String dataImage;

  /** The image illustrating the publication (a path), or null. */
  public String getDataImage() {
    return dataImage;
  }

  public void setDataImage(String dataImage) {
    this.dataImage = dataImage;
  }

  /** By title in the language (case ignored), then by id. */
  public static class TitleComparator<T extends Publication> implements Comparator<T> {
    protected String lang;

    public TitleComparator() {
      this(null);
    }

    public TitleComparator(String lang) {
      this.lang = lang;
    }

    protected int compareString(String a, String b) {
      return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    public int compare(T a, T b) {
      int c = compareString(a.getTitle(lang), b.getTitle(lang));
      return c != 0 ? c : String.valueOf(a.getId()).compareTo(String.valueOf(b.getId()));
    }
  }

  /** Selects the publications the member can read. */
  public static class AuthorizedSelector implements DataSelector {
    private final Member member;

    public AuthorizedSelector(Member member) {
      this.member = member;
    }

    public boolean isSelected(Data data) {
      return data instanceof Publication && ((Publication) data).canBeReadBy(member);
    }
  }

  /** Selects the publications of the workspace (also usable as a Predicate). */
  @SuppressWarnings("rawtypes")
  public static class WorkspaceSelector implements DataSelector, java.util.function.Predicate {
    private final Workspace workspace;

    public WorkspaceSelector(Workspace workspace) {
      this.workspace = workspace;
    }

    public boolean isSelected(Data data) {
      return data instanceof Publication && workspace != null && workspace.equals(((Publication) data).getWorkspace());
    }

    public boolean test(Object o) {
      return o instanceof Data && isSelected((Data) o);
    }
  }

  public static WorkspaceSelector getWorkspaceSelector(Workspace workspace) {
    return new WorkspaceSelector(workspace);
  }

  public Category[] getCategories() {
    return getCategorySet().toArray(new Category[0]);
  }

  /** The publication's categories under the root (the root excluded). */
  public TreeSet<Category> getDescendantCategorySet(Category root) {
    return getDescendantCategorySet(root, false, null);
  }

  /** The publication's categories under the root (with the root itself when includeRoot). */
  public TreeSet<Category> getDescendantCategorySet(Category root, boolean includeRoot) {
    return getDescendantCategorySet(root, includeRoot, null);
  }

  /** The same, only those the member can read when a member is given. */
  public TreeSet<Category> getDescendantCategorySet(Category root, boolean includeRoot, Member member) {
    TreeSet<Category> set = new TreeSet<Category>(Comparator.comparing(Category::getId));
    for (Category cat : getCategorySet()) {
      if (root != null && (cat.hasAncestor(root) || (includeRoot && cat.equals(root))) && (member == null || cat.canBeReadBy(member))) {
        set.add(cat);
      }
    }
    return set;
  }

  protected String mainLanguage;

  /** The language of the main values of the multilingual fields (the channel's unless set). */
  public String getMainLanguage() {
    return mainLanguage == null ? channel.getLanguage() : mainLanguage;
  }

  public void setMainLanguage(String mainLanguage) {
    this.mainLanguage = mainLanguage;
  }

  protected String submitMemberId;

  /** The member who submitted the publication to its workflow: its author unless set. */
  public Member getSubmitMember() {
    Member m = submitMemberId == null ? null : channel.getMember(submitMemberId);
    return m != null ? m : getAuthor();
  }

  public void setSubmitMember(Member member) {
    submitMemberId = member == null ? null : member.getId();
  }

  public String getSubmitMemberId() {
    return submitMemberId != null ? submitMemberId : getAuthorId();
  }

  public void setSubmitMemberId(String id) {
    submitMemberId = id;
  }

  /** The workflow of the publication's type in its workspace. */
  public Workflow getWorkflow() {
    return workspace == null ? WorkflowManager.DEFAULT_WORKFLOW : workspace.getWorkflow(getClass());
  }

  /** The label of the publication's type. */
  public String getTypeLabel(String lang) {
    return channel.getTypeEntry(getClass()).getLabel(lang);
  }

  /** Notes that the member read the publication (when its reads are tracked). */
  public void trackReader(Member member) {
    if (isTracked && member != null) {
      com.daldator.jcms.tracking.ReaderTrackerManager.getInstance().trackRead(this, member, new Date());
    }
  }

  /** The label of the publication's state in its workflow, in the language. */
  public String getWFStateLabel(String lang) {
    WFState state = getWFState();
    return state == null ? String.valueOf(pstatus) : state.getLabel(lang);
  }

  /** The data image for an entry (size): the data image here. */
  public String getDataImage(String entry) {
    return getDataImage();
  }
}
