// Stand-in for the host's AbstractUILinkItem (not in the repo): a link menu entry made for a menu context;
// shown by default, no icon, css, attributes nor dividers.
package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;

public abstract class AbstractUILinkItem implements UILinkItem {

  protected final Channel channel = Channel.getChannel();
  protected final UILinkItemsContext ctx;

  public AbstractUILinkItem(UILinkItemsContext ctx) {
    this.ctx = ctx;
  }

  public Member getLoggedMember() {
    return ctx.getMember();
  }

  public boolean accept() {
    return true;
  }

  public String getIcon() {
    return null;
  }

  public String getLinkCss() {
    return null;
  }

  public String getLinkAttributes() {
    return null;
  }

  public boolean hasDividerBefore() {
    return false;
  }

  public boolean hasDividerAfter() {
    return false;
  }

  /** No link by default. */
  public String getUrl() {
    return null;
  }

  public String getLabel() {
    return null;
  }
}
