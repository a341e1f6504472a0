// Stand-in for the host's WKRole (not in the repo): a workflow role of a workspace, stored: held by members, by
// the members of its groups (group mode), or by the author of the publication (involved author).
package com.daldator.jcms.workspace;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class WKRole extends Data {

  private Class<?> type;
  private Set<Member> memberSet = new LinkedHashSet<Member>();
  private ArrayList<Group> groupList = new ArrayList<Group>();
  private int groupMode;
  private boolean involvedAuthor;
  private Workspace workspace;

  public WKRole() {
  }

  public WKRole(Class<?> type) {
    this.type = type;
  }

  public WKRole(WKRole other) {
    super(other);
    this.type = other.type;
    this.memberSet = new LinkedHashSet<Member>(other.memberSet);
    this.groupList = new ArrayList<Group>(other.groupList);
    this.groupMode = other.groupMode;
    this.involvedAuthor = other.involvedAuthor;
    this.workspace = other.workspace;
  }

  /** The type the role is for; null for every type. */
  public Class<?> getType() {
    return type;
  }

  public Set<Member> getMemberSet() {
    return memberSet;
  }

  public ArrayList<Group> getGroupList() {
    return groupList;
  }

  public void setGroupList(ArrayList<Group> groupList) {
    this.groupList = groupList == null ? new ArrayList<Group>() : groupList;
  }

  /** 1: the members of the groups hold the role. */
  public void setGroupMode(int groupMode) {
    this.groupMode = groupMode;
  }

  public void setInvolvedAuthor(boolean involvedAuthor) {
    this.involvedAuthor = involvedAuthor;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  /** A member holding the role is involved in the publications of its type. */
  public boolean isInvolved(Publication pub, Member member, boolean checkWorkflow) {
    if (member == null || (type != null && !type.isInstance(pub))) {
      return false;
    }
    return memberSet.contains(member) || (groupMode == 1 && !Collections.disjoint(groupList, Arrays.asList(member.getGroups())))
        || (involvedAuthor && pub != null && member.equals(pub.getAuthor()));
  }
}
