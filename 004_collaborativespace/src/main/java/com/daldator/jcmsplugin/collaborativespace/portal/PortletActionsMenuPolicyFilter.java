/*
 * Narrows the link items of portlet action menus in collaborative spaces. An item already refused
 * stays refused, and items outside a collaborative space pass unchanged. Inside one, the edit-skin
 * item is kept only when the space's collaborative space exists and its dashboard is not synced;
 * all other keys keep the incoming status.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.policy.BasicUILinkItemsPolicyFilter;
import com.daldator.jcms.uicomponent.linkitems.UILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;

import org.apache.log4j.Logger;

public class PortletActionsMenuPolicyFilter extends BasicUILinkItemsPolicyFilter {

  private static final Logger LOGGER = Logger.getLogger(PortletActionsMenuPolicyFilter.class);

  public boolean accept(UILinkItemsContext ctx, UILinkItem item, boolean status) {
    if (!status) {
      return status;
    }
    
    if (!ctx.getCurrentWS().isCollaborativeSpace()) {
      return status; 
    }

    // Only edit-skin is affected here; the same dashboard-sync rule also hides PortalElementEdit's
    // action.
    if (ctx.getKey().equals("edit-skin")) {
      return canUpdateCSJPortal(ctx);
    }
    
    return status;
  }
  
  private boolean canUpdateCSJPortal(UILinkItemsContext ctx) {
    AbstractCollaborativeSpace cs = (AbstractCollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();
    // Without a collaborative space object, edit-skin is refused.
    if (cs == null) {
      LOGGER.debug("CollaborativeSpace is null for ws: " + ctx.getCurrentWS());
      return false;
    }
    return !cs.isDashboardSynced();
  }

}
