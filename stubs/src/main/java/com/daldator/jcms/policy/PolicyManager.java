// Stand-in for the host's policy filter registry (not in the repo): the policy filters the descriptors
// declare, and the rights chain that hands a decision through every rights policy filter in order.
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PolicyManager {

  private static final PolicyManager instance = new PolicyManager();

  private final List<Object> filters = new CopyOnWriteArrayList<Object>();

  public static PolicyManager getInstance() {
    return instance;
  }

  public void addPolicyFilter(Object filter) {
    filters.add(filter);
  }

  /** The filters of a kind (rights, data icon...), rights filters by their order. */
  public <T> List<T> getPolicyFilters(Class<T> kind) {
    List<T> list = new ArrayList<T>();
    for (Object f : filters) {
      if (kind.isInstance(f)) {
        list.add(kind.cast(f));
      }
    }
    if (BasicRightPolicyFilter.class.isAssignableFrom(kind)) {
      list.sort(Comparator.comparingInt(f -> ((BasicRightPolicyFilter) f).getOrder()));
    }
    return list;
  }

  public List<BasicRightPolicyFilter> getRightPolicyFilters() {
    return getPolicyFilters(BasicRightPolicyFilter.class);
  }

  public boolean canBeReadBy(boolean authorize, Publication pub, Member member, boolean checkParent) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      if (f.callCanBeReadBy(pub.getClass())) {
        authorize = f.canBeReadBy(authorize, pub, member, checkParent);
      }
    }
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Publication pub, Group group) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      if (f.callCanBeReadBy(pub.getClass())) {
        authorize = f.canBeReadBy(authorize, pub, group);
      }
    }
    return authorize;
  }

  public boolean canWorkOn(boolean authorize, Publication pub, Member member) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canWorkOn(authorize, pub, member);
    }
    return authorize;
  }

  public boolean canPublish(boolean authorize, Member member, Class pubClass, Set<Workspace> workspaceSet) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canPublish(authorize, member, pubClass, workspaceSet);
    }
    return authorize;
  }

  public boolean canUseCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canUseCategory(authorize, member, category, checkParent, allowExpired);
    }
    return authorize;
  }

  public boolean canManageCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canManageCategory(authorize, member, category, checkParent, allowExpired);
    }
    return authorize;
  }

  public boolean isWorker(boolean authorize, Member member, Workspace workspace) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.isWorker(authorize, member, workspace);
    }
    return authorize;
  }

  /** Run with the current RightInfo set (RightPolicyManager.setCurrent) by the caller. */
  public boolean canUpdateOther(boolean authorize, Member member, Data data) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canUpdateOther(authorize, member, data);
    }
    return authorize;
  }

  public boolean canDeleteOther(boolean authorize, Member member, Data data) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canDeleteOther(authorize, member, data);
    }
    return authorize;
  }

  /** The icon of the first data icon policy filter that gives one, else null (the type's icon). */
  public String getDataIcon(Data data, String attrSpec) {
    for (BasicDataIconPolicyFilter f : getPolicyFilters(BasicDataIconPolicyFilter.class)) {
      String icon = f.getDataIcon(data, attrSpec);
      if (icon != null) {
        return icon;
      }
    }
    return null;
  }
}
