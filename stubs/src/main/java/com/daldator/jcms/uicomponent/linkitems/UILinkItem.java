// Stand-in for the host's UILinkItem (not in the repo): an entry of a link menu (shown when accept()).
package com.daldator.jcms.uicomponent.linkitems;

public interface UILinkItem {

  public boolean accept();

  public String getUrl();

  public String getLabel();

  public String getIcon();

  public String getLinkCss();

  public String getLinkAttributes();

  public boolean hasDividerBefore();

  public boolean hasDividerAfter();
}
