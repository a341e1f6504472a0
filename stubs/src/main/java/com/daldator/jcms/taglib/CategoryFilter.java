// Stand-in for the host's CategoryFilter (not in the repo): which categories a category widget offers.
package com.daldator.jcms.taglib;

public enum CategoryFilter {
  READ;

  /** Whether the filter keeps the category from the member: it cannot read it. */
  public static boolean isFiltered(com.daldator.jcms.Category category, com.daldator.jcms.Member member, CategoryFilter filter) {
    return filter != null && !category.canBeReadBy(member);
  }
}
