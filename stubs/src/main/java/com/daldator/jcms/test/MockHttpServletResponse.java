// Stand-in for the host's MockHttpServletResponse (not in the repo): the base of the responses tools build to
// drive forms outside a page.
package com.daldator.jcms.test;

import javax.servlet.http.HttpServletResponse;

public abstract class MockHttpServletResponse implements HttpServletResponse {
}
