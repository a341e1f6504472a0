package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.IOException;

/**
 * Handler used to disconnect two member (as contact or admin).
 */
public class DisconnectHandler extends JcmsFormHandler {

  /**********************************************
   * DATA
   **********************************************/

  protected MemberConnectionRequest workingData;

  protected MemberConnectionRequest mcr;
  protected Member                  member;
  protected Member                  target;

  protected boolean                 opDisconnect;

  /**
   * Whether or not to "delete" the target member if it's a Contact and if this
   * will cause the contact to have no more connection. This value is used when
   * '<code>processAction</code>' is called and set by
   * setOpDisconnectAndRemove(String).
   */
  protected boolean                 removeLastContact;

  protected ESNManager              esnMgr = ESNManager.getInstance();

  /**********************************************
   * ACTION PROCESSING
   **********************************************/

  @Override
  public boolean processAction() throws IOException {
    // Nothing is disconnected unless validation passes; when it fails on rights, a forbidden
    // response has already been sent.
    if (validateDisconnect()) {
      return performDisconnect();
    }
    return false;
  }

  /**********************************************
   * VALIDATION
   **********************************************/

  public boolean validateDisconnect() throws java.io.IOException {
    // opDisconnect is set only by the two op setters, so a submission carrying neither op does
    // nothing and sends no response.
    if (!opDisconnect) {
      return false;
    }

    // check admin write on member
    if (!esnMgr.canEdit(loggedMember, member, workspace)) {
      sendForbidden(request, response);
      return false;
    }

    // check admin write on target member (only if target is a contact)
    if (target == null || (target.isContact() && !esnMgr.canEdit(loggedMember, target, workspace))) {
      sendForbidden(request, response);
      return false;
    }
    return true;
  }

  public boolean performDisconnect() throws java.io.IOException {
    esnMgr.disconnectMember(member, target, removeLastContact);
    return true;
  }

  /**********************************************
   * SPECIFIC
   **********************************************/

  public boolean isLastConnection() {
    if (target == null) {
      return false;
    }

    if (!target.isContact()) {
      return false;
    }
    // True when the contact has at most one connection left, the one being removed: a count of 1
    // gives true, 2 gives false.
    return esnMgr.getConnectionCount(target) < 2;
  }

  /**********************************************
   * FORM HANDLER DATA BINDING
   **********************************************/

  public void setOpDisconnect(String value) {
    // The value is ignored; the mere presence of the parameter selects the operation.
    this.opDisconnect = true;
  }

  public void setOpDisconnectAndRemove(String value) {
    // Same as setOpDisconnect, and also asks disconnectMember to remove the contact when this was
    // its last connection.
    this.opDisconnect = true;
    this.removeLastContact = true;
  }

  public void setMember(String memberId) {
    this.member = channel.getMember(memberId);
  }

  public Member getAvailableMember() {
    return member;
  }

  public void setTarget(String targetId) {
    this.target = channel.getMember(targetId);
  }

  public Member getAvailableTarget() {
    return target;
  }

}
