/*
 * Adds an action-menu entry that links to the collaborative-space analytics report, shown only
 * when CSManager grants the member analytics access for the current workspace. The link reuses the
 * current category's display URL in the user's locale and adds a jsp parameter that points at the
 * analytics page. A divider follows the entry in the menu.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

public class CSActionMenuItemUsages extends AbstractUILinkItem {

  public CSActionMenuItemUsages(UILinkItemsContext ctx) {
    super(ctx);
  }

  public boolean accept() {

    return (CSManager.getInstance().canAccessCSAnalytics(ctx.getMember(), ctx.getCurrentWS()));
  }

  @Override
  public String getUrl() {
    return URLUtils.buildUrl(ctx.getJcmsContext().getCurrentCategory().getDisplayUrl(ctx.getUserLocale()),
                             Util.getHashMap("jsp", new String[] {"plugins/CollaborativeSpacePlugin/jsp/analytics.jsp"}));
  }

  @Override
  public String getLabel() {
    return JcmsUtil.glp(ctx.getUserLang(), "ui.analytics.report.title");
  }

  @Override
  public boolean hasDividerAfter() {
    return true;
  }

}
