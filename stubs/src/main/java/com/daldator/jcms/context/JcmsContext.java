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
  private boolean inFrontOffice;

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

  /** Request attribute holding the list of messages the page shows. */
  public static final String MSG_LIST_ATTRIBUTE = "jcms.msgs";

  /** The messages the page shows (an empty list is put in the request when there is none). */
  @SuppressWarnings("unchecked")
  public static List<JcmsMessage> getMsgList(HttpServletRequest request) {
    List<JcmsMessage> list = (List<JcmsMessage>) request.getAttribute(MSG_LIST_ATTRIBUTE);
    if (list == null) {
      list = new ArrayList<JcmsMessage>();
      request.setAttribute(MSG_LIST_ATTRIBUTE, list);
    }
    return list;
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

  /** True for a page of the site (front office), false for the back office (work and admin areas). */
  public boolean isInFrontOffice() {
    return inFrontOffice;
  }

  public void setInFrontOffice(boolean inFrontOffice) {
    this.inFrontOffice = inFrontOffice;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  /** The browser of the request (kept in the session as clientBrowser). */
  public com.daldator.util.Browser getBrowser() {
    HttpServletRequest request = getRequest();
    if (request == null) {
      return null;
    }
    javax.servlet.http.HttpSession session = request.getSession();
    com.daldator.util.Browser browser = session == null ? null : (com.daldator.util.Browser) session.getAttribute("clientBrowser");
    if (browser == null) {
      browser = new com.daldator.util.Browser(request, false);
      if (session != null) {
        session.setAttribute("clientBrowser", browser);
      }
    }
    return browser;
  }

  public javax.servlet.http.HttpSession getSession() {
    return getRequest() == null ? null : getRequest().getSession();
  }

  /** The logged member is an administrator. */
  public boolean isAdmin() {
    return getLoggedMember() != null && getLoggedMember().isAdmin();
  }

  /** Session attribute holding the messages the next page shows. */
  public static final String MSG_SESSION_ATTRIBUTE = "jcms.session-msgs";

  /** Leaves the message in the session for the next page. */
  @SuppressWarnings("unchecked")
  public static void addMsgSession(HttpServletRequest request, JcmsMessage msg) {
    if (request == null || request.getSession() == null) {
      return;
    }
    List<JcmsMessage> list = (List<JcmsMessage>) request.getSession().getAttribute(MSG_SESSION_ATTRIBUTE);
    if (list == null) {
      list = new ArrayList<JcmsMessage>();
      request.getSession().setAttribute(MSG_SESSION_ATTRIBUTE, list);
    }
    list.add(msg);
  }

  public void addMsgSession(JcmsMessage msg) {
    addMsgSession(getRequest(), msg);
  }

  public String getUserLang() {
    return getLoggedMember() == null ? com.daldator.jcms.Channel.getChannel().getLanguage() : getLoggedMember().getLanguage();
  }

  public java.util.Locale getUserLocale() {
    return new java.util.Locale(getUserLang());
  }

  /** The logged member has the ACL resource. */
  public boolean checkAccess(String resource) {
    return getLoggedMember() != null && getLoggedMember().checkAccess(resource, null);
  }

  /** The category the page shows (request attribute "currentCategory"). */
  public com.daldator.jcms.Category getCurrentCategory() {
    Object cat = getRequest() == null ? null : getRequest().getAttribute("currentCategory");
    return cat instanceof com.daldator.jcms.Category ? (com.daldator.jcms.Category) cat : null;
  }

  /** The category of the portal the page shows (request attribute "portalCategory"). */
  public com.daldator.jcms.Category getPortalCategory() {
    Object cat = getRequest() == null ? null : getRequest().getAttribute("portalCategory");
    return cat instanceof com.daldator.jcms.Category ? (com.daldator.jcms.Category) cat : null;
  }

  public void setPortalCategory(com.daldator.jcms.Category portalCategory) {
    getRequest().setAttribute("portalCategory", portalCategory);
  }
}
