// Stand-in for the host's Category (not in the repo): a node of the category tree.
package com.daldator.jcms;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Category extends Data {

  protected String name;
  protected Category parent;
  protected boolean selectable = true;
  protected transient Map<Object, Object> extraInfoMap = new ConcurrentHashMap<Object, Object>();
  // readers (authorized), users (use right) and managers (manage right) declared on this category
  protected Set<Member> authorizedMemberSet = new LinkedHashSet<Member>();
  protected Set<Group> authorizedGroupSet = new LinkedHashSet<Group>();
  protected Set<Member> useMemberSet = new LinkedHashSet<Member>();
  protected Set<Group> useGroupSet = new LinkedHashSet<Group>();
  protected Set<Member> managerMemberSet = new LinkedHashSet<Member>();
  protected Set<Group> managerGroupSet = new LinkedHashSet<Group>();

  public Category() {
  }

  public Category(Category other) {
    super(other);
    this.name = other.name;
    this.parent = other.parent;
    this.selectable = other.selectable;
    this.authorizedMemberSet = new LinkedHashSet<Member>(other.authorizedMemberSet);
    this.authorizedGroupSet = new LinkedHashSet<Group>(other.authorizedGroupSet);
    this.useMemberSet = new LinkedHashSet<Member>(other.useMemberSet);
    this.useGroupSet = new LinkedHashSet<Group>(other.useGroupSet);
    this.managerMemberSet = new LinkedHashSet<Member>(other.managerMemberSet);
    this.managerGroupSet = new LinkedHashSet<Group>(other.managerGroupSet);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Category getParent() {
    return parent;
  }

  public void setParent(Category parent) {
    this.parent = parent;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  /** Objects kept with the category in memory only (not written). */
  public Object getExtraInfo(Object key) {
    return extraInfoMap.get(key);
  }

  public void setExtraInfo(Object key, Object value) {
    extraInfoMap.put(key, value);
  }

  public Set<Member> getAuthorizedMemberSet() {
    return authorizedMemberSet;
  }

  public Set<Group> getAuthorizedGroupSet() {
    return authorizedGroupSet;
  }

  public Set<Member> getUseMemberSet() {
    return useMemberSet;
  }

  public Set<Group> getUseGroupSet() {
    return useGroupSet;
  }

  public Set<Member> getManagerMemberSet() {
    return managerMemberSet;
  }

  public Set<Group> getManagerGroupSet() {
    return managerGroupSet;
  }

  /** The stored categories whose parent is this one. */
  public Set<Category> getChildrenSet() {
    Set<Category> set = new LinkedHashSet<Category>();
    for (Category cat : channel.getDataSet(Category.class)) {
      if (this.equals(cat.parent)) {
        set.add(cat);
      }
    }
    return set;
  }

  public Set<Category> getDescendantSet() {
    Set<Category> set = new LinkedHashSet<Category>();
    for (Category child : getChildrenSet()) {
      set.add(child);
      set.addAll(child.getDescendantSet());
    }
    return set;
  }

  /** True if the category is a parent of this one, or a parent of a parent... */
  public boolean hasAncestor(Category cat) {
    for (Category c = getParent(); c != null; c = c.getParent()) {
      if (c.equals(cat)) {
        return true;
      }
    }
    return false;
  }

  /** The stored publications in this category or one of its descendants. */
  public Set<Publication> getAllPublicationSet() {
    Set<Category> cats = getDescendantSet();
    cats.add(this);
    Set<Publication> set = new LinkedHashSet<Publication>();
    for (Publication pub : channel.getDataSet(Publication.class)) {
      if (!Collections.disjoint(pub.getCategorySet(), cats)) {
        set.add(pub);
      }
    }
    return set;
  }

  /** The member, or one of its groups, has the use right here (or, with includeAncestors, on an ancestor). */
  public boolean isDeclaredUser(Member member, boolean includeAncestors) {
    return isDeclared(member, includeAncestors, false);
  }

  /** The member, or one of its groups, has the manage right here (or, with includeAncestors, on an ancestor). */
  public boolean isDeclaredManager(Member member, boolean includeAncestors) {
    return isDeclared(member, includeAncestors, true);
  }

  private boolean isDeclared(Member member, boolean includeAncestors, boolean manager) {
    if (member == null) {
      return false;
    }
    for (Category c = this; c != null; c = includeAncestors ? c.getParent() : null) {
      if (member.isIn(manager ? c.managerMemberSet : c.useMemberSet, manager ? c.managerGroupSet : c.useGroupSet)) {
        return true;
      }
    }
    return false;
  }

  public boolean canBeReadBy(Member member) {
    return canBeReadBy(member, true);
  }

  /**
   * Admins read all. Every level (this one, and its ancestors when checkParent) that declares readers must
   * name the member or one of its groups.
   */
  public boolean canBeReadBy(Member member, boolean checkParent) {
    if (member != null && member.isAdmin()) {
      return true;
    }
    for (Category c = this; c != null; c = checkParent ? c.getParent() : null) {
      if (c.authorizedMemberSet.isEmpty() && c.authorizedGroupSet.isEmpty()) {
        continue;
      }
      if (member == null || !member.isIn(c.authorizedMemberSet, c.authorizedGroupSet)) {
        return false;
      }
    }
    return true;
  }
}
