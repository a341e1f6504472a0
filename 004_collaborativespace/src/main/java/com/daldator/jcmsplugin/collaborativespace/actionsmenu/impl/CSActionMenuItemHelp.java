/*
 * Menu entry for workspace administrators that opens the welcome page in a modal through data
 * attributes rather than a URL, with a divider drawn before it.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;

/**
 * This will open the helper
 */
public class CSActionMenuItemHelp extends AbstractUILinkItem {

  public CSActionMenuItemHelp(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    return ctx.getMember().isAdmin(ctx.getCurrentWS());
  }

  @Override
  public String getLinkAttributes() {
    // The modal URL is given as a data attribute. The entry also carries the same jportal action
    // attribute as the simple-edit entry.
    DataAttribute attr = new DataAttribute();
    attr.addData("daldator-action", "modal");
    attr.addData("daldator-modal-url", "plugins/CollaborativeSpacePlugin/jsp/welcome.jsp");
    attr.addData("data-daldator-jportal-action", "activate-jportal-simple-edit");
    return attr.toString();
  }

  @Override
  public String getLabel() {
    return JcmsUtil.glp(ctx.getUserLang(), "jcmsplugin.collaborativespace.header.help");
  }

  @Override
  public boolean hasDividerBefore() {
    return true;
  }

}
