/*
 * Enrolls members into groups of the current space. processAction refuses members who may not
 * manage the space's members, then needs the enroll operation. Members are the explicitly chosen
 * ones plus the enabled members of the chosen groups, both regular members and database members.
 * Target groups default to the space's enrollment group. Every member is checked against the
 * targets before CSManager enrolls them, with optional notification.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Handler for Collaborative Space member enrollment.
 */
public class EnrollMembersHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(EnrollMembersHandler.class);

  /**
   * One shared CSManager instance for all handler instances.
   */
  private static final CSManager MGR = CSManager.getInstance();

  // ================================================================
  // Main process
  // ================================================================
  @Override
  public boolean processAction() throws IOException {

    // Security checks
    if (!MGR.canManageCSMembers(loggedMember, workspace)) {
      // Forbidden is sent before the operation check, so a member without rights gets nothing from
      // this handler.
      sendForbidden();
      return false;
    }
    // ===============================================================
    // Operations
    // ===============================================================
    // Check current operation
    if (!op) {
      // Without an operation parameter nothing is done.
      return false;
    }

    // Enroll members
    if (validateEnroll()) {
      return performEnroll();
    }

    // End
    return false;
  }

  // ================================================================
  // Operations
  // ================================================================

  // ----------------------------------------------------------------
  // Enrollment
  // ----------------------------------------------------------------
  /* operation control */
  boolean opEnroll;

  public boolean validateEnroll() throws IOException {

    // Check operation
    if (!opEnroll) {
      return false;
    }
    // An explicit empty id array gives an empty target list and stops the enrollment; no ids at
    // all gives the default enrollment group.
    ArrayList<Group> targetGroupList = Util.getArrayList(getAvailableTargetGroup());
    if (Util.isEmpty(targetGroupList)) {
      return false;
    }

    //checks that we can affect member to groups
    Set<Member> memberSet = getMemberSet();
    if (Util.isEmpty(memberSet)) {
      return false;
    }
    // check that all members can be modified
    ControllerStatus modifStatus;
    // Stops at the first member whose group change fails; its status is reported through
    // processStatus and no one is enrolled.
    for (Member member : memberSet) {
      modifStatus = MGR.checkMemberGroupModification(member, getLoggedMember(), targetGroupList);
      if (modifStatus.hasFailed()) {
        processStatus(modifStatus);
        return false;
      }
    }

    return true;
  }

  public boolean performEnroll() {
    // The member set is computed again here, so the group queries run a second time after
    // validation.
    CSManager.getInstance()
             .enrollMembers(getWorkspace(),
                            getMemberSet(),
                            getAvailableTargetGroup(),
                            notification,
                            getLoggedMember());
    return true;
  }

  public void setOpEnroll(String s) {
    // The parameter value is ignored; sending the parameter is enough to trigger the operation.
    op = true;
    opEnroll = true;
  }

  // ----------------------------------------------------------------
  protected Set<Member> getMemberSet() {
    // The HashSet merges duplicates, for example a member chosen explicitly who also belongs to a
    // chosen group.
    Set<Member> result = new HashSet<>();
    if (Util.notEmpty(memberSet)) {
      result.addAll(memberSet);
    }
    if (Util.notEmpty(groupSet)) {
      // Add non-DBMember
      MemberQueryHandler mqh = new MemberQueryHandler();
      mqh.setLoggedMember(getLoggedMember());
      mqh.setGroupSet(groupSet);
      // Both queries keep only enabled members of the chosen groups, with usage 0.
      mqh.setUsage(0);
      mqh.setEnabled(true);
      result.addAll(mqh.getResultSet());

      // Add DBMembers
      DBMemberQueryHandler dbmqh = new DBMemberQueryHandler();
      dbmqh.setLoggedMember(getLoggedMember());
      dbmqh.setGroupSet(groupSet);
      dbmqh.setUsage(0);
      dbmqh.setEnabled(true);
      // Get in batches of id to avoid sql in list size limit
      for (Set<Integer> batchIdSet : HibernateUtil.getRowIdBatchSet(dbmqh.getIdResultList(), -1)) {
        result.addAll(HibernateUtil.getDBDataList(DBMember.class, batchIdSet));
        // Free up transaction
        HibernateUtil.commitTransaction();
        HibernateUtil.beginTransaction();
      }
    }
    return result;
  }

  // ----------------------------------------------------------------
  protected Set<Group> groupSet;

  public void setGroups(String[] ids) {
    groupSet = channel.getDataSet(ids, Group.class, true);
  }

  public Set<Group> getAvailableGroupSet() {
    return groupSet;
  }

  // ----------------------------------------------------------------
  protected Set<Member> memberSet;

  public void setMembers(String[] ids) {
    memberSet = channel.getDataSet(ids, Member.class, true);
  }

  public Set<Member> getAvailableMemberSet() {
    return memberSet;
  }

  // ----------------------------------------------------------------
  protected Group[] targetGroup;

  public void setTargetGroup(String[] ids) {
    // A null id array resets the target so that the default enrollment group is used.
    if (ids == null) {
      targetGroup = null;
    } else {
      targetGroup = (Group[]) JcmsUtil.idCollectionToDataArray(Util.getArrayList(ids), Group.class);
    }
  }

  public Group[] getAvailableTargetGroup() {
    if (targetGroup == null) {
      // The default is a single-element array with the space's enrollment group.
      Group g = CSManager.getInstance().getEnrollmentGroup(getWorkspace());
      return new Group[] {g};
    }
    return targetGroup;
  }

  public Group[] getAvailableTargetGroups() {
    // The workspace's groups are filtered with Group.MemberSelector for the logged member;
    // applyDataSelector receives a new TreeSet copy, not the workspace's set.
    TreeSet<Group> targetdatas = getWorkspace().getGroupSet();
    DataSelector filter = new Group.MemberSelector(loggedMember);
    return (Group[]) JcmsUtil.applyDataSelector(new TreeSet<>(targetdatas), filter).toArray(new Group[0]);
  }

  // ----------------------------------------------------------------
  protected boolean notification;

  /**
   * Passed to enrollMembers to decide whether the enrolled members are notified.
   */
  public void setNotification(boolean b) {
    notification = b;
  }

  public boolean getAvailableNotification() {
    return notification;
  }
} // - EnrollMembersHandler -
