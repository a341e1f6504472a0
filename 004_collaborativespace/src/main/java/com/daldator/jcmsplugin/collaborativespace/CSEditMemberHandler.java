/*
 * Edits which groups of the current workspace a member belongs to. init records the member's
 * groups in the workspace and the groups declared on the member. processAction checks that the
 * logged member may manage members, runs the inherited processing, then validates and applies the
 * group changes. Added groups are the submitted groups the member lacks; removed groups are listed
 * workspace groups that were not submitted but that the member holds. getAvailableGroups and
 * isDisabled read the sets built in init, which stay empty until it runs with a member set.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CSEditMemberHandler extends EditDataHandler {

  private static final CSManager MGR = CSManager.getInstance();
  
  protected Member                    member;
  
  /**
   * Groups submitted through setGids. While it keeps this empty default, every listed workspace
   * group the member holds counts as removed.
   */
  protected Set <Group>               groupSet     = Collections.emptySet();
  
  /**
   * Groups the member holds in this workspace, filled by init; empty when no member is set.
   */
  private Set <Group>                 mbrWsGroupSet = Util.emptyTreeSet();
  
  private Set <Group>                 declaredGrpSet  = Util.emptyTreeSet();

  protected void init() {
    super.init();
    if (member != null) {
      // Keeps only the entries of the member's workspace group set that also appear in
      // member.getGroups().
      mbrWsGroupSet = Util.interSet(member.getGroupSet(workspace), Util.getTreeSet(member.getGroups()));
      // Groups declared on the member, compared against in isDisabled.
      declaredGrpSet = Util.getTreeSet(member.getDeclaredGroups());
    }
  }
  
  // ================= ACTION ==================
  
  public boolean processAction() throws IOException {
    // The rights check runs before the inherited processing, so a refused user gets a forbidden
    // response and nothing else runs.
    if (!MGR.canManageCSMembers(loggedMember, workspace)) {
      sendForbidden();
      return false;
    }
    
    if (!super.processAction()) {
      return false;
    }
    // With no operation requested there is nothing to validate or apply.
    if (!op) {
      return false;
    }

    if (validateEditMember()) {
      return performEditMember();
    }
    return false;
  }

  // ----- Validate -----
  
  protected boolean validateEditMember() throws IOException {
    if (!opUpdate) {
      return false;
    }
    if (loggedMember == null || member == null) {
      return false;
    }
    if (workspace == null) {
      return false;
    }
    
    // Added groups are checked first. The first failing status is reported through processStatus
    // and ends validation, so removed groups are not checked in that case.
    ControllerStatus addedStatus = validateAddeGroups();
    if (addedStatus.hasFailed()) {
      processStatus(addedStatus);
      return  false;
    }
    
    ControllerStatus removedStatus = validateRemovedGroups();
    if (removedStatus.hasFailed()) {
      processStatus(removedStatus);
      return false;
    }
    
    return true;
  }
  
  private ControllerStatus validateAddeGroups() throws IOException {
    return MGR.checkMemberGroupModification(member, getLoggedMember(), getAddedGroupList());
  }
  
  private ControllerStatus validateRemovedGroups() throws IOException {
    return MGR.checkMemberGroupModification(member, getLoggedMember(), getRemovedGroupList());
  }
  
  private Set<Group> getAddedGroupSet() {
    // Example: groupSet {A,B} and member groups {B,C} give added {A}.
    return Util.subSet(groupSet, Util.getHashSet(member.getGroups()));
  }
  
  private List<Group> getAddedGroupList() {
    List<Group> res = Util.getArrayList(new Group[0]);
    res.addAll(getAddedGroupSet());
    return res;
  }
  
  private Set<Group> getRemovedGroupSet() {
    // Example: workspace groups {A,B,C} and groupSet {A} give removable {B,C}; with member groups
    // {B,D} the result is {B}. Groups outside the workspace list are never removed.
    Set<Group> removableGroup = Util.subSet(Util.getHashSet(getWorkspaceGroups().toArray(new Group[0])) , groupSet);
    return Util.interSet(Util.getHashSet(member.getGroups()), removableGroup);
  }
  
  private List<Group> getRemovedGroupList() {
    List<Group> res = Util.getArrayList(new Group[0]);
    res.addAll(getRemovedGroupSet());
    return res;
  }

  // ----- Execution -----
  
  protected boolean performEditMember() throws IOException {
    // Changes go to an update instance, so the member itself is left untouched until performUpdate
    // runs.
    Member updateInstance = (Member) member.getUpdateInstance();
    
    // Added and removed groups have already been checked during validation
    for (Group addGrp : getAddedGroupSet()) {
      updateInstance.addGroup(addGrp);
    }
   
    for (Group removeGrp : getRemovedGroupSet()) {
      updateInstance.removeGroup(removeGrp);
    }
    updateInstance.performUpdate(getLoggedMember());
    return true;
  }

  // ================= GET/SET  ==================
  
  public Class<? extends Data> getDataClass() {
    return Member.class;
  }
  
  public void setId(String memberId) {
    this.member = (Member) channel.getMember(memberId);
  }
  
  public Member getMember() {
    return member;
  }

  public void setGids (String[] gids) {
    this.groupSet = (Set<Group>) channel.getDataSet(gids, Group.class, true);
  }
  
  public Collection <Group> getWorkspaceGroups() {
    return MGR.getWorkspaceGroups(workspace, getLoggedMember());
  }
  
  /**
   * Submitted groups take precedence. Otherwise the result holds the workspace groups visible to
   * the logged member that the member already has, collected in a HashSet with no set order.
   */
  public Collection <Group> getAvailableGroups() {
    if (Util.notEmpty(groupSet)) {
      return groupSet;
    }
    
    Collection<Group> wsGrps = MGR.getWorkspaceGroups(workspace, getLoggedMember());
    
    Set<Group> availableGroups = new HashSet<Group>();
    for (Group wsGrp : wsGrps) {
      if (mbrWsGroupSet.contains(wsGrp)) {
        availableGroups.add(wsGrp);
      }
    }
    
    return availableGroups;
  }
  
  /**
   * True only when the member holds the group in the workspace and the group is not one of its
   * declared groups. Example: mbrWsGroupSet {A,B} with declared {A} disables B but not A.
   */
  public boolean isDisabled(Group group) {
    boolean disabled = Util.notEmpty(mbrWsGroupSet) && mbrWsGroupSet.contains(group);
    boolean declareDinExt = !declaredGrpSet.contains(group);
    return disabled && declareDinExt;
  }
 
}
