// Stand-in for the host's TreeNode (not in the repo): an object that hangs under a parent in a tree.
package com.daldator.util;

public interface TreeNode {
  public TreeNode getTreeParent();
}
