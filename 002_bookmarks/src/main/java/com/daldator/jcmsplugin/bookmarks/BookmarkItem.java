/*
 * Holds the state shared by bookmarks and folders: a name, an ordering index, the owning workspace
 * id and a transient link to the parent folder. The parent is kept as an object but exposed by id
 * for storage, and items sort by ascending index.
 */
package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.TreeNode;

/**
 * BookmarkItem is a common implementation for bookmarks that can be a part of a
 * tree.
 */

@SuppressWarnings("serial")
public abstract class BookmarkItem extends Data implements TreeNode {

  /** Name of bookmark/folder */
  private String name;

  /** Index of bookmark/folder */  
  private int index;
  
  /** ID of main bookmark workspace folder */  
  private String bookmarkWorkspaceId;
  
  /** Transient parent folder */  
  private transient BookmarkFolder parentFolder;  
  
  
  /*
   * #################################################################################
   * Getter & Setter 
   * #################################################################################
   */  
  
  public String getName() {
    return this.name;
  }

  public void setName(final String name) {
    this.name = name;
  }
  
  public int getIndex() {
    return this.index;
  }

  public void setIndex(final int index) {
    this.index = index;
  }
  
  public String getParentFolderId() {
    // Without a parent folder the id is null, which BookmarkItemMenuInfo.getParent treats as
    // sitting directly under the workspace root.
    if (this.parentFolder == null) {
      return null;
    }
    return this.parentFolder.getId();
  }

  public void setParentFolderId(String parentFolderId) {
    // Resolves the id to the folder object at once; only the object is kept, and getParentFolderId
    // reads the id back from it.
    this.parentFolder = (BookmarkFolder) Channel.getChannel().getData(BookmarkFolder.class, parentFolderId);
  }

  public void setParentFolder(final BookmarkFolder parentFolder) {
    this.parentFolder = parentFolder;
  }
  
  public BookmarkFolder getParentFolder() {
    return this.parentFolder;
  }
  
  public String getBookmarkWorkspaceId() {
    return this.bookmarkWorkspaceId;
  }

  public void setBookmarkWorkspaceId(String bookmarkWorkspaceId) {
    this.bookmarkWorkspaceId = bookmarkWorkspaceId;
  }  

  /*
   * #################################################################################
   * Misc.
   * #################################################################################
   */
  
  @Override
  public int compareTo(final BasicStorable o) {
    final BookmarkItem bookmarkItem = (BookmarkItem) o;
    // Ascending by index: an item with index 1 sorts before one with index 3, since comparing 1
    // with 3 gives a negative result; the argument must be a BookmarkItem or the cast throws
    // ClassCastException.
    return Long.valueOf(this.index).compareTo(Long.valueOf(bookmarkItem.getIndex()));
  }

}
