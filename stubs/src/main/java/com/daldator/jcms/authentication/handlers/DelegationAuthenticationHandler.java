// Stand-in for the host's DelegationAuthenticationHandler (not in the repo): lets a member act as another
// one who delegated to it.
package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.Member;

import javax.servlet.http.HttpServletRequest;

public class DelegationAuthenticationHandler {

  private static final DelegationAuthenticationHandler instance = new DelegationAuthenticationHandler();

  public static DelegationAuthenticationHandler getInstance() {
    return instance;
  }

  /** Only an admin may act as another member here. */
  public boolean canDelegateTo(Member member, Member target, HttpServletRequest request) {
    return member != null && target != null && !member.equals(target) && member.isAdmin();
  }
}
