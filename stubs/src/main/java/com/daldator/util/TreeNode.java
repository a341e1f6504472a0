// Stand-in for the host's TreeNode (not in the repo): an object that hangs under a parent in a tree.
package com.daldator.util;

public interface TreeNode {
  public TreeNode getTreeParent();

  /** The children; a node that keeps none has none. */
  default java.util.Collection<? extends TreeNode> getTreeChildren() {
    return java.util.Collections.emptyList();
  }

  default boolean isTreeLeaf() {
    return Util.isEmpty(getTreeChildren());
  }

  default boolean isTreeNode() {
    return !isTreeLeaf();
  }

  /** The top of the node's parents (the node itself when it has no parent). */
  default TreeNode getTreeRoot() {
    TreeNode node = this;
    while (node.getTreeParent() != null) {
      node = node.getTreeParent();
    }
    return node;
  }
}
