// Stand-in for the host's MockHttpServletResponse (not in the repo): the response tools build to drive forms
// outside a page, over a response it wraps.
package com.daldator.jcms.test;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class MockHttpServletResponse extends HttpServletResponseWrapper {

  public MockHttpServletResponse(HttpServletResponse response) {
    super(response);
  }
}
