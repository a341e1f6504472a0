/*
 * Home-only menu toggle that adds the current space to, or removes it from, the member's favorite
 * workspaces. accept records the favorite state and getLabel reads it, so accept must run before
 * getLabel; getIcon asks the manager again. The item is hidden when channel data writes are
 * disabled or when canAddRemoveFavorite refuses.
 */
package com.daldator.jcmsplugin.collaborativespace.actionsmenu.impl;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.actionsmenu.AbstractCSMenuHomeFilter;

import generated.CollaborativeSpace;

/**
 * This item allows to add or remove the CS from the favorite list.
 * It appears only on Home.
 */
public class CSActionMenuItemFavorite extends AbstractCSMenuHomeFilter {

  /**
   * False until accept has passed the home check; it is then set from FavoriteWorkspaceManager.
   */
  private boolean favorite;

  public CSActionMenuItemFavorite(UILinkItemsContext ctx) {
    super(ctx);
  }

  @Override
  public boolean accept() {
    if (!super.accept()) {
      return false;
    }
    // The state is read before the write check, so the field is set even when the item is then
    // hidden.
    favorite = FavoriteWorkspaceManager.getInstance().isFavorite(ctx.getMember(), ctx.getCurrentWS());
    if (!channel.isDataWriteEnabled()) {
      return false;
    }
    return canAddRemoveFavorite(ctx.getMember(), ctx.getCurrentWS());
  }

  @Override
  public String getLabel() {
    if (favorite) {
      return JcmsUtil.glp(ctx.getUserLang(), "ui.com.btn.remove-favorite-ws");
    }
    return JcmsUtil.glp(ctx.getUserLang(), "ui.com.btn.add-favorite-ws");
  }

  @Override
  public String getLinkAttributes() {
    DataAttribute attr = new DataAttribute();
    attr.addData("data-daldator-cs-action", "toggle-favorite");
    // The role attribute is appended after the data attributes.
    return attr.toString() + " role=\"button\"";
  }

  @Override
  public String getIcon() {
    if (FavoriteWorkspaceManager.getInstance().isFavorite(ctx.getMember(), ctx.getCurrentWS())) {
      return "jcmsplugin-collaborativespace-favorite-add";
    }
    return "jcmsplugin-collaborativespace-favorite-remove";
  }

  /**
   * Static, so it needs no menu context. It refuses a null member or workspace, a member outside
   * the workspace, and the space that is the member's own team portal.
   */
  public static boolean canAddRemoveFavorite(Member member, Workspace ws) {
    if (member == null || ws == null) {
      return false;
    }
    if (!member.belongsToWorkspace(ws)) {
      return false;
    }
    CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(ws);

    PortalInterface teamPortal = member.getTeamPortal();
    // Compared by id. Example: if the member's team portal is this space's collaborative space,
    // the method returns false and the item stays hidden.
    if (teamPortal != null && JcmsUtil.isSameId((Data) teamPortal, cs)) {
      return false;
    }
    return true;
  }
}
