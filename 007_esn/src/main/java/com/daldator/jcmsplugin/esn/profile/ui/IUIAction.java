/*
 * Profile action that exposes a URL and a language-dependent label, set up from a
 * ProfileUIInitContext.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcmsplugin.esn.ui.IJspUI;

public interface IUIAction


extends IJspUI<ProfileUIInitContext> {
  public static final String REVISION = "$Revision$";

  String getUrl();

  String getLabel(String lang);

}
