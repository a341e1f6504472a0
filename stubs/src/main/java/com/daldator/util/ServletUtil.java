// Stand-in for the host's ServletUtil (not in the repo): servlet request helpers.
package com.daldator.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {

  public static String getContextPath(HttpServletRequest request) {
    return request.getContextPath();
  }
}
