// Stand-in for the host's MockHttpServletRequest (not in the repo): the request tools build to drive forms
// outside a page, over a request it wraps (its attributes, session...); it keeps its own query string.
package com.daldator.jcms.test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MockHttpServletRequest extends HttpServletRequestWrapper {

  protected String queryString;

  public MockHttpServletRequest(HttpServletRequest request) {
    super(request);
  }

  @Override
  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }
}
