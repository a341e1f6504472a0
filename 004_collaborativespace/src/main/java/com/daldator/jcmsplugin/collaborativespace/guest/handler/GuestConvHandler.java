/*
 * Converts an existing contact member into a guest account through a GuestConv form, either
 * directly or as a request. Validation fills a throwaway GuestConv and checks it with the manager.
 * performCreate then either converts at once, setting isFinished, or falls back to the inherited
 * request creation. processAction redirects to the contact's page only after a direct conversion.
 */
package com.daldator.jcmsplugin.collaborativespace.guest.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Publication;

import generated.EditGuestConvHandler;
import generated.GuestConv;
import generated.GuestRequest;

import java.io.IOException;

public class GuestConvHandler extends EditGuestConvHandler {
  
  private static final Class<? extends GuestRequest> FORM_CLAZZ  = GuestConv.class;
  
  /**
   * The ID of the Contact Member to convert to Guest account.
   */
  public static final String                         SRC_CONTACT_ID_PARAM = "contact";
  
  /**
   * Set only by a direct conversion in performCreate; processAction reads it to decide whether to
   * redirect and report success.
   */
  protected boolean isFinished     = false;
  
  public Class<? extends GuestRequest> getPublicationClass() {
    return FORM_CLAZZ;
  }

  @Override
  protected void init() {
    super.init();
    initGroups();
  }
  
  @Override
  public boolean processAction() throws IOException {
    super.processAction();
    if (isFinished) {
      setRedirect(getAvailableContact().getDisplayUrl(getUserLocale()));
      return true;
    }
    return false;
  }
  
  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    setGroups(pub);
  }
  
  @Override
  protected boolean validateFinish() throws IOException {
    if (!super.validateFinish()) {
      return false;
    }
    // Turns the finish step into a create, so validateCreate and performCreate run.
    opCreate = true;
    return false;
  }

  @Override
  public boolean validateCreate() throws IOException {

    boolean ok = true;
    ControllerStatus status = ControllerStatus.OK;
    GuestConv obj = new GuestConv();
    setFields(obj);
    ControllerStatus updatedStatus;
    // Members allowed to convert are checked against the rules for direct conversion; others are
    // checked against the rules for requesting one.
    if (canPerform()) {
      updatedStatus = MANAGER.checkContactConversion(obj, getLoggedMember());
    } else {
      updatedStatus = MANAGER.checkRequestContactConversion(obj, getLoggedMember());
    }
    if (updatedStatus.hasFailed()) {
      ok = false;
      status = updatedStatus;
    } else {
      ok = super.validateCreate();
    }
    if (status.hasFailed()) {
      processStatus(status);
    }
    // On the finish operation the wizard moves back one step when validation failed, and also
    // whenever the member can only request.
    if ((!ok || !canPerform()) && opFinish) {
      formStep--;
    }
    if (!ok) {
      return false;
    }
    return true;
  }
  
  @Override
  public boolean performCreate() throws IOException {
    if (canPerform()) {
      // Do not call super.performCreate that would create a GuestRequest
      isFinished = MANAGER.performContactConversion((GuestConv) workingPub, getLoggedMember(), this);
      return isFinished;
    }
    return super.performCreate();
  }

}
