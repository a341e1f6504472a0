/*
 * Forces the portal used to display a MemberProfile, choosing between a configured member-profile
 * portal and the application portal. checkDisplay leaves every other publication's display context
 * unchanged. For a profile, the old template keeps the current portal inside a collaborative space
 * unless the user is a guest, and otherwise forces the member-profile portal. The new template
 * always targets the application portal when one exists. Whenever the portal is not kept, the
 * request is also flagged to hide the display header toolbar.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicPortalPolicyFilter;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcmsplugin.esn.profile.ProfileDisplayHandler;
import com.daldator.util.Util;

import generated.MemberProfile;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ESNPortalPolicyFilter extends BasicPortalPolicyFilter {
  public static final String REVISION = "$Revision$";

  private static final Logger LOGGER = Logger.getLogger(ESNPortalPolicyFilter.class);
  
  /**
   * Read once when the filter is created; each call asks it for the current servlet request, which
   * can be null outside a request.
   */
  private Channel channel = Channel.getChannel();

  @Override
  public void checkDisplay(DisplayContext displayContext, Publication pub, Member user) {
    HttpServletRequest currentServletRequest = channel.getCurrentServletRequest();

    boolean isMemberProfile = pub instanceof MemberProfile;

    // Special optimization for the user account page
    PortalInterface memberProfilePortal = ESNManager.getInstance().getMemberProfilePortal();

    // Early exit for non-profile publications when a profile portal is configured and a request
    // exists. For example, an empty jsp parameter returns here, while "plugins/ESNPlugin/x.jsp"
    // goes on. Either way newPortal stays null below for non-profile data, so the context is not
    // changed.
    if(memberProfilePortal != null && !isMemberProfile){
      if(currentServletRequest != null) {
        // The default "" and the pattern ".*" accept any submitted value; only the prefix test
        // below filters it.
        String jsp = HttpUtil.getStringParameter(currentServletRequest, "jsp", "", ".*");
        if(!Util.notEmpty(jsp) || !jsp.startsWith("plugins/ESNPlugin/")) {
          // not a specific profile request
          return;
        }
      }
    }

    // Stays null unless a MemberProfile is shown and a target portal is found.
    PortalInterface newPortal = null;

    // Set when the portal of the member profile must not be forced
    boolean keepPortal = false;
    if(isMemberProfile) {
      boolean oldTemplateEnabled = ProfileDisplayHandler.useOldTemplate();
      if(oldTemplateEnabled) {
        // Do not force display in a collaborative space
        PortalInterface currentPortal = displayContext.getPortal();
        // True only when there is a current portal and its workspace is a collaborative space; the
        // cast treats the portal as a Publication.
        boolean inGw = currentPortal != null && ((Publication) currentPortal).getWorkspace().isCollaborativeSpace();
        if(inGw) {
          if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkDisplay: do not force portal in a CollaborativeSpace");
          }
          keepPortal = true;
        }
      }

      // A guest never keeps the portal. For example, a guest viewing a profile in a collaborative
      // space with the old template ends with keepPortal false, so the profile portal is forced.
      keepPortal &= !(user != null && user.isGuest());
      if(keepPortal && LOGGER.isDebugEnabled()) {
        LOGGER.debug("checkDisplay: prevent portal to be forced for guest account");
      }

      if(!keepPortal) {
        // Look for a portal in current webapp
        if(oldTemplateEnabled) {
          // With the old template, nothing is forced when no member-profile portal is configured.
          if(memberProfilePortal != null) {
            if(LOGGER.isDebugEnabled()) {
              LOGGER.debug("Old profile template case: force profile display to " + memberProfilePortal.getId());
            }
            newPortal = memberProfilePortal;
          }     
        } else {
          // The new template ignores the member-profile portal and uses the application portal.
          PortalInterface appPortal = PortalManager.getAppPortal();
          if(appPortal != null) {
            if(LOGGER.isDebugEnabled()) {
              LOGGER.debug("New profile template case: set newPortal to APP Portal " + appPortal.getId());
            }
            newPortal = appPortal;
          } else {
            if(LOGGER.isDebugEnabled()) {
              LOGGER.debug("New profile template case: cannot set newPortal to APP Portal (no APP portal found)");
            }
          }
        }

        // Do not display header/toolbar for Member Profile
        if(currentServletRequest != null) {
          // Set whenever the portal is not kept, even when no target portal was found.
          currentServletRequest.setAttribute("showDisplayHeaderToolbar", Boolean.FALSE);
        }
      }
    } 

    if(newPortal != null && !keepPortal) {
      if(LOGGER.isDebugEnabled()) {
        LOGGER.debug("checkDisplay: set context portal to " + newPortal.getId());
      }
      // This is the only place the context changes; the branches above only choose newPortal.
      displayContext.setPortal(newPortal);
    }
  }
}
