/*
 * Adds an edit-portal link to the publication context menu, only when the publication is a
 * SmartPhonePortal that the current logged member can work on. init registers this class as a menu
 * entry with the CtxMenuManager before the base init runs. checkCtxMenuItems then adds that entry
 * to the item array, and handleCtxMenuItems writes the link once the manager reports that the item
 * being rendered belongs to this class. Both callbacks repeat the same checkConditions test.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ajax.CtxMenuManager;
import com.daldator.jcms.ajax.CtxMenuUtil;
import com.daldator.jcms.ajax.PublicationCtxMenu;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.policy.BasicCtxMenuPolicyFilter;
import com.daldator.util.ServletUtil;

import generated.SmartPhonePortal;

import javax.servlet.http.HttpServletRequest;

/**
 * This Context Menu PolicyFilter for portal edition
 */
public class SmartPhonePortalCtxMenuPolicyFilter extends BasicCtxMenuPolicyFilter {
  
  /* ------------------------------------------- */
  /* --------------- Statics VAR --------------- */
  /* ------------------------------------------- */
  private static final String URL_PREFIX                = "plugins/SmartPhonePlugin/jsp/portalEditor/mobilePortalEditor.jsp?smartphonePortalId=";
  private static final String LABEL                     = "jcmsplugin.smartphone.portal.edition.edit-portal";
  private static final String ICON                      = "jcmsplugin-smartphone-portal-edit";

  /**
   * Class constructor
   *
   */
  public SmartPhonePortalCtxMenuPolicyFilter() {
    super();
  }

  @Override
  public boolean init(Plugin plugin) {
    // Registers this class's entry for PublicationCtxMenu, so that later addEntry and isCurrent
    // calls can find it through getClass().
    CtxMenuManager.getInstance().createMenuEntry(getClass(), PublicationCtxMenu.class);
    return super.init(plugin);
  }

  /**
   * Returns the array unchanged when the conditions fail, otherwise the array with this class's
   * entry added by the manager.
   */
  public char[] checkCtxMenuItems(PublicationCtxMenu ctxMenu, Publication pub, char[] items) {
    if (!SmartPhonePortalCtxMenuPolicyFilter.checkConditions(pub)) {
      return items;
    }
    return CtxMenuManager.getInstance().addEntry(items, getClass(), 'E', false);
  }

  /**
   * Returns 0 when the item is not this filter's entry or the conditions no longer hold, and 1
   * after appending exactly one link to sb.
   */
  public int handleCtxMenuItems(StringBuffer sb, PublicationCtxMenu ctxMenu, Publication pub, char item, int itemsMask) {
    if (!CtxMenuManager.getInstance().isCurrent(getClass(), item)) {
      return 0;
    }
    if (!SmartPhonePortalCtxMenuPolicyFilter.checkConditions(pub)) {
      return 0;
    }
    String target = null;
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    // The URL of the current request is passed as the return URL of the menu item.
    String returnUrl = ServletUtil.getUrl(request);
    // The link is the prefix plus the publication id: an id of abc_123 gives
    // mobilePortalEditor.jsp?smartphonePortalId=abc_123.
    CtxMenuUtil.addItem(sb, ctxMenu.getUserLang(), true, ICON, LABEL, URL_PREFIX + pub.getId(), returnUrl, target);
    return 1;
  }

  /**
   * Every failed check returns false: a publication that is not a portal, no current channel, or
   * no logged member.
   */
  private static boolean checkConditions(Publication pub) {
    if (!(pub instanceof SmartPhonePortal)) {
      return false;
    }
    Channel channel = Channel.getChannel();
    if (channel == null) {
      return false;
    }
    Member loggedMember = channel.getCurrentLoggedMember();
    if (loggedMember == null) {
      return false;
    }
    return loggedMember.canWorkOn(pub);
  }

}
