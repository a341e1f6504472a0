// Stand-in for the host's MenuInfo (not in the repo): an entry of a menu tag, a tree node with a label, icon and link.
package com.daldator.jcms.taglib.menu;

import com.daldator.util.TreeNode;

import java.util.Collection;

public interface MenuInfo extends TreeNode {

  public String getId();

  public TreeNode getNode();

  public Collection<MenuInfo> getChildren();

  public MenuInfo getParent();

  public String getLabel();

  public String getIcon();

  public int getDepthLevel();

  public int getMaxDepthLevel();

  public String getLink();

  public boolean isActive();

  public String getHtmlAttributes();
}
