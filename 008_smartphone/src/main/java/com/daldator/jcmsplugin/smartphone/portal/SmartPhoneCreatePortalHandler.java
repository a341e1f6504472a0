/*
 * Edit handler for creating smartphone portals whose category picker is a tree rooted at the
 * mobile navigation category returned by SmartPhonePortalManager.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.taglib.settings.impl.CategorySettings;
import com.daldator.jcms.taglib.settings.impl.CategoryTreeSettings;

import generated.EditSmartPhonePortalHandler;

public class SmartPhoneCreatePortalHandler  extends EditSmartPhonePortalHandler {
  @Override
  public CategoryTreeSettings getCategorySettings() {
    return new CategorySettings().root(SmartPhonePortalManager.getInstance().getNavigationRoot())
            .tree();
  }
}
