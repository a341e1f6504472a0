/*
 * Form handler that lets the logged member accept or decline a collaborative space invitation
 * addressed to them. The setters bind the invitation id and a status, and validateInvitation
 * checks both. performInvitation then either adds the member to a group and records the
 * acceptance, or only records the decline, and redirects afterwards.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalManager;

import java.io.IOException;

public class ProcessInvitationHandler extends JcmsFormHandler {
  
  protected CSInvitation invitation;
  /**
   * Defaults to -1, so a request without a status fails validation; only 1 and 2 pass.
   */
  protected int status = -1;
  
  @Override
  public boolean processAction() throws IOException {
    if (validateInvitation()) {
      return performInvitation();
    }
    else {
      // Invalid requests still return true, since the user has already been redirected.
      sendRedirect(PortalManager.getHomeCategory()); // Redirect invalid invitation to my portal
      return true;
    }
  }
  
  public boolean validateInvitation() throws IOException {
    if (invitation == null) { return false; }
    if (invitation.getWorkspace() == null) { return false; }
    // Only the member the invitation was sent to may answer it.
    if (!JcmsUtil.isSameId(getLoggedMember(), invitation.getMember())) {
      return false;
    }
    
    // Expected valid status: 1 (accepted) or 2 (declined)
    if (status != 1 && status != 2) {
      return false;
    }
    
    return true;
  }
  
  public boolean performInvitation() throws IOException {
    if (status == 2) {
      return performDecline();
    }
    else {
      return performAccept();
    }
  }
  
  private boolean performAccept() throws IOException {
    // Membership is granted before the invitation is marked accepted.
    addInWorkspace();
    updateInvitation(1);
    sendRedirect(invitation.getWorkspace().getHomeUrl(userLocale));
    return true;
  }
  
  private boolean performDecline() throws IOException {
    updateInvitation(2);
    sendRedirect(PortalManager.getHomeCategory().getDisplayUrl(userLocale));
    return true;
  }
  
  private void addInWorkspace() {
    Group targetGroup = invitation.getTargetGroup();
    if (targetGroup == null) {
      // When the invitation has no target group, the member joins the workspace's default group.
      targetGroup = invitation.getWorkspace().getDefaultGroup();
    }
    
    Member mbr = (Member)loggedMember.getUpdateInstance();
    
    mbr.addGroup(targetGroup);
    mbr.performUpdate(null);
  }
  
  private void updateInvitation(int status) {
    // Changes go through an update instance and performUpdate rather than altering the stored
    // invitation directly.
    CSInvitation updateInv = (CSInvitation)invitation.getUpdateInstance();
    updateInv.setStatus(status);
    updateInv.performUpdate(null);
  }
  
  // /////////////////////
  // Setters
  
  public void setInvitation(String invitationId) {
    this.invitation = (CSInvitation)channel.getData(CSInvitation.class, invitationId);
  }
  
  public void setStatus(int status) {
    this.status = status;
  }
}
