/*
 * Adds an edit action, opened as a modal, to the menu of a skinable portlet shown in a JPortal.
 * accept offers it to a logged member for a portlet owned by a workspace other than the current
 * one. The current workspace must also have a collaborative space whose dashboard is not synced,
 * and the member must be allowed to edit the portal's workspace. getUrl then points the modal at
 * editPortletModal.jsp with the portlet and portal ids.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;

import java.util.Map;

import org.apache.log4j.Logger;

public class PortalElementEdit extends AbstractUILinkItem {
  
  private final static Logger LOGGER = Logger.getLogger(PortalElementEdit.class);

  public PortalElementEdit(UILinkItemsContext ctx) {
    super(ctx);
  }

  public boolean accept() {
    PortalInterface portal = ctx.getPortal();
    if (ctx.getMember() == null) {
      return false;
    }
    if (!(portal instanceof AbstractJPortal)) {
      return false;
    }
    PortalElement pe = (PortalElement) ctx.getData();
    if (!(pe instanceof AbstractPortletSkinable)) {
      return false;
    }
    // Portlets owned by the current workspace get no such action; only portlets from another
    // workspace do.
    if (JcmsUtil.isSameId(pe.getWorkspace(), ctx.getCurrentWS())) {
      return false;
    }
    AbstractCollaborativeSpace cs = (AbstractCollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();
    if (cs == null) {
      LOGGER.debug("CollaborativeSpace is null for ws: " + ctx.getCurrentWS());
      return false;
    }
    // A space whose dashboard is synced offers no portlet editing.
    if (cs.isDashboardSynced()) {
      return false;
    }
    // Permission is checked on the portal's workspace, which can differ from the portlet's.
    return CSJPortalUtils.canEditJPortal(portal.getWorkspace(), getLoggedMember());
  }
  
  public String getUrl() {
    String page = "plugins/CollaborativeSpacePlugin/jsp/portal/editPortletModal.jsp";
    // Both editedPortlet and id carry the portlet id.
    Map<String, String[]> params = Util.getHashMap("editedPortlet", new String[] { ctx.getData().getId() });
    params.put("jportal", new String[] { ctx.getPortal().getId() });
    params.put("id", new String[] { ctx.getData().getId() });
    return URLUtils.buildUrl(page, params);
  }
  
  public String getLinkAttributes() {
    return new DataAttribute()
        .addData("daldator-action", "modal")
        .toString();
  }

}
