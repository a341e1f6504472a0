/*
 * Adds an action-menu entry that opens a recommendation modal for the collaborative space of the
 * current workspace. accept() first applies the inherited filter, then lets a request attribute
 * hide the entry, and finally asks CSManager whether the member may recommend the space.
 * getLinkAttributes() builds the modal URL, with the space id as the csId parameter, and wraps it
 * as data attributes that tell the page to open it as a modal.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.actionsmenu.AbstractCSMenuHomeFilter;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import javax.servlet.http.HttpServletRequest;

public class CSActionMenuItemRecommend extends AbstractCSMenuHomeFilter {

  public CSActionMenuItemRecommend(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    if (!super.accept()) {
      return false;
    }

    HttpServletRequest request = ctx.getJcmsContext().getRequest();
    // The default of true means that a missing attribute keeps the entry visible. The entry is
    // hidden only when a page sets the attribute to a false value. Without a request, this check
    // is skipped.
    if (request != null && !Util.toBoolean(request.getAttribute("collaborative-space-metas-show-recommend"), true)) {
      return false;
    }

    return CSManager.getInstance().canRecommendSpace((CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace(),
                                                     ctx.getMember());
  }

  @Override
  public String getLinkAttributes() {
    String data = URLUtils.buildUrl("plugins/CollaborativeSpacePlugin/types/CollaborativeSpace/recommendation/recommendationModal.jsp",
                                    Util.getHashMap("csId",
                                                    new String[] { ((CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace()).getId() }));

    return new DataAttribute().addDaldatorActionData("modal").addData("daldator-modal-url", data).toString();
  }

  @Override
  public String getIcon() {
    return super.getIcon();
  }

}
