// Stand-in for the host's MockHttpServletRequest (not in the repo): the base of the requests tools build to
// drive forms outside a page; it keeps its query string.
package com.daldator.jcms.test;

import javax.servlet.http.HttpServletRequest;

public abstract class MockHttpServletRequest implements HttpServletRequest {

  protected String queryString;

  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }
}
