// Stand-in for the host's WKRole (not in the repo): a workflow role of a workspace for one type, held by members.
package com.daldator.jcms.workflow;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import java.util.LinkedHashSet;
import java.util.Set;

public class WKRole {

  private final Class<?> type;
  private final Set<Member> memberSet = new LinkedHashSet<Member>();

  public WKRole(Class<?> type) {
    this.type = type;
  }

  public Class<?> getType() {
    return type;
  }

  public Set<Member> getMemberSet() {
    return memberSet;
  }

  /** A member holding the role is involved in the publications of its type. */
  public boolean isInvolved(Publication pub, Member member, boolean checkWorkflow) {
    return member != null && type.isInstance(pub) && memberSet.contains(member);
  }
}
