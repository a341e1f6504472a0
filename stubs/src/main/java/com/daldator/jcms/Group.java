// Stand-in for the host's Group (not in the repo): a named group of members with parent groups.
package com.daldator.jcms;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Group extends Data {

  protected String name;
  protected int visibility;
  protected com.daldator.jcms.workspace.Workspace workspace;
  protected Set<Group> parentSet = new LinkedHashSet<Group>();
  protected Set<Category> useCategorySet = new LinkedHashSet<Category>();
  protected Map<Class<?>, DataRight> rightMap = new HashMap<Class<?>, DataRight>();
  protected com.daldator.jcms.accesscontrol.AccessControlList accessControlList;

  public Group() {
  }

  public Group(Group other) {
    super(other);
    this.name = other.name;
    this.visibility = other.visibility;
    this.workspace = other.workspace;
    this.parentSet = new LinkedHashSet<Group>(other.parentSet);
    this.useCategorySet = new LinkedHashSet<Category>(other.useCategorySet);
    this.rightMap = new HashMap<Class<?>, DataRight>(other.rightMap);
    this.accessControlList = other.accessControlList;
    this.nameML = other.nameML == null ? null : new java.util.HashMap<String, String>(other.nameML);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Set<Group> getParentSet() {
    return parentSet;
  }

  public void setUseCategorySet(Set<Category> set) {
    this.useCategorySet = new LinkedHashSet<Category>(set);
  }

  /** Who sees the group (0 everybody, 1 its members and the admins). */
  public int getVisibility() {
    return visibility;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  /** The workspace the group belongs to, or null. */
  public com.daldator.jcms.workspace.Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(com.daldator.jcms.workspace.Workspace workspace) {
    this.workspace = workspace;
  }

  /** The categories the group's members may use. */
  public Set<Category> getUseCategorySet() {
    return useCategorySet;
  }

  /** The ACL the group grants its members. */
  public com.daldator.jcms.accesscontrol.AccessControlList getAccessControlList() {
    return accessControlList;
  }

  public void setAccessControlList(com.daldator.jcms.accesscontrol.AccessControlList accessControlList) {
    this.accessControlList = accessControlList;
  }

  public DataRight getRight(Class<?> clazz) {
    return rightMap.get(clazz);
  }

  public void setRight(Class<?> clazz, DataRight right) {
    rightMap.put(clazz, right);
  }

  /** Adds this group and its parent groups to the set. */
  void addWithParents(Set<Group> set) {
    if (set.add(this)) {
      for (Group parent : parentSet) {
        parent.addWithParents(set);
      }
    }
  }

  /** True if the group descends from this one (this group is one of its ancestors). */
  public boolean isDescendant(Group group) {
    return isAncestor(group);
  }

  /** True if this group is a parent of the group, or a parent of one of its parents... */
  public boolean isAncestor(Group group) {
    for (Group parent : group.getParentSet()) {
      if (this.equals(parent) || isAncestor(parent)) {
        return true;
      }
    }
    return false;
  }

  // ---- Names by language, tree, members, selectors (used by the smartphone plug-in)

  protected java.util.HashMap<String, String> nameML;

  public String getName(String lang) {
    return getName(lang, true);
  }

  /** Sets the name in a language (the main language sets the name itself). */
  public void setName(String lang, String name) {
    if (lang == null || lang.equals(channel.getLanguage())) {
      this.name = name;
    } else {
      if (nameML == null) {
        nameML = new java.util.HashMap<String, String>();
      }
      nameML.put(lang, name);
    }
  }

  public java.util.HashMap<String, String> getNameML() {
    return nameML;
  }

  public void setNameML(java.util.HashMap<String, String> nameML) {
    this.nameML = nameML;
  }

  /** Sets the rights given by type name (a null map sets none). */
  public void setRightFromClassMap(Map<String, DataRight> map) {
    if (map == null) {
      return;
    }
    for (Map.Entry<String, DataRight> e : map.entrySet()) {
      Class<?> clazz = channel.getClassOrNull(e.getKey());
      if (clazz != null) {
        setRight(clazz, e.getValue());
      }
    }
  }

  /** The stored groups whose parent this group is. */
  public Set<Group> getChildrenSet() {
    Set<Group> set = new LinkedHashSet<Group>();
    for (Group g : channel.getDataSet(Group.class)) {
      if (g.getParentSet().contains(this)) {
        set.add(g);
      }
    }
    return set;
  }

  public Set<Group> getDescendantSet() {
    Set<Group> set = new LinkedHashSet<Group>();
    for (Group child : getChildrenSet()) {
      if (set.add(child)) {
        set.addAll(child.getDescendantSet());
      }
    }
    return set;
  }

  /** The members (stored or in the database) belonging to this group. */
  public Set<Member> getMemberSet() {
    Set<Member> set = new LinkedHashSet<Member>();
    for (Member m : channel.getAllDataSet(Member.class)) {
      if (m.belongsToGroup(this)) {
        set.add(m);
      }
    }
    return set;
  }

  /** By name in the language (accents and case ignored), then by id. */
  public static java.util.Comparator<Group> getNameComparator(String lang) {
    return java.util.Comparator.comparing((Group g) -> com.daldator.util.Util.unaccentuate(String.valueOf(g.getName(lang))).toLowerCase())
        .thenComparing(g -> String.valueOf(g.getId()));
  }

  /** Selects the groups whose name contains the text (accents and case ignored). */
  public static class NameSelector implements DataSelector {
    private final String text;

    public NameSelector(String text) {
      this.text = text;
    }

    public boolean isSelected(Data data) {
      return data instanceof Group && text != null && com.daldator.util.Util.unaccentuate(String.valueOf(((Group) data).getName())).toLowerCase()
          .contains(com.daldator.util.Util.unaccentuate(text).toLowerCase());
    }
  }

  /** Selects the groups a member may see: all for an admin, else those it belongs to. */
  public static class MemberSelector implements DataSelector {
    private final Member member;

    public MemberSelector(Member member) {
      this.member = member;
    }

    public boolean isSelected(Data data) {
      return data instanceof Group && member != null && (member.isAdmin() || member.belongsToGroup((Group) data));
    }
  }

  /** Selects the groups of a workspace. */
  public static class WorkspaceSelector implements DataSelector {
    private final String workspaceId;

    public WorkspaceSelector(String workspaceId) {
      this.workspaceId = workspaceId;
    }

    public boolean isSelected(Data data) {
      com.daldator.jcms.workspace.Workspace ws = Channel.getChannel().getWorkspace(workspaceId);
      return data instanceof Group && ws != null && ws.getGroupSet().contains(data);
    }
  }

  /** The name in the language (the main language's is the name itself); without useDefault, null when the language has none. */
  public String getName(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, name, nameML, channel.getLanguage());
  }

  public void addParent(Group parent) {
    parentSet.add(parent);
  }

  /** A group created in a workspace joins its group set; a deleted one leaves it. */
  @Override
  public void performAfterWrite(int op, Member member, Map context) {
    if (workspace != null && op != 1) {
      if (op == 0) {
        workspace.getGroupSet().add(this);
      } else {
        workspace.getGroupSet().remove(this);
      }
    }
  }

  public void setParentSet(Set<Group> parentSet) {
    this.parentSet = new LinkedHashSet<Group>(parentSet);
  }

  /** The parents, theirs and so on (with this group when includeThis). */
  public Set<Group> getAncestorSet(boolean includeThis) {
    Set<Group> set = new LinkedHashSet<Group>();
    addWithParents(set);
    if (!includeThis) {
      set.remove(this);
    }
    return set;
  }

  /** A group of no workspace. */
  public boolean isGlobalGroup() {
    return getWorkspace() == null;
  }

  protected com.daldator.jcms.Notification notification;

  /** The notification the group's members get. */
  public com.daldator.jcms.Notification getNotification() {
    return notification;
  }

  public void setNotification(com.daldator.jcms.Notification notification) {
    this.notification = notification;
  }

  /** Anyone may see a group, then the rights policy filters decide. */
  @Override
  public boolean canBeReadBy(Member member) {
    return com.daldator.jcms.policy.PolicyManager.getInstance().canBeReadBy(true, this, member);
  }
}
