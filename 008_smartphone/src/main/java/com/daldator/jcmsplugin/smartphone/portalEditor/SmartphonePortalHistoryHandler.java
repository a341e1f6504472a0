/*
 * Renames a saved portal structure in the history view. The structure is resolved from its id when
 * setPortalStructureId is called. processAction then applies customTitle and saves the structure,
 * but only when opUpdate is set and the id resolved. Otherwise it defers to the base handler.
 */
package com.daldator.jcmsplugin.smartphone.portalEditor;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalManager;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalStructure;

import java.io.IOException;

public class SmartphonePortalHistoryHandler extends JcmsFormHandler {

  private boolean                  opUpdate;
  private SmartPhonePortalStructure portalStructure;
  private String                   customTitle;

  @Override
  public boolean processAction() throws IOException {
    if (opUpdate && portalStructure != null) {
      return performUpdate().isOK();
    }
    return super.processAction();
  }

  /**
   * Requires setPortalStructureId to have resolved a structure first; the returned status comes
   * from checkAndPerformUpdate.
   */
  public ControllerStatus performUpdate() {
    portalStructure.setCustomTitle(customTitle);
    return portalStructure.checkAndPerformUpdate(getLoggedMember());
  }

  /**
   * An id that does not resolve leaves portalStructure null, so processAction falls back to the
   * base handler.
   */
  public void setPortalStructureId(String id) {
    portalStructure = SmartPhonePortalManager.getInstance().getPortalStructure(id);
  }

  public SmartPhonePortalStructure getPortalStructure() {
    return portalStructure;
  }

  public boolean isOpUpdate() {
    return opUpdate;
  }

  public void setOpUpdate(boolean opUpdate) {
    this.opUpdate = opUpdate;
  }

  public String getCustomTitle() {
    return customTitle;
  }

  public void setCustomTitle(String customTitle) {
    this.customTitle = customTitle;
  }

}
