/*
 * Handles the form that removes one administrator from a collaborative space workspace, building
 * on the common workspace edit handler. setOpRemoveAdmin and setMemberId record the request.
 * processAction checks access through CSManager before anything else, then hands the update to the
 * superclass with an extension handler and no redirect. While the removal flag is set, the
 * selected member is left out of the available administrators.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.EditWorkspaceCommonHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.EditWorkspaceExtensionHandler;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class CSEditAdministratorsHandler extends EditWorkspaceCommonHandler {
  public static final String FIELD_ADMINISTRATORS = "administrators";

  private static final Logger LOGGER = Logger.getLogger(CSEditAdministratorsHandler.class);

  protected boolean           opRemoveAdmin;

  private Member              member;

  public void setOpRemoveAdmin(String v) {
    // The string value is ignored; setting op and opUpdate makes the superclass treat the request
    // as an update.
    op = true;
    opUpdate = true;
    opRemoveAdmin = true;
  }

  public boolean validateRemoveAdmin() throws IOException {
    if (!opRemoveAdmin) {
      return false;
    }

    // Passes only when setMemberId resolved an existing member.
    return member != null;
  }
  
  public static boolean checkAccess(Member loggedMember, Workspace workspace) {
    return CSManager.getInstance().canManageCSAdministrators(loggedMember, workspace);
  }

  @Override
  public boolean processAction() throws IOException {
    // Access is checked before op, so an unauthorized caller gets a forbidden response even when
    // no operation was requested.
    if (!checkAccess(getLoggedMember(), workspace)) {
      sendForbidden();
      return false;
    }

    if (!op) {
      return false;
    }
    setExtFormHandler(new EditWorkspaceExtensionHandler());
    setNoRedirect(true);
    return super.processAction();
  }

  @Override
  public void setRedirect(String url) {
    String url2 = url;
    // Only a removal that would return to index.jsp goes to the space's display page, and only if
    // the logged member can still read it.
    if (opRemoveAdmin && "index.jsp".equals(url)) {
      CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(workspace);
      if (cs.canBeReadBy(loggedMember)) {
        url2 = cs.getDisplayUrl(userLocale);
      } 
    }
    super.setRedirect(url2);
  }

  @Override
  public Member[] getAvailableAdministrators() {
    List<Member> memberList = Util.getArrayList(super.getAvailableAdministrators());
    if (opRemoveAdmin) {
      // List.remove drops one matching entry; with a null member, nothing matches and the list is
      // returned unchanged.
      memberList.remove(member);
    }
    return memberList.toArray(new Member[0]);
  }

  public void setMemberId(String newId) {
    member = channel.getMember(newId);
  }

  public Class<? extends Data> getDataClass() {
    return Workspace.class;
  }

}
