package com.daldator.jcmsplugin.collaborativespace.guest.handler;

/**
 * A handler used to create GuestConv directly or create a GuestConv
 * request for asynchronous processing by an administrator or a WsOwner. The
 * handler used to give the right to perform a conversion should derivate this
 * handler.
 */
public class GuestConversionSuperHandler extends AbstractGuestHandler {
  
  @Override
  protected boolean canPerform() {
    // Both rights depend only on the logged member, not on any workspace.
    return MANAGER.canConvertContact(loggedMember);
  }
  
  @Override
  protected boolean canRequest() {
    // Whether the member may request a conversion rather than perform it.
    return MANAGER.canRequestContactConversion(loggedMember);
  }
  
}
