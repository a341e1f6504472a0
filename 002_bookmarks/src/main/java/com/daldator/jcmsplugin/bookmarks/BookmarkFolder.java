/*
 * Models a bookmark folder: a named tree node whose children are held in a transient in-memory
 * list rather than stored with it. It requires a name after the checks of BookmarkItem pass,
 * exposes its child list as tree children, and reports a fixed folder icon and its own name for
 * display.
 */
package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.db.DBData;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bookmark folder Domain Object
 */
@SuppressWarnings("serial")
public class BookmarkFolder extends BookmarkItem implements DBData {

  /**
   * Not stored with the folder; callers fill it with setBookmarkItemChildrenList or by adding to
   * the returned list, which is this same object, not a copy.
   */
  private transient List<BookmarkItem> bookmarkItemChildrenList = new ArrayList<BookmarkItem>();
  
  /*
   * #################################################################################
   * Integrity management 
   * #################################################################################
   */
  
  @Override
  public ControllerStatus checkIntegrity() {
    ControllerStatus cs = super.checkIntegrity();
    if(cs.hasFailed()) {
      return cs;        
    }
    
    // A null or empty name fails; since getDataName returns the name, a folder that passes always
    // has a label to show.
    if (Util.isEmpty(this.getName())) {
      cs = new ControllerStatus();
      cs.setProp(BookmarkConstants.INTEGRITY_FOLDER_NAME_ERROR);
      return cs;     
    }
    
    return ControllerStatus.OK;
  }
  
  /*
   * #################################################################################
   * Specialized Getter & Setter 
   * #################################################################################
   */
  public List<BookmarkItem> getBookmarkItemChildrenList() {
    return this.bookmarkItemChildrenList;
  }

  public void setBookmarkItemChildrenList(List<BookmarkItem> bookmarkItemChildrenList) {
    this.bookmarkItemChildrenList = bookmarkItemChildrenList;
  }

  /*
   * #################################################################################
   * TreeView 
   * #################################################################################
   */
  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    // Returns the list itself, so menus built from it see later additions, and the cast to List in
    // BookmarkItemMenuInfo.getChildren relies on this being a List.
    return this.bookmarkItemChildrenList;
  }

  @Override
  public TreeNode getTreeParent() {
    return getParentFolder();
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

  
  /*
   * #################################################################################
   * Display related
   * #################################################################################
   */
  

  @Override
  public String getDataIcon() {
    return "jcmsplugin-bookmarks-folder";
  }

  @Override
  public String getDataName(final String lang) {
    return this.getName();
  }  
}
