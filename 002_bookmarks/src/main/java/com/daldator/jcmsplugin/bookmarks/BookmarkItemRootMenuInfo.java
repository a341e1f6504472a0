/*
 * Stands for the top of a member's bookmark menu, above all workspace items: it wraps no item,
 * answers a fixed id, label and depth, and serves a children list supplied when it is built.
 */
package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.util.TreeNode;

import java.util.Collection;
import java.util.List;

/**
 * BookmarkRootMenuInfo 
 */
public class BookmarkItemRootMenuInfo extends BookmarkItemMenuInfo implements MenuInfo {
  private List<MenuInfo> childrenList;
  
  public BookmarkItemRootMenuInfo(BookmarkItem bookmarkItem, Member author, List<MenuInfo> childrenList) {
    // The item is stored by the superclass, but getNode here returns null, so tree and menu
    // answers never come from it.
    super(bookmarkItem, author);
    this.childrenList = childrenList;
  }
  
  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    // The same prepared list serves as both tree children and menu children; it is returned as
    // given, not copied.
    return this.childrenList;
  }  
  
  @Override
  public String getId() {
    return BookmarkConstants.MENU_ROOT;
  }

  @Override
  public TreeNode getTreeParent() {
    return null;
  }

  @Override
  public boolean isTreeLeaf() {
    return false;
  }

  @Override
  public boolean isTreeNode() {
    return true;
  }

  @Override
  public TreeNode getTreeRoot() {
    return null;
  }

  @Override
  public BookmarkItem getNode() {
    return null;
  }

  @Override
  public Collection<MenuInfo> getChildren() {
    return this.childrenList;
  }

  @Override
  public MenuInfo getParent() {
    return null;
  }

  @Override
  public String getLabel() {
      final String currentLang = Channel.getChannel().getCurrentUserLang();
      return JcmsUtil.glp(currentLang, "jcmsplugin.bookmarks.lbl.bookmarks");
  }

  @Override
  public int getDepthLevel() {
    // A depth of 0 ends the recursion in BookmarkItemMenuInfo.getDepthLevel for the items under
    // this root.
    return 0;
  }

  @Override
  public int getMaxDepthLevel() {
    return -1;
  }

  @Override
  public String getLink() {
    return null;
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public String getHtmlAttributes() {
    return null;
  }

}
