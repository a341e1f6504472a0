/*
 * Home-only menu entry to follow or stop following the current space. Setting the request
 * attribute "collaborative-space-metas-show-follow" to false suppresses it. accept stores whether
 * the member already follows and shows the item only when CSManager allows the opposite action.
 * Label, attributes, CSS, URL and icon all branch on that stored flag, so they agree only after
 * accept has run.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.actionsmenu.AbstractCSMenuHomeFilter;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import javax.servlet.http.HttpServletRequest;

/**
 * Follow or Unfollow this CS
 * Only available on CS Home
 */
public class CSActionMenuItemFollow extends AbstractCSMenuHomeFilter {

  /**
   * False until accept sets it from CSManager.follows.
   */
  private boolean follows;

  public CSActionMenuItemFollow(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    if (!super.accept()) {
      return false;
    }

    CollaborativeSpace cs = (CollaborativeSpace) ctx.getCurrentWS().getCollaborativeSpace();

    HttpServletRequest request = ctx.getJcmsContext().getRequest();
    // An absent attribute defaults to true, so only an explicit false hides the item. With no
    // request, the check is skipped.
    if (request != null && !Util.toBoolean(request.getAttribute("collaborative-space-metas-show-follow"), true)) {
      return false;
    }

    CSManager csManager = CSManager.getInstance();

    this.follows = csManager.follows(cs, ctx.getMember());
    // Example: a follower for whom canUnfollow returns false gets no item at all.
    if (this.follows) {
      return csManager.canUnfollow(cs, ctx.getMember());
    }
    return csManager.canFollow(cs, ctx.getMember());
  }

  @Override
  public String getLabel() {
    if (this.follows) {
      return JcmsUtil.glp(ctx.getJcmsContext().getUserLang(), "jcmsplugin.collaborativespace.lbl.unfollow.action");
    }
    return JcmsUtil.glp(ctx.getJcmsContext().getUserLang(), "jcmsplugin.collaborativespace.lbl.follow.action");
  }

  @Override
  public String getLinkAttributes() {
    // Unfollowing carries a confirmation text in the daldator-text data attribute and adds the
    // "confirm" class; following opens its modal directly.
    if (this.follows) {
      DataAttribute attr = new DataAttribute();
      attr.addData("daldator-text", JcmsUtil.glp(ctx.getUserLang(), "jcmsplugin.collaborativespace.lbl.unfollow.description"));
      return attr.toString() + " role=\"button\"";
    }
    return "role=\"button\"";
  }

  @Override
  public String getLinkCss() {
    if (this.follows) {
      return "modal confirm";
    }
    return "modal";
  }

  @Override
  public String getUrl() {
    if (this.follows) {
      // The unfollow URL carries the workspace id as the ws parameter; the follow URL carries no
      // parameter.
      return "plugins/CollaborativeSpacePlugin/jsp/unfollow.jsp" + "?ws=" + ctx.getCurrentWS().getId();
    }
    return "plugins/CollaborativeSpacePlugin/jsp/follow.jsp";
  }

  @Override
  public String getIcon() {
    if (this.follows) {
      return "glyph: jicons-bell-blocked";
    }
    return "glyph: jicons-bell";
  }

}
