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
  protected Set<Group> groupSet = new LinkedHashSet<Group>();
  protected Set<Category> useCategorySet = new LinkedHashSet<Category>();
  protected Map<Class<?>, DataRight> rightMap = new HashMap<Class<?>, DataRight>();
  protected Set<String> aclSet = new LinkedHashSet<String>();

  public Member() {
  }

  public Member(Member other) {
    super(other);
    this.name = other.name;
    this.login = other.login;
    this.email = other.email;
    this.language = other.language;
    this.admin = other.admin;
    this.groupSet = new LinkedHashSet<Group>(other.groupSet);
    this.useCategorySet = new LinkedHashSet<Category>(other.useCategorySet);
    this.rightMap = new HashMap<Class<?>, DataRight>(other.rightMap);
    this.aclSet = new LinkedHashSet<String>(other.aclSet);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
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

  public boolean belongsToGroup(Group group) {
    return groupSet.contains(group);
  }

  /** The ACL resources granted to the member (admins have them all). */
  public Set<String> getAclSet() {
    return aclSet;
  }

  public boolean checkAccess(String resource, Map context) {
    return isAdmin() || aclSet.contains(resource);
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

  /** Can publish the class in at least one stored workspace. */
  public boolean canPublishSome(Class clazz) {
    for (Workspace workspace : channel.getDataSet(Workspace.class)) {
      if (canPublish(clazz, workspace)) {
        return true;
      }
    }
    return false;
  }
}
