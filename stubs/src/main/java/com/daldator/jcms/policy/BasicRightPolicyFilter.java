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
}
