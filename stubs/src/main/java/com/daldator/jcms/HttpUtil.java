// Stand-in for the host's HttpUtil (not in the repo): request parameter and cookie helpers.
package com.daldator.jcms;

import com.daldator.util.Util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpUtil {

  /** The parameter when it holds a data id (no spaces or markup), else null. */
  public static String getDataIdParameter(HttpServletRequest request, String name) {
    String value = request.getParameter(name);
    if (Util.isEmpty(value) || !value.matches("[A-Za-z0-9_\\-]+")) {
      return null;
    }
    return value;
  }

  public static void addCookie(HttpServletResponse response, Cookie cookie) {
    response.addCookie(cookie);
  }
}
