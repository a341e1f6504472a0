// Stand-in for the host's AbstractMemberQueryHandler (not in the repo): the member criteria every member
// query shares: groups (all of them, or any with group mode "or"), groups excluded, email, workspace.
package com.daldator.jcms.handler;

import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractMemberQueryHandler<T> extends AbstractQueryHandler<T> {

  protected Set<Group> groupSet = new LinkedHashSet<Group>();
  protected Set<Group> groupOffSet = new LinkedHashSet<Group>();
  protected String groupMode = "and";
  protected String email;
  protected Workspace memberWorkspace;

  public Set<Group> getGroupSet() {
    return groupSet;
  }

  public void setGroupSet(Set<Group> groupSet) {
    this.groupSet = groupSet == null ? new LinkedHashSet<Group>() : groupSet;
  }

  public void setGid(String gid) {
    setGids(new String[] { gid });
  }

  public void setGids(String[] gids) {
    groupSet = new LinkedHashSet<Group>(Arrays.asList(JcmsUtil.stringArrayToDataArray(Group.class, gids)));
  }

  /** Members of these groups are left out. */
  public void setGidsOff(String[] gids) {
    groupOffSet = new LinkedHashSet<Group>(Arrays.asList(JcmsUtil.stringArrayToDataArray(Group.class, gids)));
  }

  /** "and": the member is in every group; "or": in one of them. */
  public void setGroupMode(String groupMode) {
    this.groupMode = groupMode;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  /** Only members of the workspace's groups. */
  public void setWorkspace(Workspace workspace) {
    this.memberWorkspace = workspace;
  }

  /** The group, email and workspace criteria. */
  protected boolean matchesMemberCriteria(Member m) {
    Set<Group> groups = new LinkedHashSet<Group>(Arrays.asList(m.getGroups()));
    if (!groupSet.isEmpty()) {
      boolean ok = "or".equals(groupMode) ? !java.util.Collections.disjoint(groups, groupSet) : groups.containsAll(groupSet);
      if (!ok) {
        return false;
      }
    }
    if (!java.util.Collections.disjoint(groups, groupOffSet)) {
      return false;
    }
    if (Util.notEmpty(email) && !email.equalsIgnoreCase(m.getEmail())) {
      return false;
    }
    return memberWorkspace == null || !java.util.Collections.disjoint(groups, memberWorkspace.getGroupSet());
  }

  /** Members of these groups are left out. */
  public void setGroupOffSet(Set<Group> groupOffSet) {
    this.groupOffSet = groupOffSet == null ? new LinkedHashSet<Group>() : groupOffSet;
  }
}
