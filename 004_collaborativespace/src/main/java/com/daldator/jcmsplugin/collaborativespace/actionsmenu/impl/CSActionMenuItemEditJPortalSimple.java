/*
 * Home-only menu entry that switches the page into simple JPortal editing through a data
 * attribute. It is hidden when the dashboard is synced; otherwise CSJPortalUtils.canEditJPortal
 * decides.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcmsplugin.collaborativespace.actionsmenu.AbstractCSMenuHomeFilter;
import com.daldator.jcmsplugin.collaborativespace.portal.CSJPortalUtils;

import generated.CollaborativeSpace;

/**
 * This will reload the page with the edit mode of jportal
 */
public class CSActionMenuItemEditJPortalSimple extends AbstractCSMenuHomeFilter {

  public CSActionMenuItemEditJPortalSimple(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    if (!super.accept()) {
      return false;
    }
    CollaborativeSpace cs = (CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();
    // Dashboard-synced spaces are excluded here, while the full edit entry offers them a sync
    // modal instead.
    if (cs.isDashboardSynced()) {
      return false;
    }
    return CSJPortalUtils.canEditJPortal(ctx.getCurrentWS(), ctx.getMember());
  }

  @Override
  public String getLinkAttributes() {
    DataAttribute attr = new DataAttribute();
    // The data attribute names the simple-edit action this entry requests.
    attr.addData("data-daldator-jportal-action", "activate-jportal-simple-edit");
    return attr.toString();
  }

}
