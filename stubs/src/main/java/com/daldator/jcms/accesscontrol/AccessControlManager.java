// Stand-in for the host's AccessControlManager (not in the repo): answers ACL checks through Member.checkAccess.
package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.Member;

import java.util.Map;

public class AccessControlManager {

  private static final AccessControlManager instance = new AccessControlManager();

  public static AccessControlManager getInstance() {
    return instance;
  }

  /** No member has no access; else the member's (and its groups') ACLs decide. */
  public boolean checkAccess(Member member, String resource, Map context) {
    return member != null && member.checkAccess(resource, context);
  }

  /** The member has the resource, or no member at all has it declared (then it is not restricted). */
  public boolean checkAccessIfAclExists(Member member, String resource, Map context) {
    if (checkAccess(member, resource, context)) {
      return true;
    }
    for (Member m : com.daldator.jcms.Channel.getChannel().getDataSet(Member.class)) {
      if (!m.isAdmin() && m.getAclSet().contains(resource)) {
        return false;
      }
    }
    return true;
  }
}
