package com.daldator.jcmsplugin.collaborativespace.actionsmenu;

import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.Util;

/**
 * This abstract class can be used to check that the current view is Home
 */
public abstract class AbstractCSMenuHomeFilter extends AbstractUILinkItem {

  /**
   * This is a request attribute. If it is absent or not a boolean value, it counts as false, so
   * home-only items stay hidden unless the page sets it.
   */
  public static final String CSP_IS_HOME = "CSP_IS_HOME";

  public AbstractCSMenuHomeFilter(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    return Util.toBoolean(ctx.getJcmsContext().getRequest().getAttribute(CSP_IS_HOME), false);
  }

}
