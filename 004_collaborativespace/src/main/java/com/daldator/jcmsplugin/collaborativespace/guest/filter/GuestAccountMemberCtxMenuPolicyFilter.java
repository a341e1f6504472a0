package com.daldator.jcmsplugin.collaborativespace.guest.filter;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ajax.CtxMenuManager;
import com.daldator.jcms.ajax.CtxMenuUtil;
import com.daldator.jcms.ajax.MemberCtxMenu;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.policy.BasicCtxMenuPolicyFilter;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;

import org.apache.log4j.Logger;

/**
 * {@link PolicyFilter} providing the Guest Transformation contextual menu action
 */
public class GuestAccountMemberCtxMenuPolicyFilter extends BasicCtxMenuPolicyFilter implements GuestAccountsConstants {

  private static final Logger LOGGER = Logger.getLogger(GuestAccountMemberCtxMenuPolicyFilter.class);

  /**
   * Registers a {@link MemberCtxMenu} entry for Guest Transformation feature.
   */
  @Override
  public boolean init(Plugin plugin) {
    // Registers this class for MemberCtxMenu. addEntry and isCurrent later find the entry by this
    // class.
    CtxMenuManager.getInstance().createMenuEntry(this.getClass(), MemberCtxMenu.class);
    return super.init(plugin);
  }

  // Step 1 (Right checks)
  /**
   * <p>In addition to determine the ctxmenu entries to display, the checks determining the access to the
   * ctxmenu are centralized here, so the {@link #handleCtxMenuItems(StringBuffer, MemberCtxMenu, Member, char, int)}
   * is lightweight.
   * </p>
   * <p>One more check is done by the {@link GuestAccountManager} itself whether the interface is displayed, so that
   * granular settings can be done.
   * </p>
   */
  public char[] checkCtxMenuItems(MemberCtxMenu ctxMenu, Member member, char[] defaultChars) {
    // A null member returns null, not defaultChars.
    if (member == null) {
      return null;
    }

    // Only applicable to contacts
    if (!member.isContact()) {
      return defaultChars;
    }

    // Adds letter 'P' for this class. handleCtxMenuItems renders only when the current letter maps
    // back to this class.
    return CtxMenuManager.getInstance().addEntry(defaultChars, this.getClass(), 'P', true);
  }

  // Step 2 (Handling)
  public int handleCtxMenuItems(StringBuffer out, MemberCtxMenu ctxMenu, Member member, char menuLetter, int count) {
    Channel channel = Channel.getChannel();
    Member loggedMember = channel.getCurrentLoggedMember();
    boolean writeEnabled = channel.isDataWriteEnabled();

    // if the member is not a contact, nobody is logged or jcms is in R/O do nothing
    if (member == null || !member.isContact() || loggedMember == null || !writeEnabled) {
      return 0;
    }

    // Check if this interface is the one we want to handle
    if (!CtxMenuManager.getInstance().isCurrent(this.getClass(), menuLetter)) {
      return 0;
    }

    GuestAccountManager gam = GuestAccountManager.getInstance();

    // The conversion right is checked for the logged member with a null second argument. A refusal
    // renders nothing and returns 0.
    if (!gam.canConvertContact(loggedMember, null)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("loggedMember "+ loggedMember + " has no right to transform this contact " + member + " into a Guest account.");
      }
      return 0;
    }

    // Menu item
    String lang = channel.getCurrentUserLang();
    String key = "jcmsplugin.collaborativespace.guestaccounts.contact-transformation.member-profile-target.label";
    String labelKey = "jcmsplugin-collaborativespace-guest-convert";
    String ctxLabel = JcmsUtil.glp(lang, key);
    String href = gam.getTransformContactModalUrl(null, member);
    String onclick = "javascript: JCMS.window.Modal.showJSP('" + href + "', false); return false;";
    CtxMenuUtil.addItemWithOnclick(out, lang, true, labelKey, ctxLabel, href, onclick, "");
    // Returns the number of items written: 1 here, 0 on every early exit.
    return 1;
  }

}
