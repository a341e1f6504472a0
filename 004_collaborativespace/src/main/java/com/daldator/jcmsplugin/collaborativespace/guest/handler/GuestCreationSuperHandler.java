package com.daldator.jcmsplugin.collaborativespace.guest.handler;

/**
 * A handler used to create Guest directly or create a Guest request
 * for asynchronous processing by an administrator or a WsOwner. The handler
 * used to give the right to perform a creation should derivate this handler.
 * The rights are checked against the selected workspace.
 */
public class GuestCreationSuperHandler extends AbstractGuestHandler {

  @Override
  protected boolean canPerform() {
    // Both rights are checked against the workspace named by wsSrcId.
    return MANAGER.canCreateGuest(loggedMember, getFilteredWorkspace());
  }

  @Override
  protected boolean canRequest() {
    // Whether the member may request a guest creation in that workspace instead of creating it
    // directly.
    return MANAGER.canRequestGuestCreation(loggedMember, getFilteredWorkspace());
  }

}
