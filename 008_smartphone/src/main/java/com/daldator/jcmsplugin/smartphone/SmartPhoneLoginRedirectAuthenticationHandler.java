/*
 * Sends visitors on small devices who are not logged in to the plugin's mobile login page. The
 * handler first lets the rest of the chain run. It redirects only when authentication is required,
 * nobody is logged in and the browser has a small-device home page configured. Redirection must
 * also not be suppressed by a request parameter, the request must not be a CSS or JS packer, the
 * response must not already be a redirect, and the resource path must not be public.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.util.Browser;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartPhoneLoginRedirectAuthenticationHandler extends AuthenticationHandler {

  /**
   * Passed to the base constructor as this handler's position in the authentication chain.
   */
  public static final int ORDER_SESSION_HANDLER = -200;

  boolean isSessionAuthEnabled = true;

  public SmartPhoneLoginRedirectAuthenticationHandler() {
    super(ORDER_SESSION_HANDLER);
  }

  @Override
  public void login(AuthenticationContext context) throws IOException {
    // Running the chain first lets other handlers log the user in before this one decides whether
    // to redirect.
    context.doChain();

    if (channel.isAuthenticationRequired() == false || context.isLogged()) {
      return;
    }

    HttpServletRequest request = context.getRequest();
    // Reuses the Browser stored in the session when there is one, otherwise builds one from the
    // request.
    Browser clientBrowser = (Browser) request.getSession()
        .getAttribute("clientBrowser");
    if (clientBrowser == null) {
      clientBrowser = new Browser(request,
          channel.getBooleanProperty("analytics.resolvehost", false));
    }

    boolean preventRedirection = HttpUtil.getBooleanParameter(request, "smartPhonePreventRedirection", false);
    boolean requestFromSmallDeviceAndRedirectionAllowed = clientBrowser.isSmallDevice() && !preventRedirection;

    // No small-device home page is configured for this browser
    if (Util.isEmpty(channel.getProperty("small-device.home."+clientBrowser.getBrowserName(), ""))) {
      return;
    }

    // javascript and css packer must never be redirected
    boolean isCSSorJSPacker = isCssOrJsPacker(request);

    // If the response is a redirection
    // To prevent wrong redirections
    boolean hasRedirectionStatus = context.getResponse().getStatus() == HttpServletResponse.SC_MOVED_PERMANENTLY
        || context.getResponse().getStatus() == HttpServletResponse.SC_MOVED_TEMPORARILY
        || context.getResponse().getStatus() == HttpServletResponse.SC_SEE_OTHER;

    // /!\ Don't rewrite URL because we need to check if access to resourcePath is allowed
    String resourcePath = ServletUtil.getResourcePath(request);

    if (requestFromSmallDeviceAndRedirectionAllowed && !isCSSorJSPacker
        && !hasRedirectionStatus) {
      if (!ResourceHelper.isPublicPath(resourcePath)) {
        // request is not public
        context.sendRedirect("plugins/SmartPhonePlugin/jsp/core/login.jsp?smartPhonePreventRedirection=true&redirect="
            + ServletUtil.encodeURL(
                Util.getString(HttpUtil.getValidHttpUrl(request, "redirect"), ServletUtil.getUrl(request))));
      } // else request is public, pass the execution to the chain
    }
  }

  private boolean isCssOrJsPacker(HttpServletRequest request) {
    String resourcePath = ServletUtil.getResourcePath(request);
    if (resourcePath.equals("css/csspacker.jsp") || resourcePath.equals("js/jspacker.jsp")) {
      return true;
    }
    return false;
  }

}
