/*
 * Looks up display titles with fallbacks so an empty title is replaced by another one where
 * possible.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.util.Util;

import generated.EditAbstractPortletSkinableHandler;

public class CollaborativeSpaceServicesHandler extends EditAbstractPortletSkinableHandler {
  @Override
  public String getAvailableDisplayTitle() {
    String superDisplayTitle = super.getAvailableDisplayTitle();
    if (Util.isEmpty(superDisplayTitle))
      return getAvailableTitle();
    return superDisplayTitle;
  }

  @Override
  public String getAvailableDisplayTitle(String language) {
    // Fallback order: the requested language, then the channel's default language, then the
    // language-free display title, which itself falls back to the available title.
    String superDisplayTitle = super.getAvailableDisplayTitle(language);
    if (Util.isEmpty(superDisplayTitle))
      superDisplayTitle = super.getAvailableDisplayTitle(channel.getDefaultLanguage());
    if (Util.isEmpty(superDisplayTitle))
      return getAvailableDisplayTitle();
    return superDisplayTitle;
  }

}
