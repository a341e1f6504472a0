// Stand-in for the host's CategoryRight (not in the repo): the right to manage the category trees under its roots, stored like any data.
package com.daldator.jcms;

import java.util.HashSet;
import java.util.Set;

public class CategoryRight extends DataRight {

  protected HashSet<Category> roots = new HashSet<Category>();
  /** 0: the roots and their descendants. */
  protected int mode;

  public CategoryRight() {
  }

  public CategoryRight(Set<Category> roots, int mode, boolean read, boolean write, boolean create, Member author,
      com.daldator.jcms.workspace.Workspace workspace) {
    super(read, write, create, author, workspace);
    this.roots = new HashSet<Category>(roots);
    this.mode = mode;
  }

  public CategoryRight(CategoryRight other) {
    super(other);
    this.roots = new HashSet<Category>(other.roots);
    this.mode = other.mode;
  }

  public void setRoots(Set<Category> roots) {
    this.roots = new HashSet<Category>(roots);
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public HashSet<Category> getRoots() {
    return roots;
  }
}
