/*
 * Handles bookmark form posts: a signed-in member creates, edits, moves, reorders and deletes
 * bookmarks and bookmark folders, either personal ones or ones tied to a workspace. The form binds
 * request parameters to the setters, which switch on operation flags and fill fields such as
 * dataId and bookmarkFolderIdTarget. processAction then runs the validate methods in a fixed order
 * and performs only the first operation whose validation passes, handing the work to the shared
 * BookmarkManager singleton. The remaining public methods feed the JSPs with modal labels, folder
 * choices, item lists and tab state taken from the same fields.
 */
package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.context.JcmsToastr;
import com.daldator.jcms.context.MessageLevel;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.PortletBookmarks;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Access rules used throughout: an item with a workspace id needs the member to be admin of that
 * workspace; an item without one needs the member to be its author.
 */
public class BookmarkHandler extends JcmsFormHandler {

  private static final Logger LOG = Logger.getLogger(BookmarkHandler.class);

  /**
   * Singleton manager reference shared by all validations and by the list and link helpers; the
   * perform methods call BookmarkManager.getInstance() directly, which returns the same manager.
   */
  BookmarkManager             bookMarkMgr             = BookmarkManager.getInstance();

  // Controller
  private boolean             opBookmarkAdd;

  /**
   * Set by the request, so the flags stay false unless their parameter is posted; processAction
   * tests them through the validate methods.
   */
  private boolean             opBookmarkDelete;

  private boolean             opBookmarkUpdate;

  private boolean             opReorder;

  private boolean             opBookmarkFolderAdd;

  private boolean             opBookmarkFolderDelete;

  private boolean             opBookmarkFolderUpdate;

  private boolean             opBookmarkFolderDrop;

  private boolean             opBookmarkMoveSelection;

  private boolean             opBookmarkDeleteSelection;

  /**
   * Id whose meaning depends on the operation: the folder to delete or rename, the bookmark or
   * bookmarked data to delete, the data to bookmark, or the item being dropped or reordered.
   */
  private String              dataId;

  /**
   * Advanced search query string; when present, performBookmarkAdd builds a query bookmark from
   * it.
   */
  private String              qs;

  private String              url;

  private String              title;

  private String              bookmarkId;

  private String[]            bookmarks;

  private String              tabOpen;

  private String              changeTab;

  private String              folderName;

  private String              bookmarkFolderId;

  /**
   * Destination folder for add, update, drop and move; empty means the root, and the literal
   * "new-folder" means a folder named newFolderName is created first under
   * newBookmarkFolderIdTarget.
   */
  private String              bookmarkFolderIdTarget;

  private String[]            itemIds;

  private String              bookmarkItemsActionModal;

  /**
   * New position passed to the manager when reordering dataId.
   */
  private int                 itemIndex;

  private String              bookmarkSearchText;

  /**
   * Parent of the folder created when bookmarkFolderIdTarget is "new-folder".
   */
  private String              newBookmarkFolderIdTarget;

  private String              newFolderName;

  /**
   * Empty means personal bookmarks; a value scopes the operation to that workspace and requires
   * the member to be its admin.
   */
  private String              bookmarkWorkspaceId;

  private boolean             isEditionMode;

  private boolean             removeEdition;

  // Controller
  @Override
  public boolean processAction() throws IOException {
    // Anonymous requests never reach any operation.
    if (loggedMember == null) {
      return false;
    }

    // Checked here once, and again inside most validate methods, so a disabled plugin both warns
    // and stops any operation.
    Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
    if (!p.isActive()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
      return false;
    }

    // Folder operations are tested before bookmark operations and the first passing validation
    // wins, so a request with several flags set performs only one; when none pass, the framework's
    // default processing runs.
    if (validateBookmarkFolderAdd()) {
      return performBookmarkFolderAdd();
    } else if (validateBookmarkFolderDelete()) {
      return performBookmarkFolderDelete();
    } else if (validateBookmarkFolderUpdate()) {
      return performBookmarkFolderUpdate();
    } else if (validateBookmarkFolderDrop()) {
      return performBookmarkFolderDrop();
    } else if (validateBookmarkAdd()) {
      return performBookmarkAdd();
    } else if (validateBookmarkDelete()) {
      return performBookmarkDelete();
    } else if (validateBookmarkUpdate()) {
      return performBookmarkUpdate();
    } else if (validateReorder()) {
      return performBookmarkReorder();
    } else if (validateBookmarkMoveSelection()) {
      return performBookmarkMoveSelection();
    } else if (validateBookmarkDeleteSelection()) {
      return performBookmarkDeleteSelection();
    }

    return super.processAction();
  }

  /**
   * An empty id stands for the root folder, which every member may use. A missing folder is
   * refused, a workspace folder needs admin rights on that workspace, and a personal folder needs
   * the member as its author.
   */
  public boolean canWorkOnFolder(String idFolder) {
    if (Util.isEmpty(idFolder)) {
      return true;
    }
    BookmarkFolder folder = (BookmarkFolder) channel.getData(BookmarkFolder.class, idFolder);
    if (folder == null) {
      return false;
    } else {
      if (Util.notEmpty(folder.getBookmarkWorkspaceId())) {
        Workspace wks = channel.getWorkspace(folder.getBookmarkWorkspaceId());
        return loggedMember.isAdmin(wks);
      } else {
        return JcmsUtil.isSameId(folder.getAuthor(), loggedMember);
      }
    }
  }

  public boolean canWorkOnBookmarkItem(String idData) {
    if (Util.isEmpty(idData)) {
      return true;
    }

    // The id is first read as the id of bookmarked data, giving the member's own bookmark for it;
    // if none exists it is read as the id of a Bookmark itself.
    Bookmark tmp = BookmarkManager.getInstance().getBookmarkFromDataId(loggedMember, idData);
    if (tmp == null) {
      tmp = (Bookmark) channel.getData(Bookmark.class, idData);
    }

    // Same ownership rule as for folders: workspace admin for workspace bookmarks, author for
    // personal ones; an empty id counts as allowed.
    if (Util.isEmpty(tmp)) {
      return false;
    }
    if (Util.notEmpty(tmp.getBookmarkWorkspaceId())) {
      Workspace wks = channel.getWorkspace(tmp.getBookmarkWorkspaceId());
      if (!loggedMember.isAdmin(wks)) {
        return false;
      }
    } else {
      if (!JcmsUtil.isSameId(tmp.getAuthor(), loggedMember)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks run in order, and each failure that has a message adds it: write access, plugin state,
   * non-empty name, unique name, then rights on the workspace and on the parent.
   */
  private boolean validateBookmarkFolderAdd() {
    if (!opBookmarkFolderAdd) {
      return false;
    }

    if (!channel.isDataWriteEnabled()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.ERROR, glp("channel.data-write.status")));
      return false;
    }

    Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
    if (!p.isActive()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
      return false;
    }

    if (Util.isEmpty(folderName)) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.folder.name.error")));
      return false;
    }

    // The uniqueness check is scoped by member, workspace and target parent, so the same name may
    // be used again under another parent.
    if (bookMarkMgr.isBookmarkFolderTitleUsed(loggedMember, folderName, bookmarkWorkspaceId, bookmarkFolderIdTarget)) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.folder.name.error.duplicate", getUserLang())));
      return false;
    }

    if (Util.notEmpty(bookmarkWorkspaceId)) {
      Workspace wks = channel.getWorkspace(bookmarkWorkspaceId);
      if (!loggedMember.isAdmin(wks)) {
        return false;
      } else {
        // With no parent the folder goes at the workspace root, which admin rights already allow.
        if (Util.isEmpty(bookmarkFolderIdTarget)) { // beginning of root folder
          return true;
        }
        BookmarkFolder folderTmp = bookMarkMgr.getBookmarkFolder(bookmarkFolderIdTarget);
        // A workspace folder may only be created under a parent of the same workspace; a personal
        // parent or one from another workspace is refused without a message.
        if (Util.isEmpty(folderTmp.getBookmarkWorkspaceId()) || !folderTmp.getBookmarkWorkspaceId().equals(bookmarkWorkspaceId)) {
          return false;
        }
      }
    } else {

      // A personal folder at the root needs no further check; under a parent, the member must be
      // the author of that parent.
      if (Util.isEmpty(bookmarkFolderIdTarget)) { // beginning of root folder
        return true;
      }
      BookmarkFolder newFolder = bookMarkMgr.getBookmarkFolder(bookmarkFolderIdTarget);
      if (!JcmsUtil.isSameId(newFolder.getAuthor(), loggedMember)) {
        return false;
      }
    }

    return true;
  }

  private boolean validateBookmarkFolderDelete() {
    if (!opBookmarkFolderDelete) {
      return false;
    }

    if (!channel.isDataWriteEnabled()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.ERROR, glp("channel.data-write.status")));
      return false;
    }

    Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
    if (!p.isActive()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
      return false;
    }

    // Deletion only needs rights on the folder itself; an empty dataId passes because
    // canWorkOnFolder treats it as the root.
    return canWorkOnFolder(dataId);
  }

  private boolean validateBookmarkFolderUpdate() {
    if (!opBookmarkFolderUpdate) {
      return false;
    }

    if (!channel.isDataWriteEnabled()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.ERROR, glp("channel.data-write.status")));
      return false;
    }

    Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
    if (!p.isActive()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
      return false;
    }

    if (Util.isEmpty(folderName)) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.title.error", getUserLang())));
      return false;
    }

    if (bookMarkMgr.isBookmarkFolderTitleUsed(loggedMember, folderName, bookmarkWorkspaceId, this.bookmarkFolderIdTarget)) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.folder.name.error.duplicate", getUserLang())));
      return false;
    }

    String folderToCheck = this.bookmarkFolderIdTarget;
    // When the new parent is still to be created, rights are checked on the folder that will
    // contain it instead of on the sentinel value.
    if ("new-folder".equals(this.bookmarkFolderIdTarget)) {
      folderToCheck = newBookmarkFolderIdTarget;
    }

    // Both the renamed folder and its destination must be workable, so a folder cannot be moved
    // into another member's or another workspace's tree.
    return canWorkOnFolder(dataId) && canWorkOnFolder(folderToCheck);
  }

  private boolean validateBookmarkFolderDrop() {
    if (!opBookmarkFolderDrop) {
      return false;
    }

    if (!channel.isDataWriteEnabled()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.ERROR, glp("channel.data-write.status")));
      return false;
    }

    Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
    if (!p.isActive()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
      return false;
    }

    // The target folder and the dragged item are both checked; the item may be a bookmark or the
    // data it points to.
    return canWorkOnFolder(bookmarkFolderIdTarget) && canWorkOnBookmarkItem(dataId);
  }

  private boolean validateBookmarkAdd() {
    if (!opBookmarkAdd) {
      return false;
    }

    if (!channel.isDataWriteEnabled()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.ERROR, glp("channel.data-write.status")));
      return false;
    }

    Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
    if (!p.isActive()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
      return false;
    }

    // The manager decides whether the member has reached the bookmark limit; reaching it stops the
    // add with the limit message.
    if (!BookmarkManager.getInstance().canAddBookmark(loggedMember)) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.msg.adm.max", getUserLang())));
      return false;
    }

    if (Util.notEmpty(this.bookmarkFolderIdTarget) && this.bookmarkFolderIdTarget.equals("new-folder")) { // if
                                                                                                         // new
                                                                                                         // folder
      if (Util.isEmpty(newFolderName)) {
        addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.folder.name.error", getUserLang())));
        return false;
      }
      // The new folder's name is checked against its future parent with a null workspace, before
      // any folder exists.
      if (bookMarkMgr.isBookmarkFolderTitleUsed(loggedMember, newFolderName, null, newBookmarkFolderIdTarget)) {
        addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.folder.name.error.duplicate", getUserLang())));
        return false;
      }
    }

    if (Util.notEmpty(bookmarkWorkspaceId)) {
      Workspace wks = channel.getWorkspace(bookmarkWorkspaceId);
      if (!loggedMember.isAdmin(wks)) {
        return false;
      }
    }

    String folderToCheck = this.bookmarkFolderIdTarget;
    if ("new-folder".equals(this.bookmarkFolderIdTarget)) {
      folderToCheck = newBookmarkFolderIdTarget;
    }

    // For "new-folder" the rights are checked on the future parent, otherwise on the chosen
    // target.
    if (!canWorkOnFolder(folderToCheck)) {
      return false;
    }

    // URL bookmarks skip the duplicate check, and so does an add with no dataId such as a query
    // bookmark.
    if (isOpenTabUrl()) { // Url
      return true;
    }

    if (Util.isEmpty(dataId)) {
      return true;
    }

    Data d = channel.getData(dataId);

    // Bookmarking the same data twice in the same scope is refused; the check is scoped by
    // workspace, so the same data may have one personal bookmark and one per workspace.
    if (BookmarkManager.getInstance().isBookmarked(loggedMember, d, bookmarkWorkspaceId)) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.already-bookmarked", getUserLang())));
      return false;
    }

    return true;
  }

  private boolean validateBookmarkDelete() {
    // Needs a dataId as well as the flag; otherwise processAction moves on to the next operation
    // without a message.
    if (opBookmarkDelete && !Util.isEmpty(dataId) && loggedMember != null) {
      if (!channel.isDataWriteEnabled()) {
        addMsg(new JcmsMessage(JcmsMessage.Level.ERROR, glp("channel.data-write.status")));
        return false;
      }

      Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
      if (!p.isActive()) {
        addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
        return false;
      }
      return canWorkOnBookmarkItem(dataId);
    }

    return false;
  }

  private boolean validateBookmarkUpdate() {
    if (!opBookmarkUpdate) {
      return false;
    }

    if (!channel.isDataWriteEnabled()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.ERROR, glp("channel.data-write.status")));
      return false;
    }

    Plugin p = PluginManager.getPluginManager().getPlugin("BookmarksPlugin");
    if (!p.isActive()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.plugin-disabled.message")));
      return false;
    }

    if (Util.notEmpty(this.bookmarkFolderIdTarget) && this.bookmarkFolderIdTarget.equals("new-folder")) {
      if (Util.isEmpty(newFolderName)) {
        addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.folder.name.error", getUserLang())));
        return false;
      }

      if (bookMarkMgr.isBookmarkFolderTitleUsed(loggedMember, newFolderName, null, newBookmarkFolderIdTarget)) {
        addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("jcmsplugin.bookmarks.folder.name.error.duplicate", getUserLang())));
        return false;
      }
    }

    // bookmarkId must name an existing Bookmark; a data id is not accepted here, unlike delete.
    if (Util.isEmpty(bookmarkId)) {
      return false;
    }
    Bookmark book = (Bookmark) channel.getData(Bookmark.class, bookmarkId);
    if (book == null) {
      return false;
    }
    // The only validation message written as literal text instead of a property key.
    if (!canWorkOnBookmarkItem(bookmarkId)) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, "You cannot edit other's bookmark"));
      return false;
    }

    String folderToCheck = this.bookmarkFolderIdTarget;
    if ("new-folder".equals(this.bookmarkFolderIdTarget)) {
      folderToCheck = newBookmarkFolderIdTarget;
    }

    return canWorkOnFolder(folderToCheck) && canWorkOnBookmarkItem(bookmarkId);
  }

  private boolean validateReorder() {
    // dataId may name either a bookmark or a folder, so either access rule suffices.
    return opReorder && (canWorkOnBookmarkItem(dataId) || this.canWorkOnFolder(dataId));
  }

  private boolean validateBookmarkMoveSelection() {
    if (!opBookmarkMoveSelection) {
      return false;
    }

    // The destination must be workable before any selected item is examined.
    if (!canWorkOnFolder(bookmarkFolderIdTarget)) {
      return false;
    }

    if (Util.isEmpty(itemIds)) {
      return false;
    }

    boolean valid = true;
    // Each selected id must be a bookmark or folder the member may change; the loop stops at the
    // first refusal and the whole move is rejected, so nothing is moved partially.
    for (String itemId : itemIds) {
      valid = canWorkOnBookmarkItem(itemId) || canWorkOnFolder(itemId);
      if (!valid) {
        break;
      }
    }
    return valid;
  }

  private boolean validateBookmarkDeleteSelection() {
    if (!opBookmarkDeleteSelection) {
      return false;
    }

    if (Util.isEmpty(itemIds)) {
      return false;
    }

    boolean valid = true;
    // Same all-or-nothing rule as the move: one item the member cannot change cancels the whole
    // deletion.
    for (String itemId : itemIds) {
      valid = canWorkOnBookmarkItem(itemId) || canWorkOnFolder(itemId);
      if (!valid) {
        break;
      }
    }
    return valid;
  }

  /**
   * Builds the folder from the validated name, parent and workspace and lets the manager store it;
   * a null status counts as failure, and a failed status shows its message to the user.
   */
  private boolean performBookmarkFolderAdd() {
    BookmarkFolder newFolder = new BookmarkFolder();
    newFolder.setName(folderName.trim());
    newFolder.setParentFolderId(bookmarkFolderIdTarget);
    newFolder.setBookmarkWorkspaceId(bookmarkWorkspaceId);
    ControllerStatus status = BookmarkManager.getInstance().createBookmarkFolder(newFolder, loggedMember);

    // If there is a problem.
    if (status == null) {
      // Returns false.
      return false;
    }

    if (status.hasFailed()) { // Failure
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, status.getMessage(userLang)));
      return false;
    }

    return status.isOK();
  }

  private boolean performBookmarkFolderDelete() {
    BookmarkFolder folder = (BookmarkFolder) channel.getData(BookmarkFolder.class, dataId);
    // A folder that no longer exists counts as already deleted, so the request reports success.
    if (folder == null) {
      return true;
    }

    ControllerStatus status = BookmarkManager.getInstance().deleteBookmarkFolder(loggedMember, folder);

    // If there is a problem.
    if (status == null) {
      // Returns false.
      return false;
    }

    if (status.hasFailed()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, status.getMessage(userLang)));
      LOG.debug("bookmark folder delete failed: " + status.getMessage(channel.getLanguage()));
      return false;
    }

    return status.isOK();
  }

  private boolean performBookmarkFolderUpdate() {

    // The new parent folder is created first and its id is read back from the object after
    // createBookmarkFolder, so the update below moves the folder into it.
    if ("new-folder".equals(bookmarkFolderIdTarget) && Util.notEmpty(newFolderName)) {
      BookmarkFolder newFolder = new BookmarkFolder();
      newFolder.setName(newFolderName.trim());
      newFolder.setParentFolderId(newBookmarkFolderIdTarget);
      newFolder.setBookmarkWorkspaceId(bookmarkWorkspaceId);

      BookmarkManager.getInstance().createBookmarkFolder(newFolder, loggedMember);
      bookmarkFolderIdTarget = newFolder.getId();
    }
    // An empty target, such as "", is turned into null before it reaches the manager, so the
    // manager sees null for the root.
    if (Util.isEmpty(bookmarkFolderIdTarget)) {
      bookmarkFolderIdTarget = null;
    }
    ControllerStatus status = BookmarkManager.getInstance().updateBookmarkFolder(loggedMember, folderName, dataId,
        bookmarkFolderIdTarget, bookmarkWorkspaceId);

    if (status.hasFailed()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, status.getMessage(userLang)));
      LOG.debug("bookmark folder update failed: " + status.getMessage(channel.getLanguage()));
      return false;
    }
    return true;
  }

  private boolean performBookmarkFolderDrop() {
    // The item's own workspace id is used, not the posted bookmarkWorkspaceId, so the drop stays
    // within the item's scope.
    BookmarkItem bookmarkItem = (BookmarkItem) channel.getData(dataId);
    ControllerStatus status = BookmarkManager.getInstance().dropIntoBookmarkFolder(loggedMember, dataId, bookmarkFolderIdTarget,
        bookmarkItem.getBookmarkWorkspaceId());

    if (status.hasFailed()) {
      return false;
    }

    return true;
  }

  private boolean performBookmarkAdd() {

    Data d = Channel.getChannel().getData(dataId);

    BookmarkManager book = BookmarkManager.getInstance();

    // As in update, a requested new folder is created before the bookmark and becomes its parent.
    if (Util.notEmpty(bookmarkFolderIdTarget) && bookmarkFolderIdTarget.equals("new-folder")) {
      BookmarkFolder newFolder = new BookmarkFolder();
      newFolder.setBookmarkWorkspaceId(bookmarkWorkspaceId);

      newFolder.setName(newFolderName.trim());
      newFolder.setParentFolderId(newBookmarkFolderIdTarget);

      book.createBookmarkFolder(newFolder, loggedMember);
      bookmarkFolderIdTarget = newFolder.getId();
    }

    Bookmark newBookmark = null;
    // Add from data
    if (!isOpenTabUrl() && d != null) {
      newBookmark = book.buildBookmarkFromData(d, loggedMember, bookmarkFolderIdTarget, bookmarkWorkspaceId);
    }

    if (isOpenTabUrl() && Util.notEmpty(url)) {
      newBookmark = book.buildBookmarkFromUrl(url, title, loggedMember, bookmarkFolderIdTarget, bookmarkWorkspaceId);
    }

    // add form advanced search query
    if (Util.notEmpty(qs)) {
      QueryHandler queryHandler = new QueryHandler(qs);
      newBookmark = book.buildBookmarkFromQuery(queryHandler, title, loggedMember, bookmarkFolderIdTarget, bookmarkWorkspaceId);
    }

    // None of the sources produced a bookmark, for example the URL tab with an empty url, so a
    // generic error is shown.
    if (newBookmark == null) {
      ControllerStatus status2 = new ControllerStatus();
      status2.setProp("jcmsplugin.bookmarks.lbl.bookmark.error");

      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, status2.getMessage(userLang)));
      LOG.debug("bookmark add failed: " + status2.getMessage(channel.getLanguage()));
      return false;
    }

    // Parent and workspace are set again on the built bookmark, so they match the posted values
    // whatever the builder set.
    newBookmark.setParentFolderId(bookmarkFolderIdTarget);
    newBookmark.setBookmarkWorkspaceId(bookmarkWorkspaceId);

    ControllerStatus status = book.createBookmark(loggedMember, newBookmark);

    // If there is a problem.
    if (status == null) {
      // Returns false.
      return false;
    }

    if (status.hasFailed()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, status.getMessage(userLang)));
      LOG.debug("bookmark add failed: " + status.getMessage(channel.getLanguage()));
      return false;
    }

    // Confirmation toast shown for 1500 ms with a link to the full bookmark management page; it is
    // added only after a successful create.
    Map<String, String> args = new HashMap<>();
    args.put("timeOut", "1500");
    args.put("url", "plugins/BookmarksPlugin/jsp/manageBookmarksFullDisplay.jsp");
    addToastr(new JcmsToastr(MessageLevel.INFO, "jcmsplugin.bookmarks.toastr.add", args));

    return status.isOK();
  }

  private boolean performBookmarkDelete() {
    // Resolved the same way as canWorkOnBookmarkItem: bookmarked data first, then a Bookmark id; a
    // missing bookmark counts as already removed.
    Bookmark book = BookmarkManager.getInstance().getBookmarkFromDataId(loggedMember, dataId);
    if (book == null) {
      book = (Bookmark) channel.getData(Bookmark.class, dataId);
    }
    if (book == null) {
      return true;
    }
    ControllerStatus status = BookmarkManager.getInstance().deleteBookmark(loggedMember, book);

    // If there is a problem.
    if (status == null) {
      // Returns false.
      return false;
    }

    Map<String, String> args = new HashMap<>();
    args.put("timeOut", "1500");
    args.put("url", "plugins/BookmarksPlugin/jsp/manageBookmarksFullDisplay.jsp");
    addToastr(new JcmsToastr(MessageLevel.INFO, "jcmsplugin.bookmarks.toastr.remove", args));

    return status.isOK();
  }

  private boolean performBookmarkUpdate() {
    if (Util.notEmpty(bookmarkFolderIdTarget) && bookmarkFolderIdTarget.equals("new-folder") && bookmarkFolderIdTarget.equals("new-folder")) { // if
                                                                                                                                             // new
                                                                                                                                             // folder
      BookmarkFolder newFolder = new BookmarkFolder();

      newFolder.setName(newFolderName.trim());
      newFolder.setParentFolderId(newBookmarkFolderIdTarget);
      newFolder.setBookmarkWorkspaceId(bookmarkWorkspaceId);
      BookmarkManager.getInstance().createBookmarkFolder(newFolder, loggedMember);
      bookmarkFolderIdTarget = newFolder.getId();
    }

    // A posted dataId wins over a posted url: the bookmark is pointed at the data through the JCMS
    // scheme prefix.
    if (Util.notEmpty(dataId)) {
      url = Bookmark.JCMS_SCHEMA + dataId;
    }

    ControllerStatus status = BookmarkManager.getInstance().updateBookmark(loggedMember, url, title, bookmarkId,
        bookmarkFolderIdTarget, bookmarkWorkspaceId);

    if (status.hasFailed()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, status.getMessage(userLang)));
    }

    return status.isOK();
  }

  private boolean performBookmarkReorder() {
    // Reorder is passed the item's own workspace id, read from the stored item.
    BookmarkItem bookmarkItem = (BookmarkItem) channel.getData(dataId);
    ControllerStatus status = BookmarkManager.getInstance().reorderBookmarks(loggedMember, itemIndex, dataId,
        bookmarkItem.getBookmarkWorkspaceId());

    // If there is a problem.
    if (status == null) {
      // Returns false.
      return false;
    }

    return status.isOK();
  }

  private boolean performBookmarkMoveSelection() {
    ControllerStatus status = BookmarkManager.getInstance().moveBookmarkItems(loggedMember, itemIds, bookmarkFolderIdTarget,
        bookmarkWorkspaceId);

    // If there is a problem.
    if (status == null) {
      // Returns false.
      return false;
    }

    return status.isOK();
  }

  private boolean performBookmarkDeleteSelection() {
    ControllerStatus status = BookmarkManager.getInstance().deleteBookmarkItems(loggedMember, itemIds);

    // If there is a problem.
    if (status == null) {
      // Returns false.
      return false;
    }

    return status.isOK();
  }

  /**
   * Maps the posted action to a localized modal title; an action that matches none of the three
   * gives an empty string. bookmarkItemsActionModal must be set before calling.
   */
  public String getActionModalTitle() {
    String label = "";
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.DELETE.toString())) {
      label = JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.bookmarks.items.lbl.delete");
    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.MOVE.toString())) {
      label = JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.bookmarks.items.lbl.shift");
    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.ADD_SEARCH.toString())) {
      label = JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.bookmarks.lbl.add");
    }
    return label;
  }

  /**
   * Same mapping as the title, producing the localized confirm button text.
   */
  public String getActionModalButtonLabel() {
    String label = "";
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.DELETE.toString())) {
      label = JcmsUtil.glp(channel.getCurrentUserLang(), "ui.com.alt.remove");
    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.MOVE.toString())) {
      label = JcmsUtil.glp(channel.getCurrentUserLang(), "ui.com.btn.update");
    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.ADD_SEARCH.toString())) {
      label = JcmsUtil.glp(channel.getCurrentUserLang(), "ui.com.btn.add");
    }
    return label;
  }

  /**
   * Deleting a selection that contains at least one folder shows the folder warning; otherwise a
   * plain confirmation is shown.
   */
  public String getDeleteActionMessage() {
    List<BookmarkFolder> folderList = BookmarkManager.getInstance().getBookmarkFolderList(loggedMember, itemIds);
    if (folderList.size() > 0) {
      return JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.bookmarks.folder.menu.action.delete.warn-msg");
    } else {
      return JcmsUtil.glp(channel.getCurrentUserLang(), "js.msg.js.confirm");
    }

  }

  /**
   * Returns the name of the operation flag the modal form must post, tying the modal to the
   * setters and processAction.
   */
  public String getActionModalOperation() {
    String label = "";
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.DELETE.toString())) {
      label = "opBookmarkDeleteSelection";
    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.MOVE.toString())) {
      label = "opBookmarkMoveSelection";
    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.ADD_SEARCH.toString())) {
      label = "opBookmarkAdd";
    }
    return label;
  }

  /**
   * Like the one-argument version, except that a move with no available destination folder gives
   * an empty operation, so the modal has nothing to submit.
   */
  public String getActionModalOperation(String bookmarkFolderAction, String bookmarkFolderActionWksId) {
    String label = "";
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.DELETE.toString())) {
      label = "opBookmarkDeleteSelection";
    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.MOVE.toString())) {
      if (getBookmarkFolderSelectInfo(bookmarkFolderAction, bookmarkFolderActionWksId).getKey().size() == 0) {
        label = "";
      } else {
        label = "opBookmarkMoveSelection";
      }

    }
    if (bookmarkItemsActionModal.equals(BookmarkConstants.BOOKMARK_ITEM_ACTIONS.ADD_SEARCH.toString())) {
      label = "opBookmarkAdd";
    }
    return label;
  }

  /**
   * The posted value is ignored; the parameter being present is what switches the operation on.
   */
  public void setOpReorder(String textToIgnore) {
    opReorder = true;
  }

  public void setOpBookmarkUpdate(String textToIgnore) {
    opBookmarkUpdate = true;
  }

  /**
   * Any posted value switches deletion on, whatever boolean is passed.
   */
  public void setOpBookmarkDelete(boolean opBookmarkDelete) {
    this.opBookmarkDelete = true;
  }

  public boolean isOpBookmarkAdd() {
    return opBookmarkAdd;
  }

  public void setOpBookmarkAdd(boolean opBookmarkAdd) {
    this.opBookmarkAdd = opBookmarkAdd;
  }

  public void setOpBookmarkFolderAdd(boolean opBookmarkFolderAdd) {
    this.opBookmarkFolderAdd = opBookmarkFolderAdd;
  }

  public void setOpBookmarkFolderDelete(boolean opBookmarkFolderDelete) {
    this.opBookmarkFolderDelete = opBookmarkFolderDelete;
  }

  public void setOpBookmarkFolderUpdate(boolean opBookmarkFolderUpdate) {
    this.opBookmarkFolderUpdate = opBookmarkFolderUpdate;
  }

  public boolean isOpBookmarkFolderDrop() {
    return opBookmarkFolderDrop;
  }

  public void setOpBookmarkFolderDrop(boolean opBookmarkFolderDrop) {
    this.opBookmarkFolderDrop = opBookmarkFolderDrop;
  }

  public void setOpBookmarkMoveSelection(boolean opBookmarkMoveSelection) {
    this.opBookmarkMoveSelection = opBookmarkMoveSelection;
  }

  public void setOpBookmarkDeleteSelection(boolean opBookmarkDeleteSelection) {
    this.opBookmarkDeleteSelection = opBookmarkDeleteSelection;
  }

  public String getDataId() {
    return dataId;
  }

  public void setDataId(String dataId) {
    this.dataId = dataId;
  }

  public String getQs() {
    return qs;
  }

  public void setQs(String qs) {
    this.qs = qs;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Trimmed and HTML-escaped on binding, so stored values and later comparisons use the escaped
   * text.
   */
  public void setUrl(String url) {
    url = url != null ? url.trim() : null;
    url = JcmsUtil.escapeHtml(url);
    this.url = url;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    title = title != null ? title.trim() : null;
    title = JcmsUtil.escapeHtml(title);
    this.title = title;
  }

  public String getBookmarkId() {
    return bookmarkId;
  }

  public void setBookmarkId(String bookmarkId) {
    this.bookmarkId = bookmarkId;
  }

  public String[] getBookmarks() {
    return bookmarks;
  }

  public void setBookmarks(String[] bookmarks) {
    this.bookmarks = bookmarks;
  }

  public String getFolderName() {
    return folderName;
  }

  /**
   * Trimmed and escaped like url, so the duplicate-name checks compare the escaped name.
   */
  public void setFolderName(String name) {
    name = name != null ? name.trim() : null;
    name = JcmsUtil.escapeHtml(name);
    this.folderName = name;
  }

  public String getTabOpen() {
    return tabOpen;
  }

  public void setTabOpen(String tabOpen) {
    this.tabOpen = tabOpen;
  }

  public String getBookmarkFolderId() {
    return bookmarkFolderId;
  }

  public void setBookmarkFolderId(String bookmarkFolderId) {
    this.bookmarkFolderId = bookmarkFolderId;
  }

  public String[] getItemIds() {
    return itemIds;
  }

  public void setItemIds(String[] itemIds) {
    this.itemIds = itemIds;
  }

  public String getBookmarkItemsActionModal() {
    return bookmarkItemsActionModal;
  }

  public void setBookmarkItemsActionModal(String bookmarkItemsActionModal) {
    this.bookmarkItemsActionModal = bookmarkItemsActionModal;
  }

  public String getBookmarkFolderIdTarget() {
    return bookmarkFolderIdTarget;
  }

  public void setBookmarkFolderIdTarget(String bookmarkFolderIdTarget) {
    this.bookmarkFolderIdTarget = bookmarkFolderIdTarget;
  }

  public int getItemIndex() {
    return itemIndex;
  }

  public void setItemIndex(int itemIndex) {
    this.itemIndex = itemIndex;
  }

  /**
   * Whitespace-only search text counts as no search.
   */
  public boolean hasBookmarkSearch() {
    return bookmarkSearchText != null && !bookmarkSearchText.trim().isEmpty();
  }

  public String getBookmarkSearchText() {
    return bookmarkSearchText;
  }

  public void setBookmarkSearchText(String bookmarkSearchText) {
    this.bookmarkSearchText = bookmarkSearchText;
  }

  public String getNewBookmarkFolderIdTarget() {
    return newBookmarkFolderIdTarget;
  }

  public void setNewBookmarkFolderIdTarget(String newBookmarkFolderIdTarget) {
    this.newBookmarkFolderIdTarget = newBookmarkFolderIdTarget;
  }

  public String getNewFolderName() {
    return newFolderName;
  }

  /**
   * Escaped on binding like folderName, before the duplicate check in validateBookmarkAdd and
   * validateBookmarkUpdate uses it.
   */
  public void setNewFolderName(String newFolderName) {
    newFolderName = newFolderName != null ? newFolderName.trim() : null;
    newFolderName = JcmsUtil.escapeHtml(newFolderName);
    this.newFolderName = newFolderName;
  }

  public String getBookmarkWorkspaceId() {
    return bookmarkWorkspaceId;
  }

  public void setBookmarkWorkspaceId(String bookmarkWorkspaceId) {
    this.bookmarkWorkspaceId = bookmarkWorkspaceId;
  }

  /**
   * Carries the selection, the current folder and the modal action to the next form step, so a
   * multi-step modal keeps acting on the same items.
   */
  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.getFormStepHiddenFields());
    sb.append(getHiddenField("itemIds", itemIds));
    sb.append(getHiddenField("bookmarkFolderId", bookmarkFolderId));
    sb.append(getHiddenField("bookmarkItemsActionModal", bookmarkItemsActionModal));
    return sb.toString();
  }

  /**
   * Besides returning the list, an empty result adds an info message to the page, so each call
   * with no results adds one.
   */
  public List<BookmarkItem> getBookmarkListFromQuery(Member loggedMember, String folderId, String bookmarkWorkspaceId) {
    List<BookmarkItem> lstData = bookMarkMgr.getBookmarkListFromQuery(loggedMember, folderId, bookmarkWorkspaceId);
    if (lstData.size() == 0) {
      addMsg(new JcmsMessage(JcmsMessage.Level.INFO, glp("jcmsplugin.bookmarks.folder.no-result", getUserLang())));
    }
    return lstData;
  }

  /**
   * Same empty-result message as the query variant, here for the items of one folder.
   */
  public List<BookmarkItem> getBookmarkItemList(Member loggedMember, String folderId, String bookmarkWorkspaceId) {
    List<BookmarkItem> lstData = bookMarkMgr.getBookmarkItemList(loggedMember, folderId, bookmarkWorkspaceId);
    if (lstData.size() == 0) {
      addMsg(new JcmsMessage(JcmsMessage.Level.INFO, glp("jcmsplugin.bookmarks.folder.no-result", getUserLang())));
    }
    return lstData;
  }

  public BookmarkManager.BookmarkFolderSelectInfo getBookmarkFolderSelectInfo(String bookmarkItemsActionModal, String bookmarkWorkspaceId) {
    BookmarkManager.BookmarkFolderSelectInfo result;
    // The choice uses the handler's own action field: for ADD_SEARCH every folder of the workspace
    // is offered; otherwise the manager also receives the selected itemIds and the passed action.
    if (BookmarkConstants.BOOKMARK_ITEM_ACTIONS.ADD_SEARCH.toString().equals(this.getBookmarkItemsActionModal())) {
      result = BookmarkManager.getInstance().buildBookmarkFolderSelect(loggedMember, bookmarkWorkspaceId);
    } else {
      result = BookmarkManager.getInstance().buildBookmarkFolderSelect(loggedMember, itemIds, bookmarkItemsActionModal, bookmarkWorkspaceId);
    }
    return result;
  }

  public boolean isExternalLinks(String url) {
    return bookMarkMgr.isExternalLinks(url);
  }

  public boolean getExternalLinksInNewWindow(PortletBookmarks pb, boolean defaultValue) {
    return bookMarkMgr.getExternalLinksInNewWindow(pb, defaultValue);
  }

  /**
   * A null bookmark is passed on as an empty title, so the manager always receives a string.
   */
  public String getLinkTitle(Bookmark b, Boolean escape) {
    String title = "";
    if (b != null) {
      title = b.getTitle();
    }
    return bookMarkMgr.getLinkTitle(title, getUserLang(), escape);
  }

  public boolean isOpBookmarkDelete() {
    return opBookmarkDelete;
  }

  /**
   * Defaults to the URL tab; tabOpen "openTabData" selects the data tab, and changeTab overrides
   * both and rewrites tabOpen. For example, tabOpen "openTabData" with changeTab "tabUrl" returns
   * true and leaves tabOpen as "openTabUrl". The call therefore changes state, and
   * validateBookmarkAdd and performBookmarkAdd both depend on it.
   */
  public boolean isOpenTabUrl() {
    boolean isOpenTab = true;

    if (getTabOpen() != null) {
      isOpenTab = !"openTabData".equals(getTabOpen());
    }

    if ("tabUrl".equals(getChangeTab())) {
      isOpenTab = true;
      setTabOpen("openTabUrl");
    }

    if ("tabData".equals(getChangeTab())) {
      isOpenTab = false;
      setTabOpen("openTabData");
    }
    return isOpenTab;

  }

  public String getChangeTab() {
    return changeTab;
  }

  public void setChangeTab(String changeTab) {
    this.changeTab = changeTab;
  }

  public boolean isEdition() {
    return isEditionMode;
  }

  /**
   * Any posted value turns edition mode on; no shown code turns it off again.
   */
  public void setEditionMode(String active) {
    isEditionMode = true;
  }

  public boolean isEditionRemoved() {
    return removeEdition;
  }

  /**
   * Like setEditionMode, the parameter's presence sets the flag.
   */
  public void setRemoveEdition(String active) {
    removeEdition = true;
  }

  /**
   * The tooltip is resolved here in the user's language, while the placeholder is passed as a
   * property key for the field to resolve.
   */
  public TextFieldSettings getSearchFieldSettings() {
    Map<String, String> htmlAttrs = new HashMap<>();
    htmlAttrs.put("title", JcmsUtil.glp(userLang, "jcmsplugin.bookmarks.topbar.search"));
    return new TextFieldSettings().placeholder("jcmsplugin.bookmarks.topbar.search").htmlAttributes(htmlAttrs);
  }

}
