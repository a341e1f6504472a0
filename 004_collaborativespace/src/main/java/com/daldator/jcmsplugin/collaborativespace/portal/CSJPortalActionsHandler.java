/*
 * Backs the modal that lets a member stop dashboard synchronization with a collaborative space
 * model or open the model's JPortal for editing. setCollaborativeSpaceId must load the space
 * first; the button tests and the URL method then read it. processAction desynchronizes only when
 * opDesynchronize is set and the space is currently dashboard-synced, otherwise it defers to the
 * parent handler.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.jportal.JPortalUtils;

import generated.CollaborativeSpace;
import generated.JPortal;

import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;

/**
 * Modal for CollaborativeSpace sync actions
 *
 */
public class CSJPortalActionsHandler extends JcmsFormHandler {

  private boolean opDesynchronize;

  /**
   * Null when setCollaborativeSpaceId was not called or its id resolves to nothing; the show and
   * URL methods dereference it without a check.
   */
  private CollaborativeSpace collaborativeSpace;

  @Override
  public boolean processAction() throws IOException {
    if (validateDesynchronize()) {
      return performDesynchronize();
    }
    return super.processAction();
  }

  public String getModelEditUrl() {
    return JPortalUtils.getJPortalEditionUrl(CSJPortalUtils.getJPortal(collaborativeSpace.getModel()), collaborativeSpace);
  }

  /**
   * Shown only when the space has a model and the member can work on the JPortal that the
   * collaborative-space resolver returns.
   */
  public boolean showModelEditButton() {
    if (collaborativeSpace.getModel() == null) {
      return false;
    }
    // Special purpose JPortal resolver for CS
    JPortal jPortal = (JPortal) new CollaborativeSpaceJPortalResolver(collaborativeSpace).resolve();
    return loggedMember.canWorkOn(jPortal);
  }

  /**
   * Hidden when the model locks dashboard sync, because a locked mode keeps isDashboardSynced true
   * whatever the space's own modes contain.
   */
  public boolean showDesynchroniseModelButton() {
    // Se cacher si le modèle a la synchro verrouillée
    return !CSSyncUtils.hasCSModelLockedSyncMode(collaborativeSpace, CollaborativeSpaceSyncMode.DASHBOARD);
  }

  private boolean performDesynchronize() {
    CollaborativeSpace updclbSpace = (CollaborativeSpace) collaborativeSpace.getUpdateInstance();
    String[] currentSyncMode = updclbSpace.getSyncMode();
    // Only the first occurrence of the dashboard mode string is removed; the other sync modes are
    // kept.
    String[] newSyncMode = (String[]) ArrayUtils.removeElement(currentSyncMode, CollaborativeSpaceSyncMode.DASHBOARD.getMode());
    updclbSpace.setSyncMode(newSyncMode);
    ControllerStatus status = updclbSpace.checkAndPerformUpdate(loggedMember);
    JPortal jPortal = (JPortal) new CollaborativeSpaceJPortalResolver(collaborativeSpace).resolve();
    if (status.isOK()) {
      // On success, the modal redirects to the edition page of the space's JPortal, which is
      // resolved after the update.
      request.setAttribute("modal.redirect", JPortalUtils.getJPortalEditionUrl(jPortal));
    } else {
      setWarningMsg(status.getMessage(getUserLang()));
      return false;
    }
    return true;
  }

  private boolean validateDesynchronize() {
    if (!opDesynchronize || collaborativeSpace == null || !collaborativeSpace.isDashboardSynced()) {
      return false;
    }
    return true;
  }

  public CollaborativeSpace getCollaborativeSpace() {
    return collaborativeSpace;
  }

  public void setCollaborativeSpaceId(String csId) {
    collaborativeSpace = (CollaborativeSpace) channel.getData(CollaborativeSpace.class, csId);
  }

  public boolean isOpDesynchronize() {
    return opDesynchronize;
  }

  public void setOpDesynchronize(boolean opDesynchronize) {
    this.opDesynchronize = opDesynchronize;
  }
}
