/*
 * Home-only menu link that opens dashboard (JPortal) editing for the current space. When the
 * space's model locks dashboard sync, the permission comes from the model: the member must be able
 * to work on it. Otherwise CSJPortalUtils.canEditJPortal decides. A dashboard-synced space gets a
 * sync modal URL and the "modal" CSS class; any other space gets the edition URL of the portal
 * found by the resolver.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.jportal.JPortalUtils;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.actionsmenu.AbstractCSMenuHomeFilter;
import com.daldator.jcmsplugin.collaborativespace.portal.CSJPortalUtils;
import com.daldator.jcmsplugin.collaborativespace.portal.CSSyncUtils;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceJPortalResolver;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceSyncMode;

import generated.CollaborativeSpace;
import generated.JPortal;

/**
 * This will open the jportal edition of this current space
 */
public class CSActionMenuItemEditJPortal extends AbstractCSMenuHomeFilter {

  public CSActionMenuItemEditJPortal(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    // The parent test reads the CSP_IS_HOME request attribute, so the item never appears away from
    // the home view.
    if (!super.accept()) {
      return false;
    }
    CollaborativeSpace cs = (CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();
    // The model is looked up from cs.getModel() only in this locked case.
    if (CSSyncUtils.hasCSModelLockedSyncMode(cs, CollaborativeSpaceSyncMode.DASHBOARD)) {
      CollaborativeSpace model = CSManager.getInstance().getCollaborativeSpace(cs.getModel());
      return ctx.getMember().canWorkOn(model);
    }
    return CSJPortalUtils.canEditJPortal(ctx.getCurrentWS(), ctx.getMember());
  }

  @Override
  public String getUrl() {
    CollaborativeSpace cs = (CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();
    // getUrl and getLinkCss both test isDashboardSynced, so the modal URL always comes with the
    // "modal" class.
    if (cs.isDashboardSynced()) {
      return CSJPortalUtils.getJPortalSyncModalUrl(cs);
    }
    JPortal portal = (JPortal) new CollaborativeSpaceJPortalResolver(cs).resolve();
    return JPortalUtils.getJPortalEditionUrl(portal, cs);
  }

  @Override
  public String getLinkCss() {
    CollaborativeSpace cs = (CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();
    if (cs.isDashboardSynced()) {
      return "modal";
    }
    return "";
  }
}
