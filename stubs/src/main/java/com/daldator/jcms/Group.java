// Stand-in for the host's Group (not in the repo): a named group of members with parent groups.
package com.daldator.jcms;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Group extends Data {

  protected String name;
  protected Set<Group> parentSet = new LinkedHashSet<Group>();
  protected Set<Category> useCategorySet = new LinkedHashSet<Category>();
  protected Map<Class<?>, DataRight> rightMap = new HashMap<Class<?>, DataRight>();

  public Group() {
  }

  public Group(Group other) {
    super(other);
    this.name = other.name;
    this.parentSet = new LinkedHashSet<Group>(other.parentSet);
    this.useCategorySet = new LinkedHashSet<Category>(other.useCategorySet);
    this.rightMap = new HashMap<Class<?>, DataRight>(other.rightMap);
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

  /** The categories the group's members may use. */
  public Set<Category> getUseCategorySet() {
    return useCategorySet;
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
}
