/*
 * Base edit handler for member categories that turns off the language chooser on its forms.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.handler.EditPublicationHandler;

public abstract class EditAbstractMemberCategoriesHandler extends EditPublicationHandler {

  @Override
  public boolean showLanguageChooser() {
    return false;
  }

}
