/*
 * Lets the logged member follow the collaborative space of the current workspace. init resolves
 * the space once, before processAction runs. processAction follows when the opFollow parameter was
 * sent and CSManager allows it, and otherwise falls back to the inherited processing.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.handler.JcmsFormHandler;

import generated.CollaborativeSpace;

import java.io.IOException;

import org.apache.log4j.Logger;

public class FollowSpaceHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(FollowSpaceHandler.class);

  private static final CSManager CS_MGR = CSManager.getInstance();

  // ================================================================
  // Initializations
  // ================================================================
  // ----------------------------------------------------------------
  // Constants, variables
  // ----------------------------------------------------------------
  private CollaborativeSpace cs;

  // ================================================================
  // Main process
  // ================================================================
  @Override
  protected void init() {
    super.init();
    // The space is resolved after super.init so the workspace is already known; validateFollow and
    // performFollow both use it.
    cs = CS_MGR.getCollaborativeSpace(getWorkspace());
  }

  @Override
  public boolean processAction() throws IOException {

    // Follow
    if (validateFollow()) {
      return performFollow();
    }

    // Forward presentation request
    return super.processAction();
  }

  // ================================================================
  // Follow space
  // ================================================================
  // ----------------------------------------------------------------
  // Follow
  // ----------------------------------------------------------------
  /* operation control */
  protected boolean opFollow;

  protected boolean validateFollow() {
    // Both the operation flag and CSManager's permission are required; if either is false the
    // request goes to the inherited processing instead.
    return opFollow && CS_MGR.canFollow(cs, getLoggedMember());
  }

  protected boolean performFollow() {
    return CS_MGR.follow(cs, getLoggedMember());
  }

  // Setters of operation
  // --------------------
  public void setOpFollow(String value) {
    // Sending the parameter is enough; its value is ignored.
    opFollow = true;
  }

} // - FollowSpaceHandler -
