// Stand-in for the host's CategoryRight (not in the repo): the right to manage the category trees under its roots.
package com.daldator.jcms;

import java.util.HashSet;

public class CategoryRight extends DataRight {

  protected HashSet<Category> roots = new HashSet<Category>();

  public HashSet<Category> getRoots() {
    return roots;
  }
}
