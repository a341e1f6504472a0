/*
 * Contact channel list item that exposes its profile member and member profile, an image, a URL
 * and a per-language label.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.esn.ui.IUIListItem;

import generated.MemberProfile;

public interface IUIContactChannel


extends IUIListItem<ProfileUIInitContext> {
  public static final String REVISION = "$Revision$";

  Member getMember();

  MemberProfile getMemberProfile();

  String getImage();

  String getUrl();

  String getLabel(String lang);

}
