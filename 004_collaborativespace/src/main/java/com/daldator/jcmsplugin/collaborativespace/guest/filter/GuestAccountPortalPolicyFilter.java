package com.daldator.jcmsplugin.collaborativespace.guest.filter;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.policy.BasicPortalPolicyFilter;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;

import generated.CollaborativeSpace;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Portal filter for Guest Account of CollaborativeSpace.
 * It allows to configure the homepage of a Guest at the CollaborativeSpace-level.
 */
public class GuestAccountPortalPolicyFilter extends BasicPortalPolicyFilter implements GuestAccountsConstants {


  /**
   * Chooses the home category and default portal for guest accounts, and logs the guest out when
   * no portal can be found.
   */
  private static final Logger LOGGER = Logger.getLogger(GuestAccountPortalPolicyFilter.class);

  private static final Channel CHANNEL = Channel.getChannel();

  // Portal
  public Category getHomeCategory(Category category, Member loggedMember) {

    // Non-guests and admins get the incoming category unchanged.
    if (!isGuest(loggedMember)) {
      return category;
    }

    GuestAccountManager gam = GuestAccountManager.getInstance();

    // 1- If Guest feature is disabled: should not occur, thus, let jcms select the home category.
    if (!gam.isGuestAccountsEnabled()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Guest feature is disabled. Use JCMS's choice");
      }
      return category;
    }

    // 2- Landing Page Workspace of the feature is defined: it is like a DashBoard
    if (gam.getLandingPageWorkspace() != null) {
      // When a landing page workspace is set, every guest gets the root category, whatever their
      // own collaborative space.
      return CHANNEL.getRootCategory();
    }

    // 3- Default CS correspond to the logged user
    CollaborativeSpace defaultCS = gam.getDefaultCollaborativeSpace(loggedMember, CHANNEL.getCurrentUserLang());
    if (defaultCS != null) {
      return CSManager.getInstance().getRootCategory(defaultCS);
    }

    // 4- If still here: return JCMS choice
    return category;
  }

  public PortalInterface getDefaultPortal(PortalInterface portal, Member lm) {

    // Manage only the guest account
    if (!isGuest(lm)) {
      return portal;
    }

    // Save if needed to force an account logout
    boolean doTrigLogOut = false;

    GuestAccountManager gam = GuestAccountManager.getInstance();

    // Guest feature is disabled, thus force logout
    if (!gam.isGuestAccountsEnabled()) {
      // After logout the incoming portal is still returned.
      JcmsUtil.logSecurityIssue("Guest Account feature is disabled. Forcing account loggout of Guest [" + lm + " (" + JcmsUtil.getId(lm) + ")]");
      doTrigLogOut = true;

    } else {
      // Landing Page Workspace defined, let use it
      Workspace lpws = gam.getLandingPageWorkspace();
      if (lpws != null) {
        // A landing page workspace without a home portal falls through to the guest's default
        // space.
        PortalInterface lpPortal = lpws.getHomePortal();

        if (lpPortal != null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("getDefaultPortal: return landing page homePortal {0} for guest {1}", JcmsUtil.dataToString((Data) lpPortal), JcmsUtil.dataToString(lm)));
          }
          return lpPortal;
        }
      }

      // Fallback on logged user CS
      CollaborativeSpace defaultCS = gam.getDefaultCollaborativeSpace(lm, CHANNEL.getCurrentUserLang());
      if (defaultCS != null) {
        // The collaborative space itself is returned as the portal.
        return defaultCS;
      }

      // Reached only when neither a landing page portal nor a default space exists.
      JcmsUtil.logSecurityIssue("A guest account [" + lm.getFullName() + " (" + lm.getId() + ")]"
                                + " has no default Portal. Forcing account loggout.");
      doTrigLogOut = true;
    }

    if (doTrigLogOut) {
      forceLogout(lm);
    }

    // Also returned after a forced logout.
    return portal;
  }

  // Utilities
  /**
   * Proceed to logout, if needed.
   */
  private void forceLogout(Member lm) {
    AuthenticationManager authMngr = AuthenticationManager.getInstance();
    try {
      HttpServletRequest req = CHANNEL.getCurrentServletRequest();
      HttpServletResponse res = CHANNEL.getCurrentServletResponse();
      // Outside a servlet request and response, the logout is skipped without a log entry.
      if (req != null && res != null) {
        Locale lc = CHANNEL.getCurrentUserLocale();
        authMngr.logout(req, res, lc, lm);
      }
    } catch(IOException e) {
      // The IO failure is only logged, and the caller still returns the portal.
      LOGGER.error(e, e);
    }
  }

  /* *************** Utilities *************** */

  private boolean isGuest(Member loggedMember) {
    // Admins are never treated as guests, even when isGuestAccount would accept them.
    if (loggedMember == null || loggedMember.isAdmin()) {
      return false;
    }

    return GuestAccountManager.getInstance().isGuestAccount(loggedMember);
  }

}
