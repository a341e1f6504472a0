// Stand-in for the host's AuthenticationContext (not in the repo): one run of the login chain over a request;
// the member is logged when the page's member is known or a handler set one.
package com.daldator.jcms.authentication;

import com.daldator.jcms.Member;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationContext {

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final List<AuthenticationHandler> handlers;
  private int next;
  private Member loggedMember;
  private String redirect;

  public AuthenticationContext(HttpServletRequest request, HttpServletResponse response, List<AuthenticationHandler> handlers,
      Member loggedMember) {
    this.request = request;
    this.response = response;
    this.handlers = handlers;
    this.loggedMember = loggedMember;
  }

  /** Runs the next handler of the chain (which runs the rest). */
  public void doChain() throws IOException {
    if (next < handlers.size()) {
      handlers.get(next++).login(this);
    }
  }

  public boolean isLogged() {
    return loggedMember != null;
  }

  public Member getLoggedMember() {
    return loggedMember;
  }

  public void setLoggedMember(Member loggedMember) {
    this.loggedMember = loggedMember;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  public void sendRedirect(String url) throws IOException {
    redirect = url;
    response.sendRedirect(url);
  }

  /** Where a handler sent the browser, null if none did. */
  public String getRedirect() {
    return redirect;
  }
}
