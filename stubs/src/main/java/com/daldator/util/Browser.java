// Stand-in for the host's Browser (not in the repo): what the request's User-Agent tells of the browser (its
// name, whether it runs on a small device).
package com.daldator.util;

import javax.servlet.http.HttpServletRequest;

public class Browser {

  private final String userAgent;

  public Browser(HttpServletRequest request, boolean resolveHost) {
    String ua = request == null ? null : request.getHeader("User-Agent");
    this.userAgent = ua == null ? "" : ua;
  }

  /** iphone, ipad, android, windowsphone, edge, chrome, firefox, safari, msie, else other. */
  public String getBrowserName() {
    String ua = userAgent.toLowerCase();
    if (ua.contains("iphone") || ua.contains("ipod")) {
      return "iphone";
    }
    if (ua.contains("ipad")) {
      return "ipad";
    }
    if (ua.contains("android")) {
      return "android";
    }
    if (ua.contains("windows phone")) {
      return "windowsphone";
    }
    if (ua.contains("edg/")) {
      return "edge";
    }
    if (ua.contains("chrome/")) {
      return "chrome";
    }
    if (ua.contains("firefox/")) {
      return "firefox";
    }
    if (ua.contains("safari/")) {
      return "safari";
    }
    if (ua.contains("msie") || ua.contains("trident/")) {
      return "msie";
    }
    return "other";
  }

  /** A phone-sized device: iPhone, iPod, Windows Phone, or a mobile Android or other "Mobile" browser. */
  public boolean isSmallDevice() {
    String ua = userAgent.toLowerCase();
    return ua.contains("iphone") || ua.contains("ipod") || ua.contains("windows phone")
        || (ua.contains("mobile") && !ua.contains("ipad"));
  }
}
