// Stand-in for the host's JcmsContext (not in the repo): the page being played: request, response, logged member, workspace.
package com.daldator.jcms.context;

import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JcmsContext {

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final Member loggedMember;
  private Workspace workspace;

  public JcmsContext(HttpServletRequest request, HttpServletResponse response, Member loggedMember) {
    this.request = request;
    this.response = response;
    this.loggedMember = loggedMember;
  }

  /** Session attribute holding the list of toastrs the next page shows. */
  public static final String TOASTR_SESSION_ATTRIBUTE = "jcms.toastrs";

  @SuppressWarnings("unchecked")
  public static void addToastrSession(HttpServletRequest request, JcmsToastr toastr) {
    List<JcmsToastr> list = (List<JcmsToastr>) request.getSession().getAttribute(TOASTR_SESSION_ATTRIBUTE);
    if (list == null) {
      list = new ArrayList<JcmsToastr>();
      request.getSession().setAttribute(TOASTR_SESSION_ATTRIBUTE, list);
    }
    list.add(toastr);
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  public Member getLoggedMember() {
    return loggedMember;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }
}
