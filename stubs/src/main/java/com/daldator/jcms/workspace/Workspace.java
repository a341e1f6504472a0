// Stand-in for the host's Workspace (not in the repo): a space with admins and member groups.
package com.daldator.jcms.workspace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workflow.WKRole;

import java.util.LinkedHashSet;
import java.util.Set;

public class Workspace extends Data {

  protected String title;
  protected Set<Member> adminSet = new LinkedHashSet<Member>();
  protected Set<Group> groupSet = new LinkedHashSet<Group>();
  protected Set<Category> catSet = new LinkedHashSet<Category>();
  protected Set<Class<?>> refusedTypeSet = new LinkedHashSet<Class<?>>();
  protected Set<WKRole> wkRoleSet = new LinkedHashSet<WKRole>();

  public Workspace() {
  }

  public Workspace(Workspace other) {
    super(other);
    this.title = other.title;
    this.adminSet = new LinkedHashSet<Member>(other.adminSet);
    this.groupSet = new LinkedHashSet<Group>(other.groupSet);
    this.catSet = new LinkedHashSet<Category>(other.catSet);
    this.refusedTypeSet = new LinkedHashSet<Class<?>>(other.refusedTypeSet);
    this.wkRoleSet = new LinkedHashSet<WKRole>(other.wkRoleSet);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isAdmin(Member member) {
    return member != null && adminSet.contains(member);
  }

  public void addAdmin(Member member) {
    adminSet.add(member);
  }

  /** Whether publications of the type may be put in this workspace: all but the refused types and their subtypes. */
  public boolean canPublish(Class clazz) {
    if (clazz == null) {
      return false;
    }
    for (Class<?> refused : refusedTypeSet) {
      if (refused.isAssignableFrom(clazz)) {
        return false;
      }
    }
    return true;
  }

  public Set<Class<?>> getRefusedTypeSet() {
    return refusedTypeSet;
  }

  /** The workflow roles of the workspace for the type. */
  public Set<WKRole> getWKRoleSet(Class<?> clazz) {
    Set<WKRole> set = new LinkedHashSet<WKRole>();
    for (WKRole role : wkRoleSet) {
      if (role.getType().isAssignableFrom(clazz)) {
        set.add(role);
      }
    }
    return set;
  }

  public void addWKRole(WKRole role) {
    wkRoleSet.add(role);
  }

  public Set<Group> getGroupSet() {
    return groupSet;
  }

  /** The root categories of the workspace. */
  public Set<Category> getCatSet() {
    return catSet;
  }

  /** True for a root category of the workspace or one of their descendants. */
  public boolean isWorkspaceCat(Category cat) {
    for (Category c = cat; c != null; c = c.getParent()) {
      if (catSet.contains(c)) {
        return true;
      }
    }
    return false;
  }

  public boolean isCollaborativeSpace() {
    return getCollaborativeSpace() != null;
  }

  /** The first stored portlet collection of this workspace, or null. */
  public PortletCollection getCollaborativeSpace() {
    for (PortletCollection pc : channel.getDataSet(PortletCollection.class)) {
      if (this.equals(pc.getWorkspace())) {
        return pc;
      }
    }
    return null;
  }
}
