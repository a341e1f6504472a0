// Stand-in for the host's PortalManager (not in the repo): the application portal is the stored portal whose
// id the property $id.jcms.portal.app holds.
package com.daldator.jcms.portlet;

import com.daldator.jcms.Channel;

public class PortalManager {

  /** The default portal: the stored portal whose id the property $id.jcms.portal.default holds. */
  public static PortalInterface getDefaultPortal() {
    return getPortal("$id.jcms.portal.default");
  }

  /** The stored portal whose id the property holds, or null. */
  private static PortalInterface getPortal(String property) {
    Object portal = Channel.getChannel().getData(Channel.getChannel().getProperty(property));
    return portal instanceof PortalInterface ? (PortalInterface) portal : null;
  }

  /** The name of a portlet's action parameter: the parameter name suffixed with _ and the portlet id. */
  public static String getActionParam(com.daldator.jcms.Data portlet, String name) {
    return portlet == null ? name : name + "_" + portlet.getId();
  }

  public static PortalInterface getAppPortal() {
    return getPortal("$id.jcms.portal.app");
  }

  /** The site's home category: the category of property $id.jcms.home-category, else the root category. */
  public static com.daldator.jcms.Category getHomeCategory() {
    com.daldator.jcms.Category cat = Channel.getChannel().getCategory("$id.jcms.home-category");
    return cat != null ? cat : Channel.getChannel().getRootCategory();
  }

  /** The portal printing a publication: the stored portal of property $id.jcms.portal.print. */
  public static PortalInterface getPrintPortal() {
    return getPortal("$id.jcms.portal.print");
  }

  /** The search portlet of the top bar: the stored portlet of property $id.jcms.topbar.search. */
  public static com.daldator.jcms.Data getPortletSearchTopbar() {
    return Channel.getChannel().getData(Channel.getChannel().getProperty("$id.jcms.topbar.search"));
  }
}
