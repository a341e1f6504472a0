// Stand-in for the host's CategoryFilter (not in the repo): which categories a category widget offers.
package com.daldator.jcms.taglib;

public enum CategoryFilter {
  READ, USE, MANAGE;

  /** Whether the filter keeps the category from the member: it cannot read, use or manage it. */
  public static boolean isFiltered(com.daldator.jcms.Category category, com.daldator.jcms.Member member, CategoryFilter filter) {
    if (filter == null) {
      return false;
    }
    switch (filter) {
      case USE:
        return member == null || !com.daldator.jcms.policy.PolicyManager.getInstance().canUseCategory(
            member.isAdmin() || member.getExpandedUseCategorySet().contains(category), member, category, true, false);
      case MANAGE:
        return member == null || !com.daldator.jcms.policy.PolicyManager.getInstance().canManageCategory(
            member.isAdmin() || category.isDeclaredManager(member, true), member, category, true, false);
      default:
        return !category.canBeReadBy(member);
    }
  }
}
