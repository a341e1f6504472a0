// Stand-in for the host's AuthenticationManager (not in the repo): the login chain of the declared
// authentication handlers, and the logout.
package com.daldator.jcms.authentication;

import com.daldator.jcms.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationManager {

  private static final AuthenticationManager instance = new AuthenticationManager();

  private final List<AuthenticationHandler> handlers = new CopyOnWriteArrayList<AuthenticationHandler>();

  public static AuthenticationManager getInstance() {
    return instance;
  }

  public void addAuthenticationHandler(AuthenticationHandler handler) {
    handlers.add(handler);
  }

  /** Runs the chain of handlers, lowest order first, on the request of a member (null if not logged yet). */
  public AuthenticationContext login(HttpServletRequest request, HttpServletResponse response, Member member) throws IOException {
    List<AuthenticationHandler> chain = new ArrayList<AuthenticationHandler>(handlers);
    chain.sort(Comparator.comparingInt(AuthenticationHandler::getOrder));
    AuthenticationContext context = new AuthenticationContext(request, response, chain, member);
    context.doChain();
    return context;
  }

  /** Ends the member's session. */
  public void logout(HttpServletRequest request, HttpServletResponse response, Locale locale, Member member) throws IOException {
    HttpSession session = request == null ? null : request.getSession();
    if (session != null) {
      session.invalidate();
    }
  }
}
