package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Invites members and group members to the current workspace, optionally for a given target group.
 */
public class SendInvitationHandler extends JcmsFormHandler {
  
  private static final CSManager MGR = CSManager.getInstance();
  
  // /////////////////////
  // Instance fields
  boolean opSend;
  
  protected Set<Group> groupSet;    // Groups invited to the collaborative space
  protected Set<Member> memberSet;  // Member invited to the collaborative space
  protected Group targetGroup;      // Target group for the member after signup 
  
  protected String message;         // Optional message of the invitation
  
  
  @Override
  public boolean processAction() throws IOException {
    if (validateSend()) {
      return performSend();
    }
    
    return false;
  }
  
  public boolean validateSend() throws IOException {
    if (!opSend) {
      return false;
    }
    
    // Check if current user can perform the operation
    if (!MGR.canManageCSMembers(loggedMember, workspace)) {
      return false; 
    }
    
    // The target group must be a group of the current workspace
    if (this.targetGroup != null && !JcmsUtil.isSameId(this.targetGroup.getWorkspace(), workspace)) {
      return false;
    }
    
    // At least one member or one group should be given
    if (Util.isEmpty(this.memberSet) && Util.isEmpty(this.groupSet)) {
      return false;
    }
    
    // Member access level should not be < current group access level
    Group targetGroup = getAvailableTargetGroup();
    if (targetGroup != null) {  
      Set<Member> memberSet = getAllMemberSet();
      ArrayList<Group> targetGroupList = Util.getArrayList(new Group[] { targetGroup });
      
      for (Member member : memberSet) {
        ControllerStatus status = MGR.checkMemberGroupModification(member, getLoggedMember(), targetGroupList);
        if (status.hasFailed()) {
          processStatus(status);
          return false;
        }
      }
    }
    
    return true;
  }

  public boolean performSend() {
    Set<Member> memberSet = getAllMemberSet();
    
    Workspace ws = getWorkspace();
    CSManager mgr = MGR;
    
    for (Member member : memberSet) {
      // The raw targetGroup field is passed and may be null. Accepting such an invitation then
      // falls back to the default group.
      mgr.sendInvitation(ws, loggedMember, member, targetGroup, message);
    }
    
    return true;
  }
  
  // /////////////////////
  // helpers
  
  public void setOpSend(String s) {
    // The parameter only needs to be present; its value is ignored.
    this.opSend = true;
  }
  
  /**
   * A member reached through several groups or given directly gets only one invitation.
   */
  private Set<Member> getAllMemberSet() {
    Set<Member> memberSet = new HashSet<Member>();
    if (this.memberSet != null) {
      memberSet.addAll(this.memberSet);
    }
    if (this.groupSet != null) {
      for (Group g : groupSet) {
        memberSet.addAll(g.getMemberSet());
      }
    }
    return memberSet;
  }
  
  // /////////////////////
  // Setters/Getters
  
  public void setGroups(String[] groups) {
    this.groupSet = channel.getDataSet(groups, Group.class, true);
  }
  
  public Set<Group> getAvailableGroupSet() {
    return this.groupSet;
  }
  
  public void setMembers(String[] members) {
    this.memberSet = channel.getDataSet(members, Member.class, true);
  }
  
  public Set<Member> getAvailableMemberSet() {
    return this.memberSet;
  }
  
  public void setTargetGroup(String groupId) {
    this.targetGroup = channel.getGroup(groupId);
  }
  
  public Group getAvailableTargetGroup() {
    if (targetGroup != null) {
      return targetGroup;
    }
    // No specific target group was given
    return workspace.getDefaultGroup();
  }
  
  public void setMessage(String message) {
    this.message = message;
  }
  
  public String getAvailableMessage()   {
    return this.message;
  }
}
