// Stand-in for the host's AuthenticationHandler (not in the repo): a step of the login chain (declared by a
// descriptor as authenticationhandler), run by order, lowest first; each calls context.doChain() to run the rest.
package com.daldator.jcms.authentication;

import com.daldator.jcms.Channel;

import java.io.IOException;

public abstract class AuthenticationHandler {

  protected Channel channel = Channel.getChannel();

  private final int order;

  public AuthenticationHandler(int order) {
    this.order = order;
  }

  public int getOrder() {
    return order;
  }

  public abstract void login(AuthenticationContext context) throws IOException;
}
