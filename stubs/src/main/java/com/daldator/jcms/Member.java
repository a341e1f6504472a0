// Stand-in for the host's Member (not in the repo): a user with login, language, groups and publishing rights.
package com.daldator.jcms;

import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.workspace.Workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Member extends Data {

  protected String name;
  protected String login;
  protected String email;
  protected String language;
  protected boolean admin;
  protected boolean disabled;
  protected int usage;
  protected Set<Group> groupSet = new LinkedHashSet<Group>();
  protected Set<Category> useCategorySet = new LinkedHashSet<Category>();
  protected int useCategoryMode;
  protected Map<Class<?>, DataRight> rightMap = new HashMap<Class<?>, DataRight>();
  protected Set<String> aclSet = new LinkedHashSet<String>();
  protected Set<com.daldator.jcms.alert.AlertRule> alertRuleSet = new LinkedHashSet<com.daldator.jcms.alert.AlertRule>();

  public Member() {
  }

  public Member(Member other) {
    super(other);
    this.name = other.name;
    this.login = other.login;
    this.email = other.email;
    this.language = other.language;
    this.admin = other.admin;
    this.disabled = other.disabled;
    this.usage = other.usage;
    this.groupSet = new LinkedHashSet<Group>(other.groupSet);
    this.useCategorySet = new LinkedHashSet<Category>(other.useCategorySet);
    this.useCategoryMode = other.useCategoryMode;
    this.rightMap = new HashMap<Class<?>, DataRight>(other.rightMap);
    this.aclSet = new LinkedHashSet<String>(other.aclSet);
    this.alertRuleSet = new LinkedHashSet<com.daldator.jcms.alert.AlertRule>(other.alertRuleSet);
    this.firstName = other.firstName;
    this.photo = other.photo;
    this.guest = other.guest;
    this.street = other.street;
    this.region = other.region;
    this.poBox = other.poBox;
    this.postalCode = other.postalCode;
    this.locality = other.locality;
    this.country = other.country;
    this.address = other.address;
    this.salutation = other.salutation;
    this.organization = other.organization;
    this.department = other.department;
    this.jobTitle = other.jobTitle;
    this.phone = other.phone;
    this.mobile = other.mobile;
    this.emailVisible = other.emailVisible;
    this.manager = other.manager;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** What the account is used for (0 an ordinary account, other values kinds of accounts such as contacts or guests). */
  public int getUsage() {
    return usage;
  }

  public void setUsage(int usage) {
    this.usage = usage;
  }

  /** Selects the members of one usage. */
  public static class UsageSelector implements DataSelector {
    private final int usage;

    public UsageSelector(int usage) {
      this.usage = usage;
    }

    public boolean isSelected(Data data) {
      return data instanceof Member && ((Member) data).getUsage() == usage;
    }
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getLanguage() {
    return language == null ? channel.getLanguage() : language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public Locale getLocale() {
    return new Locale(getLanguage());
  }

  /** A disabled account cannot log in. */
  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /** By name (accents and case ignored), then by id. */
  public static java.util.Comparator<Member> getNameComparator() {
    return java.util.Comparator.comparing((Member m) -> com.daldator.util.Util.unaccentuate(String.valueOf(m.getName())).toLowerCase())
        .thenComparing(m -> String.valueOf(m.getId()));
  }

  public boolean isAdmin() {
    return admin;
  }

  public void setAdmin(boolean admin) {
    this.admin = admin;
  }

  public boolean isAdmin(Workspace workspace) {
    return workspace != null && workspace.isAdmin(this);
  }

  /** The member's groups and their parent groups, as the store holds them now. */
  public Group[] getGroups() {
    Set<Group> set = new LinkedHashSet<Group>();
    for (Group group : groupSet) {
      group.addWithParents(set);
    }
    return set.toArray(new Group[0]);
  }

  /** The member, or one of its groups (parents included), is in one of the sets. */
  boolean isIn(Set<Member> members, Set<Group> groups) {
    return (members != null && members.contains(this)) || (groups != null && !Collections.disjoint(groups, Arrays.asList(getGroups())));
  }

  public void addGroup(Group group) {
    groupSet.add(group);
  }

  public void removeGroup(Group group) {
    groupSet.remove(group);
  }

  /** How the use categories apply (0 the member's and its groups' sets). */
  public int getUseCategoryMode() {
    return useCategoryMode;
  }

  public void setUseCategoryMode(int useCategoryMode) {
    this.useCategoryMode = useCategoryMode;
  }

  public void setUseCategorySet(Set<Category> set) {
    this.useCategorySet = new LinkedHashSet<Category>(set);
  }

  /** The member's rights by the name of the class they are on. */
  public Map<String, DataRight> getRightFromClassMap() {
    Map<String, DataRight> map = new HashMap<String, DataRight>();
    for (Map.Entry<Class<?>, DataRight> e : rightMap.entrySet()) {
      map.put(e.getKey().getName(), e.getValue());
    }
    return map;
  }

  /** Sets the member's rights from a map keyed by class name (unknown classes are skipped). */
  public void setRightFromClassMap(Map<String, DataRight> map) {
    rightMap = new HashMap<Class<?>, DataRight>();
    for (Map.Entry<String, DataRight> e : map.entrySet()) {
      Class<?> clazz = channel.getClassOrNull(e.getKey());
      if (clazz != null) {
        rightMap.put(clazz, e.getValue());
      }
    }
  }

  /** The stored and database publications the member wrote. */
  public Set<Publication> getPublicationSet() {
    Set<Publication> set = new LinkedHashSet<Publication>();
    for (Publication pub : channel.getAllDataSet(Publication.class)) {
      if (this.equals(pub.getAuthor())) {
        set.add(pub);
      }
    }
    return set;
  }

  public boolean belongsToGroup(Group group) {
    return groupSet.contains(group);
  }

  /** The ACL resources granted to the member (admins have them all). */
  public Set<String> getAclSet() {
    return aclSet;
  }

  /** Admins, the member's own ACL resources, then the ACLs of its groups (parents included). */
  public boolean checkAccess(String resource, Map context) {
    if (isAdmin() || aclSet.contains(resource)) {
      return true;
    }
    for (Group group : getGroups()) {
      if (group.getAccessControlList() != null && group.getAccessControlList().checkAccess(resource)) {
        return true;
      }
    }
    return false;
  }

  /** The member's alert rules (the channels its alerts go through). */
  public Set<com.daldator.jcms.alert.AlertRule> getAlertRuleSet() {
    return alertRuleSet;
  }

  public boolean canRead(Category cat, boolean checkParent, boolean allowExpired) {
    return cat != null && cat.canBeReadBy(this, checkParent);
  }

  /** The categories the member may use, given to the member itself. */
  public Set<Category> getUseCategorySet() {
    return useCategorySet;
  }

  /** The use categories of the member and of its groups, with their descendants. */
  public Set<Category> getExpandedUseCategorySet() {
    Set<Category> set = new LinkedHashSet<Category>(useCategorySet);
    for (Group group : groupSet) {
      set.addAll(group.getUseCategorySet());
    }
    for (Category cat : new ArrayList<Category>(set)) {
      set.addAll(cat.getDescendantSet());
    }
    return set;
  }

  /** The roots of the category trees the member (or one of its groups) may manage. */
  public Set<Category> getCategoryRootSet() {
    Set<Category> set = new LinkedHashSet<Category>();
    DataRight right = getRight(Category.class, false);
    if (right instanceof CategoryRight) {
      set.addAll(((CategoryRight) right).getRoots());
    }
    for (Group group : groupSet) {
      if (group.getRight(Category.class) instanceof CategoryRight) {
        set.addAll(((CategoryRight) group.getRight(Category.class)).getRoots());
      }
    }
    return set;
  }

  /** The member's own right on the class; with fromGroups, else the first of its groups' rights. */
  public DataRight getRight(Class<?> clazz, boolean fromGroups) {
    DataRight right = rightMap.get(clazz);
    for (Group group : groupSet) {
      if (right == null && fromGroups) {
        right = group.getRight(clazz);
      }
    }
    return right;
  }

  public void setRight(Class<?> clazz, DataRight right) {
    rightMap.put(clazz, right);
  }

  /** The stored workspaces the member belongs to. */
  public Set<Workspace> getWorkspaceSet() {
    Set<Workspace> set = new LinkedHashSet<Workspace>();
    for (Workspace workspace : channel.getDataSet(Workspace.class)) {
      if (belongsToWorkspace(workspace)) {
        set.add(workspace);
      }
    }
    return set;
  }

  /** A workspace admin, or a member of one of the workspace's groups. */
  public boolean belongsToWorkspace(Workspace workspace) {
    if (workspace == null) {
      return false;
    }
    if (workspace.isAdmin(this)) {
      return true;
    }
    for (Group group : groupSet) {
      if (workspace.equals(group.getWorkspace())) {
        return true;
      }
    }
    return !Collections.disjoint(groupSet, workspace.getGroupSet());
  }

  /** Plain rules (admin, workspace admin or member), then every rights policy filter in order. */
  public boolean canPublish(Class clazz, Workspace workspace) {
    boolean authorize = clazz != null && (isAdmin() || belongsToWorkspace(workspace));
    Set<Workspace> workspaceSet = new LinkedHashSet<Workspace>();
    if (workspace != null) {
      workspaceSet.add(workspace);
    }
    return PolicyManager.getInstance().canPublish(authorize, this, clazz, workspaceSet);
  }

  /** Plain rules (admin, admin of the publication's workspace, author), then every rights policy filter in order. */
  public boolean canWorkOn(Publication pub) {
    boolean authorize = pub != null && (isAdmin() || isAdmin(pub.getWorkspace()) || this.equals(pub.getAuthor()));
    return PolicyManager.getInstance().canWorkOn(authorize, pub, this);
  }

  /** Plain rules (admin, workspace admin or member), then every rights policy filter in order. */
  public boolean isWorker(Workspace workspace) {
    boolean authorize = isAdmin() || belongsToWorkspace(workspace);
    return PolicyManager.getInstance().isWorker(authorize, this, workspace);
  }

  /** Plain rules (admin, or one of the member's expanded use categories), then every rights policy filter in order. */
  public boolean canUseCategory(Category cat) {
    boolean authorize = cat != null && (isAdmin() || getExpandedUseCategorySet().contains(cat));
    return PolicyManager.getInstance().canUseCategory(authorize, this, cat, true, false);
  }

  /** Plain rules (admin, or under a root the member manages), then every rights policy filter in order. */
  public boolean canManageCategory(Category cat) {
    boolean authorize = cat != null && isAdmin();
    for (Category root : cat == null ? new LinkedHashSet<Category>() : getCategoryRootSet()) {
      authorize |= cat.equals(root) || cat.hasAncestor(root);
    }
    return PolicyManager.getInstance().canManageCategory(authorize, this, cat, true, false);
  }

  /** Can publish the class in at least one stored workspace. */
  public boolean canPublishSome(Class clazz) {
    for (Workspace workspace : channel.getDataSet(Workspace.class)) {
      if (canPublish(clazz, workspace)) {
        return true;
      }
    }
    return false;
  }

  // ---- Identity, photo and address (plain values set by the test or the start-up data)

  protected String firstName;
  protected String photo;
  protected boolean guest;
  protected String street;
  protected String region;
  protected String poBox;
  protected String postalCode;
  protected String locality;
  protected String country;
  protected String address;

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /** The last name is the member's name. */
  public String getLastName() {
    return name;
  }

  /** First name then name. */
  public String getFullName() {
    return ((firstName == null ? "" : firstName + " ") + (name == null ? "" : name)).trim();
  }

  public String getPhoto() {
    return photo;
  }

  public void setPhoto(String photo) {
    this.photo = photo;
  }

  /**
   * A guest account (an outside member given access to some workspaces): flagged so, or a member of the guest
   * accounts group, the group whose id the property $id.jcmsplugin.collaborativespace.guestaccounts.group holds.
   */
  public boolean isGuest() {
    Group guests = channel.getGroup("$id.jcmsplugin.collaborativespace.guestaccounts.group");
    return guest || (guests != null && belongsToGroup(guests));
  }

  public void setGuest(boolean guest) {
    this.guest = guest;
  }

  /** The member's groups that are departments: those under the channel's organization root group. */
  public Set<Group> getOrganizationGroupSet() {
    Set<Group> set = new LinkedHashSet<Group>();
    Group root = channel.getOrganizationRootGroup();
    for (Group group : groupSet) {
      if (root != null && root.isAncestor(group)) {
        set.add(group);
      }
    }
    return set;
  }

  public String getStreet() {
    return street;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getPoBox() {
    return poBox;
  }

  public void setPoBox(String poBox) {
    this.poBox = poBox;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public String getLocality() {
    return locality;
  }

  public void setLocality(String locality) {
    this.locality = locality;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  /** The address as one text (when it is not split in fields). */
  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  /** The address is given in fields (street, region, post box, postal code, locality, country). */
  public boolean hasStructuredAddress() {
    return com.daldator.util.Util.notEmpty(street) || com.daldator.util.Util.notEmpty(region) || com.daldator.util.Util.notEmpty(poBox)
        || com.daldator.util.Util.notEmpty(postalCode) || com.daldator.util.Util.notEmpty(locality) || com.daldator.util.Util.notEmpty(country);
  }

  public boolean hasAnyAddress() {
    return hasStructuredAddress() || com.daldator.util.Util.notEmpty(address);
  }

  // ---- Contact details, usage kinds and the member's rights on other members

  protected String salutation;
  protected String organization;
  protected String department;
  protected String jobTitle;
  protected String phone;
  protected String mobile;
  protected boolean emailVisible;
  protected Member manager;

  public String getSalutation() {
    return salutation;
  }

  public void setSalutation(String salutation) {
    this.salutation = salutation;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getDepartment() {
    return department;
  }

  public void setDepartment(String department) {
    this.department = department;
  }

  public String getJobTitle() {
    return jobTitle;
  }

  public void setJobTitle(String jobTitle) {
    this.jobTitle = jobTitle;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  /** Whether the member shows its e-mail to the others. */
  public boolean isEmailVisible() {
    return emailVisible;
  }

  public void setEmailVisible(boolean emailVisible) {
    this.emailVisible = emailVisible;
  }

  public Member getManager() {
    return manager;
  }

  public void setManager(Member manager) {
    this.manager = manager;
  }

  /** The name shown to the others: the full name, else the login. */
  public String getFriendlyName() {
    String fullName = getFullName();
    return com.daldator.util.Util.notEmpty(fullName) ? fullName : login;
  }

  public boolean hasPhoto() {
    return com.daldator.util.Util.notEmpty(photo);
  }

  /** Usage 1: a contact (a person known to the site, who does not log in). */
  public boolean isContact() {
    return usage == 1;
  }

  /** Usage 0: an account, who logs in. */
  public boolean isAccount() {
    return usage == 0;
  }

  /** A member of one of the groups of some workspace, or a workspace admin. */
  public boolean isWorker() {
    for (Workspace ws : channel.getDataSet(Workspace.class)) {
      if (belongsToWorkspace(ws)) {
        return true;
      }
    }
    return false;
  }

  /** Any account may create contacts, then the rights policy filters decide. */
  public boolean canCreateContact() {
    return com.daldator.jcms.policy.PolicyManager.getInstance().canCreateContact(isAccount() && !disabled, this);
  }

  /** Anyone may see a member, then the rights policy filters decide. */
  @Override
  public boolean canBeReadBy(Member member) {
    return com.daldator.jcms.policy.PolicyManager.getInstance().canBeReadBy(true, this, member);
  }

  /** Admins and the members who manage a category tree may edit categories. */
  public boolean canEditCategories() {
    return isAdmin() || !getCategoryRootSet().isEmpty();
  }

  /** May export the members (of the workspace, when given): admins and the workspace's admins. */
  public boolean canExportMembers(Workspace workspace, Map context) {
    return isAdmin() || isAdmin(workspace);
  }

  /** May publish some content in the workspace. */
  public boolean canPublishContent(Workspace workspace) {
    return canPublish(Content.class, workspace);
  }

  /** May update a publication of another member: admins and the publication's workspace admins, then the rights policy filters. */
  public boolean canUpdateOther(Publication pub) {
    boolean authorize = pub != null && (isAdmin() || isAdmin(pub.getWorkspace()));
    return com.daldator.jcms.policy.PolicyManager.getInstance().canUpdateOther(authorize, this, pub);
  }

  /** An account may upload its photo. */
  public boolean canUploadPhoto() {
    return isAccount();
  }

  /** A link to the member's display page (absolute when the base URL of the site is given), named by its friendly name. */
  public String getDisplayLink(Locale locale, String baseUrl) {
    return "<a href=\"" + (baseUrl == null ? "" : baseUrl) + getDisplayUrl(locale) + "\">"
        + com.daldator.util.XmlUtil.normalize(getFriendlyName()) + "</a>";
  }

  public Map<String, String> getExtraDBDataMap() {
    return extraDBMap;
  }

  /** Selects the enabled members. */
  public static class EnabledSelector implements DataSelector {
    public boolean isSelected(Data data) {
      return data instanceof Member && !((Member) data).isDisabled();
    }
  }

  /** Selects the contacts. */
  public static class ContactSelector implements DataSelector {
    public boolean isSelected(Data data) {
      return data instanceof Member && ((Member) data).isContact();
    }
  }

  /** Selects the accounts. */
  public static class AccountSelector implements DataSelector {
    public boolean isSelected(Data data) {
      return data instanceof Member && ((Member) data).isAccount();
    }
  }

  /** By name (case ignored), then by id. */
  public static class NameComparator<T extends Member> implements java.util.Comparator<T> {
    public int compare(T a, T b) {
      int c = String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
      return c != 0 ? c : String.valueOf(a.getId()).compareTo(String.valueOf(b.getId()));
    }
  }

  /** Selects the members belonging to the workspace. */
  public static DataSelector getBelongsToWorkspaceSelector(final Workspace workspace) {
    return data -> data instanceof Member && ((Member) data).belongsToWorkspace(workspace);
  }

  /** The groups the member was put in (their parents not included). */
  public Group[] getDeclaredGroups() {
    return groupSet.toArray(new Group[0]);
  }

  /** The member's groups (parents included) that belong to the workspace. */
  public Set<Group> getGroupSet(Workspace workspace) {
    Set<Group> set = new LinkedHashSet<Group>();
    for (Group g : getGroups()) {
      if (workspace != null && workspace.getGroupSet().contains(g)) {
        set.add(g);
      }
    }
    return set;
  }

  /** Groups are read from the store each time here: nothing to refresh. */
  public void refreshGroups() {
  }

  public void refreshWorkspaceSet() {
  }

  protected String password;

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** A member with an address may send mail to the workspace's members. */
  public boolean canSendMail(Workspace workspace) {
    return com.daldator.util.Util.notEmpty(email) && (isAdmin() || belongsToWorkspace(workspace));
  }

  /** The home portal of the member's team workspace (extra data "teamWorkspace"), or null. */
  public com.daldator.jcms.portlet.PortalInterface getTeamPortal() {
    Workspace ws = channel.getWorkspace(getExtraData("teamWorkspace"));
    return ws == null ? null : ws.getHomePortal();
  }

  public void removeExtraDBData(String name) {
    extraDBMap.remove(name);
  }

  /**
   * Whether the author may put the member in the group (add) or take it out: admins, the admins of the group's
   * workspace, or, with checkSelf, the member itself for a group of a workspace it may join.
   */
  public static ControllerStatus checkMemberGroupModification(Member member, Group group, Member author, boolean checkSelf) {
    if (author != null && (author.isAdmin() || (group != null && author.isAdmin(group.getWorkspace())))) {
      return ControllerStatus.OK;
    }
    if (checkSelf && author != null && author.equals(member)) {
      return ControllerStatus.OK;
    }
    ControllerStatus status = new ControllerStatus();
    status.setProp("msg.edit.member.group-forbidden", group == null ? "" : group.getName());
    return status;
  }

  /** May publish the class in at least one workspace. */
  public boolean canPublish(Class clazz) {
    return canPublishSome(clazz);
  }

  /** The member can read the publication (checkParent as Publication.canBeReadBy). */
  public boolean canRead(Publication pub, boolean checkParent) {
    return pub != null && pub.canBeReadBy(this, checkParent);
  }

  /** Can publish the class in the workspace. */
  public boolean canPublishSome(Class clazz, Workspace workspace) {
    return canPublish(clazz, workspace);
  }

  /**
   * Who may update or delete a member: the member itself, admins and the holders of the ACL admin/users/member
   * (else FORBIDDEN); then every rights policy filter in order (canWorkOn). Anyone checked may create one.
   */
  @Override
  public ControllerStatus checkMember(int op, Member member, Map context) {
    if (op == 0) {
      return ControllerStatus.OK;
    }
    boolean authorize = member != null && (member.equals(this) || member.isAdmin() || member.checkAccess("admin/users/member", context));
    return com.daldator.jcms.policy.PolicyManager.getInstance().canWorkOn(authorize ? ControllerStatus.OK : ControllerStatus.FORBIDDEN, op, this, member);
  }
}
