package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collaborative Space node in the is a model relation tree.
 * This is a composite tree data-structure for {@link CollaborativeSpace}.
 * This object allows us to browse the {@link CollaborativeSpace} "is a model"
 * relation.
 */
public class CSNode implements TreeNode {

  private CSNode parent;
  private final Collection<CSNode> children = new ArrayList<>();

  protected CollaborativeSpace cs;

  /**
   * Spaces added per depth level in toString. A grandchild's line starts with 4 spaces.
   */
  private static final int indent = 2;

  public CSNode (CollaborativeSpace cs) {
    this.cs = cs;
  }

  public CSNode (CollaborativeSpace cs, CSNode parent) {
    this.cs = cs;
    // The parent does not list this node as a child, so the caller must also call addChildren on
    // the parent.
    this.parent = parent;
  }

  public String getId () {
    return getCs() == null ? null : getCs().getId();
  }

  public Collection<CSNode> getTreeChildren () {
    return children;
  }

  public CollaborativeSpace getCs() {
    return cs;
  }

  @Override
  public CSNode getTreeParent () {
    return parent;
  }

  @Override
  public CSNode getTreeRoot () {
    CSNode treeParent = getTreeParent ();
    if (treeParent == null) {
      return this;
    }
    // The recursion depth equals this node's depth in the tree.
    return treeParent.getTreeRoot ();
  }

  public boolean isTreeLeaf () {
    return !isTreeNode ();
  }

  public boolean isTreeNode () {
    return Util.notEmpty (getTreeChildren ());
  }

  /**
   * Add a direct child to this CSNode.
   *
   * @param child the child node to add
   */
  public void addChildren (CSNode child) {
    children.add (child);
  }

  /**
   * Test if the {@link CollaborativeSpace} is a direct parent/model of this
   * node.
   *
   * @param space
   *          a parent {@link CollaborativeSpace}
   * @return true is the <code>space</code> is a model of this node
   */
  public boolean hasParent (CollaborativeSpace space) {
    if (space == null) {
      return false;
    }

    CSNode treeParent = getTreeParent ();
    if (treeParent == null) {
      return false;
    }
    // Matches the parent's space with equals, whereas hasDescendant matches by id.
    return treeParent.getCs ().equals (space);
  }

  /**
   * Test if the {@link CollaborativeSpace} is a recursive child of this
   * node.
   *
   * @param space
   *          a child {@link CollaborativeSpace}
   * @return true if the <code>space</code> is a descendant of this node
   */
  public boolean hasDescendant (CollaborativeSpace space) {
    if (space == null) {
      return false;
    }

    for (CSNode node : getTreeChildren ()) {
      // Every descendant must hold a non-null space with an id, or this comparison throws.
      if (node.getCs ().getId ().equals (space.getId ())) {
        return true;
      }
      if (node.hasDescendant (space)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public String toString () {
    return printTree (0);
  }

  private String printTree (int depth) {
    StringBuffer buffer = new StringBuffer ();

    StringBuffer indentBuffer = new StringBuffer ();
    for (int i = 0; i < depth; i++) {
      indentBuffer.append (" ");
    }
    buffer.append (indentBuffer.toString () + this.cs);

    for (CSNode child : getTreeChildren ()) {
      // Each level adds indent spaces, so depths run 0, 2, 4.
      buffer.append ("\n" + child.printTree (depth + indent));
    }

    return buffer.toString ();
  }

}
