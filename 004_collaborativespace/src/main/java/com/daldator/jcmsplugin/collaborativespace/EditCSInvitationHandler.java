/*
 * Deletes a collaborative space invitation named by invitationId. processAction runs the parent
 * handler first, then, when an operation was targeted, checks the delete and performs it. The
 * delete goes ahead only if several checks pass: the invitation exists, its workspace is present
 * and not closed, the invitation's own delete check passes for the logged member, and that member
 * can manage the space's members. On success the invitation is deleted and the request redirected.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.workspace.Workspace;

import java.io.IOException;

public class EditCSInvitationHandler extends EditDataHandler {

  protected String invitationId;

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction()) {
      return false;
    }

    // Front processing (targeted action has not been found)
    if (!op) {
      return false;
    }

    if (validateDeleteOp()) {
      performDeleteOp();
    }

    // Returns true once an operation was targeted, whether or not the delete passed its checks.
    return true;
  }

  /*
   * DELETE INVITATION
   */

  public Class<? extends Data> getDataClass() {
    return CSInvitation.class;
  }

  private boolean validateDeleteOp() {
    if (!opDelete) {
      return false;
    }

    CSInvitation invitation = getInvitation();
    if (invitation == null) {
      return false;
    }

    Workspace invitationSpace = invitation.getWorkspace();
    if (invitationSpace == null || invitationSpace.isClosed()) {
      return false;
    }

    if (!invitation.checkDelete(getLoggedMember()).isOK()) {
      return false;
    }

    return CSManager.getInstance().canManageCSMembers(getLoggedMember(), invitation.getWorkspace());
  }

  private void performDeleteOp() throws IOException {
    getInvitation().performDelete(getLoggedMember(), getControllerContext());
    sendRedirect();
  }

  /*
   * INTERNAL METHODS
   */

  private CSInvitation getInvitation() {
    return (CSInvitation) channel.getData(CSInvitation.class, invitationId);
  }

  /*
   * ACCESSORS
   */

  public void setInvitationId(String invitationId) {
    this.invitationId = invitationId;
  }

}
