/*
 * Menu link to the space's members page, shown when CSManager.canManageCSMembers allows the member
 * on the current workspace. The URL is the current category display URL in the user locale with a
 * jsp parameter that names the members page.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

public class CSActionMenuItemMembers extends AbstractUILinkItem {

  public CSActionMenuItemMembers(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    return CSManager.getInstance().canManageCSMembers(ctx.getMember(), ctx.getCurrentWS());
  }

  @Override
  public String getLabel() {
    return JcmsUtil.glp(ctx.getUserLang(), "jcmsplugin.collaborativespace.header.admin-menu.members");
  }

  @Override
  public String getUrl() {
    // This follows the same URL scheme as the settings and applications entries; only the jsp
    // value differs.
    return URLUtils.buildUrl(ctx.getJcmsContext().getCurrentCategory().getDisplayUrl(ctx.getUserLocale()), Util.getHashMap("jsp", new String[] { "plugins/CollaborativeSpacePlugin/jsp/members.jsp" }));
  }
}
