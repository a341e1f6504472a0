package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.policy.BasicPortalPolicyFilter;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalManager;
import com.daldator.util.Browser;
import com.daldator.util.ServletUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A Smart Phone dedicated policy filter
 */
public class SmartPhonePortalPolicyFilter extends BasicPortalPolicyFilter {

  /** Version SVN de la classe */
  public static final String REVISION = "$Revision$";

  /** Force smart phone portal */
  public static final String      FORCE_SMARTPHONE_REQUEST_PARAM = "forceSmartPhone";

  /** Force smart phone portal */
  public static final String      FORCE_SMARTPHONE_SESSION_ATTR = "forceSmartPhone";

  /** Force non smart phone portal */
  public static final String      FORCE_NO_SMARTPHONE_REQUEST_PARAM = "forceNoSmartPhone";

  /** Force non smart phone portal */
  public static final String      FORCE_NO_SMARTPHONE_SESSION_ATTR = "forceNoSmartPhone";

  /**
   * The channel is captured when the filter is built and is only used to read whether
   * authentication is required and the current context.
   */
  private Channel channel = Channel.getChannel();

  /**
   * Check Display for Publications
   *
   * @param context the currently computed DisplayContext
   * @param callerData publication being displayed
   * @param loggedMember current member
   */
  public void checkDisplay(DisplayContext context, Publication callerData, Member loggedMember) {

    // Optimisation : when anonymous portal is homogeneous
    // Display of publication doesn't change between desktop and smartphone
    if (!channel.isAuthenticationRequired()) {
      // Returns before the request parameters are read, so on a site without required
      // authentication, anonymous visitors never get their force flags stored or a redirect here.
      if (loggedMember == null) { // No Redirection To Mobile PF for not logged
        return;
      }
    }

    // Browser, request and session come from the current JCMS context, not from the DisplayContext
    // passed in.
    JcmsContext context2 = Channel.getChannel().getCurrentJcmsContext();
    Browser browser = context2.getBrowser();
    HttpServletRequest request = context2.getRequest();
    HttpSession session = context2.getSession();

    // check if smartPhone or not Parameter.
    boolean requestSmartPhone = request.getParameter(FORCE_SMARTPHONE_REQUEST_PARAM) != null;
    // Only the presence of a parameter counts, so any value, even an empty one, works. If both are
    // sent, forceSmartPhone wins because it is checked first.
    boolean requestNoSmartPhone = request.getParameter(FORCE_NO_SMARTPHONE_REQUEST_PARAM) != null;

    // Setting one session flag always removes the other, so this block never leaves both flags
    // set.
    if (requestSmartPhone) {
      session.removeAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR);
      session.setAttribute(FORCE_SMARTPHONE_SESSION_ATTR, true);
    } else if (requestNoSmartPhone) {
      session.setAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR, true);
      session.removeAttribute(FORCE_SMARTPHONE_SESSION_ATTR);
    }
    // Set current context
    boolean forceNoSmartPhone = session.getAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR) != null;
    // The flags live in the session, so one forcing link keeps applying to later requests until
    // the opposite parameter is sent.
    boolean forceSmartPhone = session.getAttribute(FORCE_SMARTPHONE_SESSION_ATTR) != null;

    // If is impossible to do SmartPhone redirect
    if (forceNoSmartPhone) {
      // An explicit opt-out takes priority over forcing and over device detection.
      return;
    }
    // If platform isn't smartphone compatible return
    if (!forceSmartPhone && (browser == null || !browser.isSmallDevice())) {
      // Without forcing, an unknown browser (null) means no redirect. Forcing skips both the
      // device check and the browser support check.
      return;
    }
    // Browser not supported by the smartphone display, return
    if (!forceSmartPhone && !SmartPhoneManager.getInstance().checkBrowser(browser)) {
      return;
    }

    // Build smartphone URL
    String urlPart1 = "";

    // The base path is taken only when "?" appears after position 0. For example, "a.jsp?id=x"
    // gives "a.jsp". Otherwise urlPart1 stays "".
    String dataUrl = SmartPhoneManager.getInstance().getDataUrl(callerData);
    if (dataUrl.indexOf("?") > 0) {
      urlPart1 = dataUrl.substring(0, dataUrl.indexOf("?"));
    }

    // The parameters are copied into a new HashMap, so the removal and merge below only change
    // this copy.
    Map<String, String[]> parameters = new HashMap<>(ServletUtil.getOrderedParameterMap(context2.getRequest()));

    // The request's own id is dropped, so the only id left is the one parsed from dataUrl, if any.
    parameters.remove("id");

    // Merge urlParams
    Map<String, String[]> urlParameterMap = URLUtils.parseUrlQueryString(dataUrl);

    // When a key appears in both, the dataUrl values come first. For example, dataUrl a=1 and
    // request a=2 give a=[1,2].
    for (String key: urlParameterMap.keySet()) {
      String[] sourceValues = urlParameterMap.get(key);
      String[] destValues = parameters.get(key);
      if (Util.notEmpty(destValues)) {
        parameters.put(key, (String[]) Util.addAll(sourceValues, destValues));
      } else {
        parameters.put(key, sourceValues);
      }
    }

    // This only records the redirect target on the DisplayContext.
    context.setRedirect(ServletUtil.getUrlWithUpdatedParams(urlPart1, parameters, null, null, null, true));
  }

  /**
   * Check Display for Channel
   *
   * @param context the currently computed DisplayContext
   * @param member member being displayed
   * @param channelCategory Category being displayed
   * @param loggedMember current member
   */
  public void checkDisplay(DisplayContext context, Member member, Category channelCategory, Member loggedMember) {

    // Optimisation : when anonymous portal is homogeneous
    // Display of publication doesn't change between desktop and smartphone
    if (!channel.isAuthenticationRequired()) {
      // Same early exit for anonymous visitors as the publication variant.
      if (loggedMember == null) {
        return;
      }
    }

    // Same force-flag handling and checks as the publication variant.
    JcmsContext context2 = Channel.getChannel().getCurrentJcmsContext();
    Browser browser = context2.getBrowser();
    HttpServletRequest request = context2.getRequest();
    HttpSession session = context2.getSession();

    // check if smartPhone or not Parameter.
    boolean requestSmartPhone = request.getParameter(FORCE_SMARTPHONE_REQUEST_PARAM) != null;
    boolean requestNoSmartPhone = request.getParameter(FORCE_NO_SMARTPHONE_REQUEST_PARAM) != null;

    if (requestSmartPhone) {
      session.removeAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR);
      session.setAttribute(FORCE_SMARTPHONE_SESSION_ATTR, true);
    } else if (requestNoSmartPhone) {
      session.setAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR, true);
      session.removeAttribute(FORCE_SMARTPHONE_SESSION_ATTR);
    }

    // Set current context
    boolean forceNoSmartPhone = session.getAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR) != null;
    boolean forceSmartPhone = session.getAttribute(FORCE_SMARTPHONE_SESSION_ATTR) != null;

    // If is impossible to do SmartPhone redirect
    if (forceNoSmartPhone) {
      return;
    }
    // If platform is no smartphone compatible return
    if (!forceSmartPhone && (browser == null || !browser.isSmallDevice())) {
      return;
    }
    // Browser not supported by the smartphone display, return
    if (!forceSmartPhone && !SmartPhoneManager.getInstance().checkBrowser(browser)) {
      return;
    }

    // The target is built from the displayed member's id alone. Unlike the publication variant,
    // request parameters are not carried over.
    String smartUrl = SmartPhoneManager.getInstance().getDataUrl(member.getId());
    context.setRedirect(smartUrl);
  }

  /**
   * Check the context. Sometimes the default check is not done.
   *
   * @param context the navigation context.
   */
  public void checkDisplayContext(DisplayContext context) {
    // Only stores the force flags, without redirecting. Unlike checkDisplay, this also runs for
    // anonymous visitors.
    JcmsContext ctx = channel.getCurrentJcmsContext();
    HttpServletRequest req = ctx.getRequest();
    HttpSession session = ctx.getSession();
    boolean requestSmartPhone = req.getParameter(FORCE_SMARTPHONE_REQUEST_PARAM) != null;
    boolean requestNoSmartPhone = req.getParameter(FORCE_NO_SMARTPHONE_REQUEST_PARAM) != null;

    if (requestSmartPhone) {
      session.removeAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR);
      session.setAttribute(FORCE_SMARTPHONE_SESSION_ATTR, true);
    } else if (requestNoSmartPhone) {
      session.setAttribute(FORCE_NO_SMARTPHONE_SESSION_ATTR, true);
      session.removeAttribute(FORCE_SMARTPHONE_SESSION_ATTR);
    }
  }


  /**
   * Let the portlet policy decide what is the new home for the member.
   * <p>
   * Returns the smartphone home portal to a guest member whose session forces the smartphone display.
   * <p>
   * Falls back to the default behaviour when:
   * <ul>
   * <li>There is no member</li>
   * <li>It is a real member</li>
   * <li>There is no session</li>
   * <li>The session does not force the smartphone display</li>
   * </ul>
   *
   * @param portal current navigation portal
   * @param loggedMember logged member
   * @return PortalInterface the new home portal
   */
  @Override
  public PortalInterface getDefaultPortal(PortalInterface portal, Member loggedMember) {
    if (loggedMember == null) {
      return super.getDefaultPortal(portal, loggedMember);
    }
    if (!loggedMember.isGuest()) {
      return super.getDefaultPortal(portal, loggedMember);
    }
    // Only guest members get here. Real members and a null member use the default portal.
    HttpSession session = Channel.getChannel().getCurrentServletRequest().getSession();
    if (session == null) {
      return super.getDefaultPortal(portal, loggedMember);
    }
    // A missing attribute counts as false. Only the forcing flag matters here, and device
    // detection is not consulted.
    if (Util.toBoolean(session.getAttribute(FORCE_SMARTPHONE_SESSION_ATTR), false)) {
      return SmartPhonePortalManager.getInstance().getHomePortal(loggedMember);
    }
    return super.getDefaultPortal(portal, loggedMember);
  }

} // SmartPhonePortalPolicyFilter
