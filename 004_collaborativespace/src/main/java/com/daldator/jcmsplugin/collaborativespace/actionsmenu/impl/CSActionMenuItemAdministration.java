/*
 * Menu link to the workspace administration page, shown only when the JCMS context grants access
 * to "admin-ws/".
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

public class CSActionMenuItemAdministration extends AbstractUILinkItem {

  public CSActionMenuItemAdministration(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    return ctx.getJcmsContext().checkAccess("admin-ws/");
  }

  @Override
  public String getUrl() {
    // Builds the URL from the admin page path with the workspace id as the single ws parameter.
    return URLUtils.buildUrl("work/workspace/adminWorkspace.jsp", Util.getHashMap("ws", new String[] { ctx.getCurrentWS().getId() }));
  }

  @Override
  public String getLabel() {
    return JcmsUtil.glp(ctx.getUserLang(), "ui.work.mn.admin");
  }

}
