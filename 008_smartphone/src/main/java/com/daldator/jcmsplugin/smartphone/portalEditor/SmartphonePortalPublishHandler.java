/*
 * Extends the generated portal edit handler to publish a portal through SmartPhonePortalManager.
 * It passes along the custom title, the logged member, the controller context and the form's
 * status, categories and publication date.
 */
package com.daldator.jcmsplugin.smartphone.portalEditor;

import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalManager;

import generated.EditSmartPhonePortalHandler;
import generated.SmartPhonePortal;

import java.io.IOException;

public class SmartphonePortalPublishHandler extends EditSmartPhonePortalHandler {

  private boolean opSmartphonePublishPortal;
  private String  customTitle;

  @Override
  public boolean processAction() throws IOException {
    boolean ret = super.processAction();

    // Handle publish operation
    if (!ret && isOpSmartphonePublishPortal()) {
      ret = true;
    }

    // Any successful base action also leads to publishing, not only the publish flag. The final
    // result is whether the manager's status is OK.
    if (ret) {
      ret = SmartPhonePortalManager.getInstance().publishSmartphonePortal((SmartPhonePortal) getPublication(),
          customTitle, getLoggedMember(), getControllerContext(), getAvailablePstatus(), getAvailableCategories(),
          getAvailablePdate()).isOK();
    }

    return ret;
  }

  public String getCustomTitle() {
    return customTitle;
  }

  public void setCustomTitle(String customTitle) {
    this.customTitle = customTitle;
  }

  public boolean isOpSmartphonePublishPortal() {
    return opSmartphonePublishPortal;
  }

  public void setOpSmartphonePublishPortal(boolean opSmartphonePublishPortal) {
    this.opSmartphonePublishPortal = opSmartphonePublishPortal;
  }

}
