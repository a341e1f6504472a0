/*
 * Form handler that signs the logged member up to the collaborative space of the current workspace
 * through CSManager.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.handler.JcmsFormHandler;

import generated.CollaborativeSpace;

import java.io.IOException;

public class SignupHandler extends JcmsFormHandler {
  
  protected CSManager csMgr = CSManager.getInstance();
  
  protected CollaborativeSpace cs;
  
  protected boolean opSignup;
  
  @Override
  public boolean processAction() throws IOException {
    if (validateSignup()) {
      return performSignup();
    }
    
    return false;
  }
  
  public boolean validateSignup() throws IOException {
    if (!opSignup) { return false; }
    if (getLoggedMember() == null) {
      return false;
    }
    
    // The space found here is stored in cs, which performSignup uses, so validation must run
    // first; a workspace without a space fails.
    cs = csMgr.getCollaborativeSpace(workspace);
    
    if (cs != null && this.loggedMember.canRead(cs, true)) {
      return true;
    }
    
    return false;
  }
  
  public boolean performSignup() {
    csMgr.signup(cs, getLoggedMember());
    return true;
  }
  
  public void setOpSignup(String s) {
    this.opSignup = true;
  }
}
