// Stand-in for the host's CheckRightsHandler (not in the repo): the rights checker page's handler.
package com.daldator.jcms.handler;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

public class CheckRightsHandler {

  /** Admins and the admins of the publication's workspace may check its rights. */
  public static boolean canCheckRight(Member member, Publication pub) {
    return member != null && pub != null && (member.isAdmin() || member.isAdmin(pub.getWorkspace()));
  }
}
