/*
 * Menu link to the page that manages the space's applications. It is shown only to workspace
 * administrators, and only when the space has no sync mode or its applications are not synced. The
 * URL opens the services page inside the current category.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

/**
 * Link to the applications (services) management page of the space.
 * Visible only for workspace administrators, when the applications are not synced.
 */
public class CSActionMenuItemApplications extends AbstractUILinkItem {

  public CSActionMenuItemApplications(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    CollaborativeSpace cs = (CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();
    // The admin test comes first, so a non-admin never reaches the sync checks.
    if (!ctx.getMember().isAdmin(ctx.getCurrentWS())) {
      return false;
    }

    // A space without a sync mode always shows the link to admins. Otherwise isAppSynced decides,
    // and the link is hidden when applications are synced.
    if (cs.getSyncMode() == null) {
      return true;
    }

    return !cs.isAppSynced();
  }

  @Override
  public String getUrl() {
    // Takes the current category display URL in the user locale and adds a jsp parameter naming
    // the services page.
    return URLUtils.buildUrl(ctx.getJcmsContext().getCurrentCategory().getDisplayUrl(ctx.getUserLocale()), Util.getHashMap("jsp", new String[] { "plugins/CollaborativeSpacePlugin/jsp/services.jsp" }));
  }

  @Override
  public String getLabel() {
    return JcmsUtil.glp(ctx.getUserLang(), "jcmsplugin.collaborativespace.header.admin-menu.services");
  }

}
