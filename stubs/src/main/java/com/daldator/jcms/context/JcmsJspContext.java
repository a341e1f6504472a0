// Stand-in for the host's JcmsJspContext (not in the repo): the context of a JSP page being rendered.
package com.daldator.jcms.context;

import com.daldator.jcms.Member;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JcmsJspContext extends JcmsContext {

  public JcmsJspContext(HttpServletRequest request, HttpServletResponse response, Member loggedMember) {
    super(request, response, loggedMember);
  }

  /** A request attribute of the page (or of the ajax request that refreshes part of it). */
  public Object getAjaxRequestAttribute(String name) {
    return getRequest() == null ? null : getRequest().getAttribute(name);
  }

  /** The portal the page is shown in (request attribute "portal"). */
  public com.daldator.jcms.portlet.PortalInterface getPortal() {
    Object portal = getRequest() == null ? null : getRequest().getAttribute("portal");
    return portal instanceof com.daldator.jcms.portlet.PortalInterface ? (com.daldator.jcms.portlet.PortalInterface) portal : null;
  }
}
