// Stand-in for the host's BasicRightPolicyFilter (not in the repo): a rights policy filter; each method gets
// the decision so far and returns it unchanged until a plug-in overrides it.
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

import java.util.Set;

public class BasicRightPolicyFilter {

  private int order = 0;

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  /** Whether canBeReadBy must be called for publications of this class. */
  public boolean callCanBeReadBy(Class dataClass) {
    return true;
  }

  public boolean canBeReadBy(boolean authorize, Publication pub, Member member, boolean checkParent) {
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Publication pub, Group group) {
    return authorize;
  }

  public boolean canWorkOn(boolean authorize, Publication pub, Member member) {
    return authorize;
  }

  public boolean canPublish(boolean authorize, Member member, Class pubClass, Set<Workspace> workspaceSet) {
    return authorize;
  }

  public boolean canUseCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    return authorize;
  }

  public boolean canManageCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    return authorize;
  }

  public boolean isWorker(boolean authorize, Member member, Workspace workspace) {
    return authorize;
  }

  public boolean canUpdateOther(boolean authorize, Member member, Data data) {
    return authorize;
  }

  public boolean canDeleteOther(boolean authorize, Member member, Data data) {
    return authorize;
  }

  /** The answer to the member's write (op) on a member's data, as the checks so far give it (kept here). */
  public com.daldator.jcms.ControllerStatus canWorkOn(com.daldator.jcms.ControllerStatus status, int op, Member data, Member member) {
    return status;
  }

  /** Whether canBeReadBy must be called for the publications a database query selects. */
  public boolean callCanBeReadBy(com.daldator.jcms.db.PublicationCriteria criteria) {
    return true;
  }

  /** Whether the member can be read (seen) by the other member. */
  public boolean canBeReadBy(boolean authorize, Member memberToRead, Member member) {
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Category category, Member member, boolean read, boolean recurse) {
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Group group, Member member) {
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Workspace workspace, Member member) {
    return authorize;
  }

  public boolean canCreateContact(boolean authorize, Member member) {
    return authorize;
  }
}
