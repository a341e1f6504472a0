/*
 * Gathers the plugin's shared string keys in one place: request parameter names, property keys
 * whose localized text explains integrity and other errors, the identifier of the synthetic menu
 * root, a portlet page size and the actions the items modal can perform. Bookmark and
 * BookmarkFolder report integrity failures through these keys, and BookmarkItemRootMenuInfo uses
 * the root identifier as its id.
 */
package com.daldator.jcmsplugin.bookmarks;

/**
 * BookmarksPlugin Constants.
 */
public final class BookmarkConstants {
  /**
   * The private constructor keeps this holder of constants from being instantiated.
   */
  private BookmarkConstants() { }

  // Name of the plugin
  public static final String PLUGIN_NAME = "BookmarksPlugin";

  /* Parameters
   * ---------------------------------------------------------- */
  public static final String PARAMETER_CURRENT_FOLDER_ID        = "bookmarkFolderId";
  public static final String PARAMETER_FOLDER_ID_TARGET         = "bookmarkFolderIdTarget";
  public static final String PARAMETER_NEW_FOLDER_ID_TARGET     = "newBookmarkFolderIdTarget";
  public static final String PARAMETER_DATA_ID                  = "dataId";
  public static final String PARAMETER_BOOKMARK_ID              = "bookmarkId";
  public static final String PARAMETER_ONLY_DATA_ID_MODAL       = "dataOnlyModal";
  public static final String PARAMETER_BOOKMARK_TITLE           = "title";
  public static final String PARAMETER_BOOKMARK_FOLDER_NAME     = "folderName";
  public static final String PARAMETER_BOOKMARK_NEW_FOLDER_NAME = "newFolderName";
  public static final String PARAMETER_WORKSPACE_ID             = "bookmarkWorkspaceId";
  public static final String PARAMETER_BOOKMARK_ITEM_ACTION_MODAL = "bookmarkItemsActionModal";
  public static final String PARAMETER_BOOKMARK_QUERY           = "bookmarkSearchText";
   
  /* Error messages
   * ---------------------------------------------------------- */
  public static final String INTEGRITY_BOOKMARK_ERROR         = "jcmsplugin.bookmarks.lbl.bookmark.error";
  /**
   * Bookmark.checkIntegrity returns this key both when no URL is set and when an external URL
   * fails validation, so the message cannot tell the two cases apart.
   */
  public static final String INTEGRITY_URL_ERROR              = "jcmsplugin.bookmarks.lbl.url.error";
  public static final String INTEGRITY_FOLDER_NAME_ERROR      = "jcmsplugin.bookmarks.folder.name.error";
  /**
   * Reported only for query bookmarks without a title; other bookmarks may leave the title empty.
   */
  public static final String INTEGRITY_TITLE_REQUIRED         = "jcmsplugin.bookmarks.title.error";
  /**
   * Built from the folder-name key, giving "jcmsplugin.bookmarks.folder.name.error.duplicate";
   * renaming the base key renames this one too.
   */
  public static final String INTEGRITY_FOLDER_DUPLICATE_ERROR = INTEGRITY_FOLDER_NAME_ERROR + ".duplicate";
  public static final String BOOKMARK_ALREADY_BOOKMARKED      = "jcmsplugin.bookmarks.already-bookmarked";
  public static final String BOOKMARK_FOLDER_CONTAINS_DATA    = "jcmsplugin.bookmarks.folder.contains-data";
  public static final String BOOKMARK_SEARCH_NORESULT         = "jcmsplugin.bookmarks.folder.no-result";
  
  /* Bookmark Modal Url's
   * ---------------------------------------------------------- */
  public static final String BOOKMARK_MODAL_TAB_URL  = "";
  public static final String BOOKMARK_MODAL_TAB_DATA = "";  

  // Bookmark Worskpace Root 
  public static final String MENU_ROOT                            = "bookmark-menu-root";

  /* Bookmark Worskpace portlet
   * ---------------------------------------------------------- */
  public static final int PORTLET_BOOKMARK_PAGER_MAX              = 100;

  // Filter value on autocomplete list (from bookmarks)
  public static final String BOOKMARK_SEARCH = "bookmarkSearch";
  
  
  /**
   * Action that can be performed in modal bookmarksItemsAction
   */
  public enum BOOKMARK_ITEM_ACTIONS {
    MOVE,
    DELETE,
    ADD_SEARCH;
  }
  
}
