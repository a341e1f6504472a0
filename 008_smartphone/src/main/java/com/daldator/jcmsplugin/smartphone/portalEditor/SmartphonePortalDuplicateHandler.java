/*
 * Extends the generated portal edit handler so that it can duplicate a portal. After the base
 * action, when opDuplicatePortal is set, it copies the current publication into the available
 * workspace with the logged member as author. It then saves the form's title and description onto
 * the copy. The saved copy is exposed through getDuplicatePortal.
 */
package com.daldator.jcmsplugin.smartphone.portalEditor;

import com.daldator.jcms.workspace.WizardContext;

import generated.EditSmartPhonePortalHandler;
import generated.SmartPhonePortal;

import java.io.IOException;

public class SmartphonePortalDuplicateHandler extends EditSmartPhonePortalHandler {

  private boolean        opDuplicatePortal;
  private SmartPhonePortal duplicatePortal;

  @Override
  public boolean processAction() throws IOException {
    boolean ret = super.processAction();

    // Handle duplicate operation
    if (!ret && isOpDuplicatePortal()) {
      ret = true;
    }

    if (ret && isOpDuplicatePortal()) {
      SmartPhonePortal portal = (SmartPhonePortal) getPublication();
      if (portal == null) {
        // Returns false when there is no publication or duplication fails; duplicatePortal then
        // stays unset.
        return false;
      }

      WizardContext context = new WizardContext();
      context.setWorkspace(getAvailableWorkspace());
      context.setAuthor(loggedMember);

      SmartPhonePortal duplicate = (SmartPhonePortal) (Object) portal.duplicate(context, true);
      if (duplicate == null) {
        return false;
      }
      // Edits go through the update instance, and performUpdate saves them as the logged member.
      SmartPhonePortal update = (SmartPhonePortal) duplicate.getUpdateInstance();
      update.setDescription(getAvailableDescription());
      update.setTitle(getAvailableTitle());
      update.performUpdate(loggedMember);

      setDuplicatePortal(update);
    }

    return ret;
  }

  public boolean isOpDuplicatePortal() {
    return opDuplicatePortal;
  }

  public void setOpDuplicatePortal(boolean opDuplicatePortal) {
    this.opDuplicatePortal = opDuplicatePortal;
  }

  public SmartPhonePortal getDuplicatePortal() {
    return duplicatePortal;
  }

  public void setDuplicatePortal(SmartPhonePortal duplicatePortal) {
    this.duplicatePortal = duplicatePortal;
  }

}
