package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FaviconManager;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import generated.PortletBookmarks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Singleton over bookmarks and bookmark folders. Items keep a per-folder index, and new or moved
 * items go after the current maximum. The menu cache is keyed by member id.
 */
public class BookmarkManager implements DBConstants, JPropertiesListener {

  public static final String REVISION = "$Revision$";

  private static final Logger logger = Logger.getLogger(BookmarkManager.class);
  
  private final String PROX_MAX_BOOKMARKS = "jcmsplugin.bookmarks.adm.max";
  
  private final String PROP_CACHE_SIZE = "jcmsplugin.bookmarks.cache-size";
  
  private final String URL_FIELD = "url";
  
  private final String INDEX_FIELD = "index";
  
  private final String NAME_FIELD = "name";
  
  private final String WORKSPACE_FIELD = "bookmarkWorkspaceId";
  
  private final String FOLDER_PARENT_ID_FIELD = "parentFolderId";

  //
  // Variables
  //

  private Map<String, BookmarkItemMenuInfo> cache;

  /**
   * Built at class load. The constructor reads properties and registers a listener on the channel,
   * so the channel must be available by then.
   */
  private static final BookmarkManager SINGLETON = new BookmarkManager();

  private Channel channel;

  private int maxBookmark;

  //
  // Constructor
  //
  private BookmarkManager() {
    channel = Channel.getChannel();
    maxBookmark = 1000;

    init();
  }

  //
  // Init
  //

  public static BookmarkManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();

    channel.addPropertiesListener(this);
  }

  private void initProperties() {
    // Falls back to 1000 when the property is missing or not a number.
    maxBookmark = Util.toInt(channel.getProperty(PROX_MAX_BOOKMARKS), 1000);
    final int cacheSize = channel.getIntegerProperty(PROP_CACHE_SIZE, 1000);
    
    if(cacheSize > 0) {
      // Access-ordered LinkedHashMap (third argument true) plus removeEldestEntry makes a
      // least-recently-used cache bounded by cacheSize. A get reorders entries in this mode, so
      // reads also go through the synchronized wrapper.
      cache = Collections.synchronizedMap(new LinkedHashMap<String, BookmarkItemMenuInfo>(cacheSize, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, BookmarkItemMenuInfo> eldest) {
          // Checked after each insertion. With cacheSize 1000, the 1001st entry evicts the one
          // read or written longest ago.
          return size() > cacheSize;
        }
      });
    }
    else {
      // A size of zero or less turns caching off. Reads then return null and writes and
      // invalidations are ignored.
      cache = null;
    }
  }

  @Override
  public void propertiesChange(JProperties props) {
    // Any property change rebuilds the cache from scratch, so every cached menu is dropped. The
    // bookmark limit is reread as well.
    initProperties();
  }

  //
  // Cache
  //

  public BookmarkItemMenuInfo readFromCache(String key) {

    if (cache == null) {
      return null;
    }

    return cache.get(key);

  }

  private void writeToCache(String key, BookmarkItemMenuInfo value) {

    if (cache == null || value == null) {
      return;
    }

    // Init data collections for list and select tags of JSP
    for (MenuInfo currentMenuInfo : value.getChildren()) {
      initMenuInfoDBDataCollections(currentMenuInfo);
    }

    // Add cache value
    cache.put(key, value);
  }

  // Init data collections for list and select tags of JSP
  private void initMenuInfoDBDataCollections(MenuInfo menuInfo) {

    // Only bookmarks and folders are handled. Folders are walked through their children so nested
    // bookmarks are prepared too.
    if (menuInfo.getNode() instanceof Bookmark) {
      Bookmark bookmarkToInit = (Bookmark) menuInfo.getNode();
      bookmarkToInit.initializeDBDataCollections();
    }
    else if (menuInfo.getNode() instanceof BookmarkFolder) {
        initBookmarkItemDBDatacollections(((BookmarkFolder) menuInfo.getNode()).getBookmarkItemChildrenList());
    }

  }

  // Init data collections for list and select tags of JSP
  private void initBookmarkItemDBDatacollections(List<BookmarkItem> bookmarkList) {

    for (BookmarkItem bookmarkItem : bookmarkList) {

      if (bookmarkItem instanceof Bookmark) {
        bookmarkItem.initializeDBDataCollections();
      }
      else if (bookmarkItem instanceof BookmarkFolder) {
        initBookmarkItemDBDatacollections(((BookmarkFolder) bookmarkItem).getBookmarkItemChildrenList());
      }

    }

  }

  /**
   * Empty keys are ignored. This class always passes a member id.
   */
  public void invalidateCache(String key) {
    if (cache == null || Util.isEmpty(key)) {
      return;
    }

    cache.remove(key);
  }

  //
  // Getter methods
  //

  public int getMaxBookmark() {
    return maxBookmark;
  }

  /**
   * Retrieve all bookmark of the given member into folder
   * 
   * @param member
   * @param folderId
   * @return List<Bookmark>
   **/
  public List<Bookmark> getBookmarkList(Member member, String folderId) {
    if (member == null) {
      return Collections.emptyList();
    }

    Criteria bookmarkByMemberCrit = HibernateUtil.getSession().createCriteria(Bookmark.class);
    bookmarkByMemberCrit.add(Restrictions.eq("authorId", member.getId()));
    bookmarkByMemberCrit.setCacheable(true);
    
    // An empty folder id means the root, which matches rows whose parent is null.
    if (Util.isEmpty(folderId)) {
      bookmarkByMemberCrit.add(Restrictions.isNull(FOLDER_PARENT_ID_FIELD));
    }
    else {
      bookmarkByMemberCrit.add(Restrictions.eq(FOLDER_PARENT_ID_FIELD, folderId));
    }
    
    bookmarkByMemberCrit.addOrder(Order.asc(INDEX_FIELD));

    List<Bookmark> dbResult = bookmarkByMemberCrit.list();
    // Guards against a null list so callers can iterate without checking.
    return dbResult != null ? dbResult : Collections.<Bookmark> emptyList();
  }

  /**
   * 
   * @param member
   * @param index
   * @return bookmark with <code>index</code> if exist
   */
  public Bookmark getBookmark(Member member, int index) {
    if (member == null) {
      return null;
    }

    Criteria bookmarkByMemberCrit = HibernateUtil.getSession().createCriteria(Bookmark.class);
    bookmarkByMemberCrit.setCacheable(true);
    bookmarkByMemberCrit.add(Restrictions.eq("authorId", member.getId()));
    bookmarkByMemberCrit.add(Restrictions.eq(INDEX_FIELD, index));

    List bookmarksList = bookmarkByMemberCrit.list();

    if (Util.isEmpty(bookmarksList)) {
      return null;
    }

    // Indexes restart in each folder, so several rows may match. The first one returned is used,
    // and no order is set.
    return (Bookmark) bookmarksList.get(0);
  }

  /**
   * 
   * @param member
   * @param data
   * @return bookmark for <code>data<code> if exist
   */
  public Bookmark getBookmark(Member member, Data data) {
    if (member == null || data == null) {
      return null;
    }

    // Data bookmarks are looked up by the URL built from the data id, so this must match the
    // format stored at creation.
    String bookmarkUrl = getUrl(data);

    Criteria bookmarkByMemberCrit = HibernateUtil.getSession().createCriteria(Bookmark.class);
    bookmarkByMemberCrit.setCacheable(true);
    bookmarkByMemberCrit.add(Restrictions.eq("authorId", member.getId()));
    bookmarkByMemberCrit.add(Restrictions.eq(URL_FIELD, bookmarkUrl));

    List bookmarksList = bookmarkByMemberCrit.list();

    if (Util.isEmpty(bookmarksList)) {
      return null;
    }

    return (Bookmark) bookmarksList.get(0);
  }

  /**
   * 
   * @param member
   * @param data
   * @return true if <code>data</code> has already bookmarked for <code>member</code>
   */
  public boolean isBookmarked(Member member, Data data) {
    if (member == null || data == null) {
      return false;
    }

    String bookmarkUrl = getUrl(data);
    // Counts matches in any workspace.
    int nbUrl = HibernateUtil.queryCount(Bookmark.class, new String[] {"authorId", URL_FIELD},
        new Object[] {member.getId(), bookmarkUrl});

    return nbUrl > 0;
  }

  /**
   * 
   * @param member
   * @param data
   * @param workspaceId
   * @return true if <code>data</code> has already bookmarked for <code>member</code> for workspace <code>workspaceId</code>
   */
  public boolean isBookmarked(Member member, Data data, String workspaceId) {
    if (member == null || data == null) {
      return false;
    }

    String bookmarkUrl = getUrl(data);
    int nbUrl = HibernateUtil.queryCount(Bookmark.class, new String[] {"authorId", WORKSPACE_FIELD,
        URL_FIELD}, new Object[] {member.getId(), workspaceId, bookmarkUrl});

    return nbUrl > 0;
  }

  /**
   * 
   * @param member
   * @return number of bookmark available for <code>member</code>
   */
  public int getBookmarkCount(Member member) {
    if (member == null) {
      return 0;
    }

    // Folders count toward the total as well as bookmarks, across all workspaces.
    return HibernateUtil.queryCount(BookmarkItem.class, "authorId", member.getId());
  }

  /**
   * 
   * @param member
   * @return number of bookmark available for <code>member</code> and <code>workspaceId</code>
   */
  public int getWorkspaceBookmarkCount(Member member, String workspaceId) {

    if (member == null || workspaceId == null) {
      return 0;
    }

    return HibernateUtil.queryCount(BookmarkItem.class, new String[] {"authorId", WORKSPACE_FIELD},
        new String[] {member.getId(), workspaceId});
  }

  public int getPersonnalBookmarkCount(Member member) {
    if (member == null) {
      return 0;
    }

    return HibernateUtil.queryCount(BookmarkItem.class, new String[] {"authorId", WORKSPACE_FIELD},
        new String[] {member.getId(), null});

  }

  /**
   * 
   * @param handler
   * @param title
   * @param member
   * @return a new Bookmark object upon result of the <code>handler</code>
   */
  public Bookmark buildBookmarkFromQuery(QueryHandler handler, String title, Member member, String folderId,
                                         String pluginId) {

    if (handler == null || member == null) {
      return null;
    }

    if (Util.isEmpty(title)) {
      // A missing title falls back to the query description in the member's language.
      title = handler.getDescription(member.getLanguage());
    }

    String url = getUrl(handler);

    Bookmark bookmark = new Bookmark();
    bookmark.setAnyUrl(url);
    bookmark.setTitle(title);
    bookmark.setAuthor(member);
    bookmark.setParentFolderId(folderId);
    // New index is one past the current maximum of the target folder. Example: existing indexes 1,
    // 2 and 5 give 6.
    bookmark.setIndex(getMaxIndex(member, folderId, pluginId) + 1);
    
    return bookmark;
  }

  /**
   * 
   * @param url
   * @param title
   * @param member
   * @return a new bookmark upon the given parameters
   */
  public Bookmark buildBookmarkFromUrl(String url, String title, Member member, String folderId, String pluginId) {

    if (Util.isEmpty(url) || member == null) {
      return null;
    }

    // Add url prefixe if necessary '<protocol:>//host:port+path'
    String cleanUrl = getCleanUrl(url);

    // Add title if necessary
    if (Util.isEmpty(title)) {
      title = getCleanTitleFromUrl(url);
    }

    Bookmark bookmark = new Bookmark();
    bookmark.setTitle(title);
    bookmark.setAnyUrl(cleanUrl);
    bookmark.setAuthor(member);
    bookmark.setParentFolderId(folderId);
    bookmark.setIndex(getMaxIndex(member, folderId, pluginId) + 1);
    
    return bookmark;
  }

  /**
   * 
   * @param title
   * @return an non empty title
   */
  private String getCleanTitleFromUrl(String title) {
    if (Util.isEmpty(title)) {
      return null;
    }

    // Titles of up to 255 characters are kept. Longer ones become 250 characters plus "[...]",
    // which is 255 in total. Example: a 300-character URL yields a 255-character title.
    if (title.length() <= 255) {
      return title;
    }
    else {
      return title.substring(0, 250) + "[...]";
    }
  }

  /**
   * 
   * @param url
   * @return clean url by adding protocol in needed
   */
  private String getCleanUrl(String url) {
    if (Util.isEmpty(url)) {
      return null;
    }
    String localUrl = url;
    if (!localUrl.contains(":")) {
      localUrl = "http://" + localUrl;
    }

    return localUrl;
  }

  /**
   * 
   * @param data
   * @param member
   * @return a new Bookmark object with <code>data</code> attach with Bookmark#dataId if data is not null otherwise null
   */
  public Bookmark buildBookmarkFromData(Data data, Member member, String folderId, String pluginId) {
    if (data == null || member == null) {
      return null;
    }

    String url = getUrl(data);

    Bookmark bookmark = new Bookmark();
    bookmark.setAnyUrl(url);
    bookmark.setAuthor(member);
    // Unlike the other builders, no title is set here.
    bookmark.setIndex(getMaxIndex(member, folderId, pluginId) + 1);
    bookmark.setParentFolderId(folderId);
    return bookmark;
  }

  //
  // Management methods
  //

  /**
   * 
   * @param member
   * @return true if bookmarks count is less then {@link #getMaxBookmark()}
   */
  public boolean canAddBookmark(Member member) {
    // Strictly less than the limit. With the default 1000, a member who already holds 1000 items,
    // folders included, cannot add more.
    return (getBookmarkCount(member) < maxBookmark ? true : false);
  }

  /**
   * 
   * @param member
   * @param bookmark
   * @return ControllerStatus of checkAndPerformCreate response
   */
  public ControllerStatus createBookmark(Member member, Bookmark bookmark) {
    if (member == null || bookmark == null) {
      return null;
    }

    // The index set by the builder methods is replaced here, with the bookmark's own workspace id
    // as scope. The cache is invalidated before the create, whether or not it succeeds.
    bookmark.setIndex(getMaxIndex(member, bookmark.getParentFolderId(), bookmark.getBookmarkWorkspaceId()) + 1);
    invalidateCache(member.getId());
    return bookmark.checkAndPerformCreate(member);
  }

  /**
   * 
   * @param member
   * @param url
   * @param title
   * @param dataId
   * @param folderId
   * @param pluginId
   * @return ControllerStatus of checkAndPerformUpdate response
   */
  public ControllerStatus updateBookmark(Member member, String url, String title, String dataId, String folderId,
                                         String pluginId) {
    if (member == null) {
      return null;
    }

    Bookmark bookmark = (Bookmark) channel.getData(Bookmark.class, dataId);

    if (bookmark == null) {
      return null;
    }

    // Update data for the given bookmark
    bookmark.setAnyUrl(getCleanUrl(url));
    bookmark.setTitle(title);

    // Update parent folder
    if (Util.isEmpty(folderId)) {
      // An empty folder id is normalized to "" so the equals comparison below never sees null.
      folderId = "";
    }

    // Verify folder bookmark modification
    if ((Util.isEmpty(bookmark.getParentFolderId()) && Util.notEmpty(folderId))
        || (Util.notEmpty(bookmark.getParentFolderId()) && !bookmark.getParentFolderId().equals(folderId))) {
      bookmark.setParentFolderId(folderId);
      List<BookmarkItem> bookmarkForFolderList = getBookmarkItemList(member, folderId, pluginId);

      // Get maximum index of folder bookmarks
      int maxIndex = 0;
      for (BookmarkItem currentItem : bookmarkForFolderList) {
        if (currentItem.getIndex() > maxIndex) {
          maxIndex = currentItem.getIndex();
        }
      }

      // A moved bookmark goes to the end of its new folder. Example: siblings at 1 to 4 give it
      // index 5.
      bookmark.setIndex(maxIndex + 1);
    }

    invalidateCache(member.getId());
    ControllerStatus status = bookmark.checkAndPerformUpdate(member);

    if (status.hasFailed()) {
      // The URL and title were already changed in memory, so on failure the instance is evicted
      // and the session does not keep the rejected values.
      HibernateUtil.evict(bookmark);
    }

    return status;
  }

  /**
   * 
   * @param member
   * @param bookmark
   * @return ControllerStatus of checkAndPerformDelete response
   */
  public ControllerStatus deleteBookmark(Member member, Bookmark bookmark) {
    if (member == null || bookmark == null) {
      return null;
    }

    logger.debug("Deleting bookmark : " + bookmark.getId());

    // The index is read before deletion so the later siblings can be shifted down afterwards.
    // Reindexing runs only if the delete succeeded.
    int index = bookmark.getIndex();
    invalidateCache(member.getId());

    ControllerStatus status = bookmark.checkAndPerformDelete(member);

    if (status.hasFailed()) {
      logger.debug("delete bookmark failed: " + status.getMessage(channel.getLanguage()));
      return status;
    }

    return reindexBookmarks(member, index, bookmark.getParentFolderId());
  }

  /**
   * 
   * @param member
   * @param newIndex
   * @param dataId
   * @param pluginId
   * @return ControllerStatus of checkAndPerformUpdate response
   */
  public ControllerStatus reorderBookmarks(Member member, int newIndex, String dataId, String pluginId) {
    if (member == null || Util.isEmpty(dataId)) {
      return null;
    }

    BookmarkItem bookmark = (BookmarkItem) channel.getData(BookmarkItem.class, dataId);

    if (bookmark == null) {
      return null;
    }

    // Decrement newIndex by one if we move item index forward
    if (bookmark.getIndex() - newIndex < 0) {
      newIndex--;
    }

    bookmark.setIndex(newIndex);
    bookmark.checkAndPerformUpdate(member);

    // We want a consistent list
    List<BookmarkItem> bookmarkForFolderList = getBookmarkItemList(member, bookmark.getParentFolderId(), pluginId);
    // The list is reread after the moved item's update, so it already holds the new index. It is
    // sorted by BookmarkItem's natural ordering before renumbering.
    Collections.sort(bookmarkForFolderList);

    int count = 0;
    for (BookmarkItem currentBookmark : bookmarkForFolderList) {
      // Other items are renumbered from 0, and the value newIndex is skipped so the slot stays
      // free for the moved item. Example: with newIndex 2 and four other items, they get 0, 1, 3
      // and 4.
      if (count == newIndex) {
        count++;
      }
      // The moved item was already saved with newIndex before the list was reread, so it is left
      // out of the renumbering.
      if (currentBookmark.getId().equals(dataId)) {
        continue;
      }
      currentBookmark.setIndex(count);
      currentBookmark.checkAndPerformUpdate(member);

      count++;
    }

    invalidateCache(member.getId());
    return ControllerStatus.OK;
  }

  /**
   * The third argument is passed on as the workspace id. Empty means the member's personal items,
   * and any other value means all items of that workspace.
   */
  public int getMaxIndex(Member member, String folderId, String pluginId) {
    List<BookmarkItem> bookmarkForFolderList = getBookmarkItemList(member, folderId, pluginId);
    // Starting at 0 means an empty folder yields 0, so the first item created in it gets index 1.
    int maxIndex = 0;

    for (BookmarkItem bookmark : bookmarkForFolderList) {
      if (bookmark.getIndex() > maxIndex) {
        maxIndex = bookmark.getIndex();
      }
    }

    return maxIndex;
  }

  /**
   * Re-index each bookmark after this one
   * 
   * @param member
   * @param index
   * @return ControllerStatus of checkAndPerformUpdate response
   */
  public ControllerStatus reindexBookmarks(Member member, int index, String folderId) {
    if (member == null) {
      return null;
    }

    List<Bookmark> bookmarkList = getBookmarkList(member, folderId);

    if (Util.isEmpty(bookmarkList)) {
      return ControllerStatus.OK;
    }

    // Only bookmarks with a higher index move down by one. Example: deleting index 3 from 1..5
    // turns 4 and 5 into 3 and 4. Folders in the same parent keep their index. The first failed
    // update stops the loop, and the items already updated stay saved.
    for (Bookmark b : bookmarkList) {
      if (b.getIndex() > index) {
        b.setIndex(b.getIndex() - 1);
        logger.debug("Réindex bookmark : " + b.getId());
        ControllerStatus status = b.checkAndPerformUpdate(member);
        if (status.hasFailed()) {
          logger.debug("reindex bookmarks failed: " + status.getMessage(channel.getLanguage()));
          return status;
        }
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * <p>
   * Get a list of bookmark associated with the same object for all member
   * </p>
   * 
   * @param data
   * 
   * @return List<Bookmark>
   */
  public List<Bookmark> getAllBookmarks(Data data) {
    if (data == null) {
      return Collections.emptyList();
    }

    Criteria bookmarkCriteria = HibernateUtil.getSession().createCriteria(Bookmark.class);
    bookmarkCriteria.setCacheable(true);
    bookmarkCriteria.add(Restrictions.eq(URL_FIELD, getUrl(data)));

    return bookmarkCriteria.list();
  }

  /**
   * <p>
   * Get a list of bookmark associated with the same object for each member and delete it.
   * </p>
   * 
   * @param data
   */
  public void deleteAllBookmarks(Data data) {
    for (Bookmark b : getAllBookmarks(data)) {
      // Each bookmark is deleted as its own author, so reindexing applies to that author's folder.
      deleteBookmark(b.getAuthor(), b);
    }
  }

  /**
   * <p>
   * Delete all bookmark items associated with member and invalidate the cache.
   * </p>
   * 
   * @param member
   */
  public void deleteAllBookmarks(Member member) {

    // The member must be non-null. Items are deleted without reindexing, since nothing of this
    // member remains.
    List<BookmarkItem> bs = (List<BookmarkItem>) (List) HibernateUtil.query(BookmarkItem.class, "authorId", member.getId());

    for (BookmarkItem b : bs) {
      b.checkAndPerformDelete(member);
    }
    invalidateCache(member.getId());

  }

  /**
   * Return URL of the given data
   * 
   * @param data
   * @return String
   */
  private String getUrl(Data data) {
    // Stored in the url column and used as the lookup key by getBookmark, isBookmarked and
    // getAllBookmarks. Changing the format would stop existing rows from matching.
    return Bookmark.JCMS_SCHEMA + data.getId();
  }

  /**
   * Return URL of the given query handler
   * 
   * @param handler
   * @return String
   */
  private String getUrl(QueryHandler handler) {
    return Bookmark.QUERY_SCHEMA + handler.getQueryString();
  }

  /**
   * Simple URL validation using {@link Util#isValidUrl(String)}
   * 
   * @param url
   * @return true if url is valid
   */
  public boolean validateExternalUrl(String url) {
    
    if(!Util.isValidUrl(url)) {
      logger.debug("[URL] Done. URL is invalid.");
      return false;
    }
    return true;
  }

  /**
   * Get the icon of the given url from the favicon manager.
   * 
   * @param url
   * @return
   */
  public String getIcon(String url) {
    return FaviconManager.getInstance().getIcon(url);
  }
  
  /**
   * Create a bookmark folder
   *
   */
  public ControllerStatus createBookmarkFolder(BookmarkFolder bookmarkFolder, Member member) {
    bookmarkFolder.setAuthor(member);
    invalidateCache(member.getId());

    bookmarkFolder.setIndex(getMaxIndex(member, bookmarkFolder.getParentFolderId(), bookmarkFolder.getBookmarkWorkspaceId()) + 1);
    
    return bookmarkFolder.checkAndPerformCreate(member);
  }
  
  /**
   * Delete a bookmark folder
   *
   */
  public ControllerStatus deleteBookmarkFolder(Member member, BookmarkFolder bookmarkFolder) {
    invalidateCache(member.getId());
    // Returns OK whatever the individual deletes report.
    deleteBookmarkItemFromFolder(bookmarkFolder, member);

    return ControllerStatus.OK;
  }
  
  /**
   *  
   * Drop a bookmark Item into a bookmark folder
   * 
   * 
   * @param member
   * @param bookmarkItemId The bookmark item to drop 
   * @param bookmarkFolderId In which folder to drop it
   * @param currentBookmarkWorkspace The current bookmark workspace 
   * 
   * @return
   */
  public ControllerStatus dropIntoBookmarkFolder(Member member, String bookmarkItemId, String bookmarkFolderId, String currentBookmarkWorkspace) {
    invalidateCache(member.getId());
    
    BookmarkItem bookmarkItem = (BookmarkItem) channel.getData(BookmarkItem.class, bookmarkItemId);
    
    // The workspace argument restricts which siblings count for the maximum index.
    List<BookmarkItem> bookmarkForFolderList = getBookmarkItemList(member, bookmarkFolderId, currentBookmarkWorkspace);
    
    // Get maximum index of folder bookmark
    int maxIndex = 0;
    for (BookmarkItem currentBookmarkItem : bookmarkForFolderList) {
      if (currentBookmarkItem.getIndex() > maxIndex) {
        maxIndex = currentBookmarkItem.getIndex();
      }
    }
    
    bookmarkItem.setParentFolderId(bookmarkFolderId);
    bookmarkItem.setIndex(maxIndex + 1);
    
    return bookmarkItem.checkAndPerformUpdate(member);
  }

  public boolean isBookmarkFolderTitleUsed(Member member, String title, String workspaceId, String parentFolderId) {
    return isBookmarkFolderTitleUsed(member, title, workspaceId, parentFolderId, null);
  }

  /**
   * Check if the title param is already used for this member folder
   * 
   * @param member
   * @param title
   * @return
   */
  public boolean isBookmarkFolderTitleUsed(Member member, String title, String workspaceId, String parentFolderId, String bookmarkId) {
    Criteria bookmarkFolderCriteria = HibernateUtil.getSession().createCriteria(BookmarkFolder.class);
    bookmarkFolderCriteria.setCacheable(true);
    
    // Test if the folder bookmark name is already used
    bookmarkFolderCriteria.add(Restrictions.eq("authorId", member.getId()));
    // Member and title must be non-null. The title is compared trimmed, and the workspace is
    // filtered only when given.
    bookmarkFolderCriteria.add(Restrictions.eq(NAME_FIELD, title.trim()));
    
    if (Util.notEmpty(workspaceId)) {
      bookmarkFolderCriteria.add(Restrictions.eq(WORKSPACE_FIELD, workspaceId));
    }

    if (Util.isEmpty(parentFolderId)) {
      bookmarkFolderCriteria.add(Restrictions.isNull(FOLDER_PARENT_ID_FIELD));
    }
    else {
      bookmarkFolderCriteria.add(Restrictions.eq(FOLDER_PARENT_ID_FIELD, parentFolderId));
    }

    List<BookmarkFolder> potentialBookmarks = bookmarkFolderCriteria.list();
    
    // if we are in an update mode, verify that the current id found is the same as the bookmark
    if (Util.notEmpty(bookmarkId) 
        && potentialBookmarks.size() > 0 
        && ((BookmarkFolder) channel.getData(BookmarkFolder.class, bookmarkId)).getId().equals(potentialBookmarks.get(0).getId())) {
      return false;
    }
    else {
      return potentialBookmarks.size() > 0;
    }
  }
  
  /**
   * Delete all bookmark item in a folder recursively
   * 
   * @param member
   * @param bookmarkFolder
   */
  private void deleteBookmarkItemFromFolder(BookmarkFolder bookmarkFolder, Member member) {
    List<Bookmark> bookmarkFolderChildList = getBookmarkList(member, bookmarkFolder.getId());
    for ( Bookmark bookmark : bookmarkFolderChildList ) {
      bookmark.checkAndPerformDelete(member);
    }
    
    // Subfolders are read before the parent is deleted so the recursion still has their ids.
    // Bookmarks of each level are deleted first.
    List<BookmarkFolder> bookmarkFolderList = getBookmarkFolderList(member, bookmarkFolder.getId());
    bookmarkFolder.checkAndPerformDelete(member);
    for (BookmarkFolder bf : bookmarkFolderList) {
      deleteBookmarkItemFromFolder(bf, member);
    }
  }

  /**
   * 
   * @param member
   * @param name
   * @param folderId
   * @param parentFolderId
   * @param workspaceId
   * @return
   */
  public ControllerStatus updateBookmarkFolder(Member member, String name, String folderId, String parentFolderId, String workspaceId) {
    
    if (member == null) {
      return null;
    }
    
    if (Util.isEmpty(folderId)) {
      return null;
    }
    
    BookmarkFolder bookmarkFolder = (BookmarkFolder) channel.getData(BookmarkFolder.class, folderId);
    if (bookmarkFolder == null) {
      return null;
    }
    
    // Update data for the given bookmark folder
    bookmarkFolder.setName(name.trim());
    
    // Update parent folder
    if (Util.isEmpty(parentFolderId)) {
      parentFolderId = "";
    }
    
    // Verify folder bookmark modification
    if ((Util.isEmpty(bookmarkFolder.getParentFolderId()) && Util.notEmpty(parentFolderId))
        || (Util.notEmpty(bookmarkFolder.getParentFolderId()) && !bookmarkFolder.getParentFolderId().equals(parentFolderId))) {
      bookmarkFolder.setParentFolderId(parentFolderId);
      List<BookmarkItem> bookmarkForFolderList = getBookmarkItemList(member, parentFolderId, workspaceId);
      
      // Get maximum index of folder bookmark
      int maxIndex = 0;
      for (BookmarkItem currentItem : bookmarkForFolderList) {
        if (currentItem.getIndex() > maxIndex) {
          maxIndex = currentItem.getIndex();
        }
      }
      bookmarkFolder.setParentFolderId(parentFolderId);
      bookmarkFolder.setIndex(maxIndex + 1);
    }
    
    invalidateCache(member.getId());
    ControllerStatus status = bookmarkFolder.checkAndPerformUpdate(member);
    
    if (status.hasFailed()) {
      HibernateUtil.evict(bookmarkFolder);
    }
    
    return status;
  }

  /**
   * Display breadcrumb
   * @param currentFolder
   * @param filterParams
   * @return
   */
  public String displayBreadcrumb(BookmarkFolder currentFolder, boolean filterParams) {
    if (currentFolder == null) {
      return null;
    }
    
    String basePath = null;
    if (filterParams) {
      basePath = "plugins/BookmarksPlugin/jsp/manageBookmarksAppListView.jsp?";
    }
    else {
      basePath = "plugins/BookmarksPlugin/jsp/manageBookmarksListView.jsp?";
    }
    
    StringBuilder breadcrumb  = new StringBuilder();
    breadcrumb.append("<ul class=\"breadcrumb\">");
    breadcrumb.append("<li>");
    breadcrumb.append("<a role=\"button\" tabindex=\"0\" data-daldator-action=\"ajax-refresh\">"
        + JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.bookmarks.folder.root") 
        + "</a>");
    breadcrumb.append("</li>");
    
    StringBuilder publicFolderName = new StringBuilder();
    
    if (currentFolder != null) {
      // Folder names are HTML-escaped before they go into the markup.
      publicFolderName.insert(0, "<li class=\"active\" aria-current=\"true\">" + JcmsUtil.escapeHtml(currentFolder.getName()) + "</li>");
      
      // Get all parents breadcrumb
      BookmarkFolder parentBreadcrumb = currentFolder.getParentFolder();
      // Walks up to the top. Each ancestor is inserted at the front, so for A > B > C with C
      // current the list reads root, A, B, C.
      while (parentBreadcrumb != null) {
        StringBuilder parentBreadcrumbDisplay = new StringBuilder();
        parentBreadcrumbDisplay.append("<li>");
        parentBreadcrumbDisplay.append(
            "<a role=\"button\" tabindex=\"0\" data-daldator-action=\"ajax-refresh\" data-daldator-options='"
                + "{ \"params\" : { \"bookmarkFolderId\" : \"" + parentBreadcrumb.getId() +"\""
                + "}}'>");
        parentBreadcrumbDisplay.append(JcmsUtil.escapeHtml(parentBreadcrumb.getName()) + "</a>");
        parentBreadcrumbDisplay.append("</li>");
        
        publicFolderName.insert(0, parentBreadcrumbDisplay.toString());
        
        parentBreadcrumb = parentBreadcrumb.getParentFolder();
      }

    }
    
    breadcrumb.append(publicFolderName);
    breadcrumb.append("</ul>");
    
    return breadcrumb.toString();
  }
  
  /**
   * Get a bookmark folder from a folder id
   * 
   * @param folderId
   * @return
   */
  public BookmarkFolder getBookmarkFolder(String folderId) {
    if (Util.isEmpty(folderId)) {
      return null;
    }
    return (BookmarkFolder)channel.getData(BookmarkFolder.class, folderId);
  }
  
  /**
   * Get all bookmark folder
   * @param member
   * @return
   */
  public List<BookmarkFolder> getAllBookmarkFolder(Member member) {
    return getAllBookmarkFolder(member, "");
  }
  
  /**
   * 
   * @param member
   * @param workspaceId
   * @return
   */
  public List<BookmarkFolder> getAllBookmarkFolder(Member member, String workspaceId) {
    if (member == null) {
      return null;
    }
    
    Criteria bookmarkFolderCriteria = HibernateUtil.getSession().createCriteria(BookmarkFolder.class);
    bookmarkFolderCriteria.setCacheable(true);
    
    // With a workspace, every member's folders in it are returned. Without one, only this member's
    // personal folders, those with no workspace, are returned.
    if (Util.notEmpty(workspaceId)) {
      bookmarkFolderCriteria.add(Restrictions.eq(WORKSPACE_FIELD, workspaceId));
    }
    else {
      bookmarkFolderCriteria.add(Restrictions.eq("authorId", member.getId()));
      bookmarkFolderCriteria.add(Restrictions.isNull(WORKSPACE_FIELD));
    }

    List<BookmarkFolder> dbResult = bookmarkFolderCriteria.list();

    return dbResult != null ? dbResult : Collections.<BookmarkFolder>emptyList();
  }
  
  /**
   * Get all child of a bookmark folder recursively
   * 
   * @param member
   * @param parentFolderId
   * @return
   */
  public List<BookmarkFolder> getBookmarkFolderChildList(Member member, String parentFolderId) {
    List<BookmarkFolder> entireBookmarkFolderChild = new ArrayList<BookmarkFolder>();
    entireBookmarkFolderChild.addAll(getBookmarkFolderList(member, parentFolderId));
    // Result is the direct children followed by the full subtree of each child, gathered
    // recursively.
    List<BookmarkFolder> entireBookmarkFolderChildCurrentList  = new ArrayList<BookmarkFolder>(entireBookmarkFolderChild);

    // Iterate throw all levels of folder
    for(BookmarkFolder bookmarkFolder : entireBookmarkFolderChild) {
      entireBookmarkFolderChildCurrentList.addAll(getBookmarkFolderChildList(member, bookmarkFolder.getId()));
    }

    return entireBookmarkFolderChildCurrentList != null ? entireBookmarkFolderChildCurrentList : Collections.<BookmarkFolder> emptyList();
  }

  /**
   * Get all bookmark folder list
   * @param member
   * @return
   */
  public List<BookmarkFolder> getBookmarkFolderList(Member member, String folderId) {
    if (member == null) {
      return Collections.emptyList();
    }

    Criteria bookmarkFolderCriteria = HibernateUtil.getSession().createCriteria(BookmarkFolder.class);
    bookmarkFolderCriteria.setCacheable(true);
    bookmarkFolderCriteria.add(Restrictions.eq("authorId", member.getId()));
    
    if (Util.isEmpty(folderId)) {
      bookmarkFolderCriteria.add(Restrictions.isNull(FOLDER_PARENT_ID_FIELD));
    }
    else {
      bookmarkFolderCriteria.add(Restrictions.eq(FOLDER_PARENT_ID_FIELD, folderId));
    }
    
    bookmarkFolderCriteria.addOrder(Order.asc(INDEX_FIELD));

    List<BookmarkFolder> dbResult = bookmarkFolderCriteria.list();
    return dbResult != null ? dbResult : Collections.<BookmarkFolder> emptyList();
  }
  
  /**
   * Build a list representing all bookmark folders
   * @param member
   * @return
   */
  public BookmarkFolderSelectInfo buildBookmarkFolderSelect(Member member) {
    return buildBookmarkFolderSelect(member, "");
  }
  
  /**
   * Build a list representing all bookmark folders for the given workspace
   * @param member
   * @param workspaceId
   * @return
   */
  public BookmarkFolderSelectInfo buildBookmarkFolderSelect(Member member, String workspaceId) {
    return buildBookmarkFolderSelect(member, (BookmarkItem) null, (String) null, workspaceId);
  }
  
  /**
   * Build a list representing all non child bookmark folders
   * @param member
   * @param parentFolderId
   * @return
   */
  public BookmarkFolderSelectInfo buildBookmarkFolderSelect(final Member member, String parentFolderId, final String workspaceId) {
    final String currentFolderId = parentFolderId;
    
    BookmarkFilter bookmarkFilter = new BookmarkFilter() {
 
      @Override
      public boolean isCurrentFolder(BookmarkItem bookmarkItem) {
        if (bookmarkItem.getId().equals(currentFolderId)) {
          return true;
        }
        return false;
      }
      
      @Override
      public boolean accept(BookmarkItem bookmarkItem) {
        // Rejects every descendant of the current folder, so an item cannot be placed inside its
        // own subtree. The descendant list is recomputed on each call.
        List<BookmarkFolder> bookmarkChildFolder = getBookmarkFolderChildList(member, currentFolderId);
        
        for (BookmarkFolder bookmarkFolder : bookmarkChildFolder) {
          if (bookmarkFolder.getId().equals(bookmarkItem.getId())) {
            return false;
          }
        }
        
        return true;
      }
    };
    
    return buildBookmarkFolderSelect(member, bookmarkFilter, workspaceId);
  }

  /**
   * 
   * @param member
   * @param currentBookmarkItem
   * @param currentFolderId
   * @param workspaceId
   * @return
   */
  public BookmarkFolderSelectInfo buildBookmarkFolderSelect(Member member, final BookmarkItem currentBookmarkItem, final String currentFolderId, String workspaceId) {
    // Construct filter only if currentBookmarkItem is a folder
    BookmarkFilter bookmarkFilter = null;
    // A filter is built only for folders or when no item is given. For a plain bookmark the filter
    // stays null, so every folder is listed and the root entry is left out.
    if (currentBookmarkItem instanceof BookmarkFolder || currentBookmarkItem == null) {
      bookmarkFilter = new BookmarkFilter() {
  
        @Override
        public boolean isCurrentFolder(BookmarkItem bookmarkItem) {
          if (bookmarkItem.getId().equals(currentFolderId)) {
            return true;
          }
          return false;
        }
        
        @Override
        public boolean accept(BookmarkItem bookmarkItem) {
          if (currentBookmarkItem == null) {
            return true;
          }
  
          // Only the folder itself is rejected here, but buildSelect then skips its subtree too,
          // so it cannot be moved into its own descendants.
          return !currentBookmarkItem.getId().equals(bookmarkItem.getId());
        }
      };

    }
    
    return buildBookmarkFolderSelect(member, bookmarkFilter, workspaceId);
  }

  /**
   *  Build a list representing all non child bookmark folders
   * 
   * @param member
   * @param bookmarkItemRefusedIdList
   * @param parentFolderId
   * @return
   */
  public BookmarkFolderSelectInfo buildBookmarkFolderSelect(Member member, final String[] bookmarkItemRefusedIdList, String parentFolderId) {
    return buildBookmarkFolderSelect(member, bookmarkItemRefusedIdList, parentFolderId, "");
  }

  /**
   * 
   * @param member
   * @param bookmarkItemRefusedIdList
   * @param currentFolderId
   * @param workspaceId
   * @return
   */
  public BookmarkFolderSelectInfo buildBookmarkFolderSelect(Member member, final String[] bookmarkItemRefusedIdList, final String currentFolderId, String workspaceId) {
    BookmarkFilter bookmarkFilter = new BookmarkFilter() {
      
      @Override
      public boolean isCurrentFolder(BookmarkItem bookmarkItem) {
        if (bookmarkItem.getId().equals(currentFolderId)) {
          return true;
        }
        return false;
      }
      
      @Override
      public boolean accept(BookmarkItem bookmarkItem) {
        return !ArrayUtils.contains(bookmarkItemRefusedIdList, bookmarkItem.getId());
      }
    };
    
    return buildBookmarkFolderSelect(member, bookmarkFilter, workspaceId);
  }
  
  /**
   * 
   * @param member
   * @param bookmarkFilter
   * @param workspaceId
   * @return
   */
  public BookmarkFolderSelectInfo buildBookmarkFolderSelect(Member member, BookmarkFilter bookmarkFilter,
      String workspaceId) {
    // Get all folders for the given user
    List<BookmarkFolder> allBookmarkFolderList = getAllBookmarkFolder(member, workspaceId);

    // Full list containing only root folders
    List<BookmarkFolder> rootBookmarkFolders = new ArrayList<BookmarkFolder>();

    // Map representing all folder and child folders id
    // First item is the id of the folder and the second item are all its children
    Map<String, List<BookmarkFolder>> allBookmarkFolders = new HashMap<String, List<BookmarkFolder>>();

    for (BookmarkFolder bookmarkFolder : allBookmarkFolderList) {
      BookmarkFolder parentFolder = bookmarkFolder.getParentFolder();
      if (parentFolder == null) {
        rootBookmarkFolders.add(bookmarkFolder);
      }
      else {
        List<BookmarkFolder> bookmarkFolders = allBookmarkFolders.get(parentFolder.getId());
        if (bookmarkFolders == null) {
          bookmarkFolders = new ArrayList<BookmarkFolder>();
          allBookmarkFolders.put(parentFolder.getId(), bookmarkFolders);
        }
        bookmarkFolders.add(bookmarkFolder);
      }
    }

    // Data holding the key (folder display) and the value (folder id)
    List<String> key = new ArrayList<String>();
    List<String> value = new ArrayList<String>();
    BookmarkFolder rootFolder = new BookmarkFolder();
    rootFolder.setId("");
    
    // Add root folder only if a filter is given and the root folder is not the current one
    if(bookmarkFilter != null && !bookmarkFilter.isCurrentFolder(rootFolder)) {      
      key.add(JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.bookmarks.folder.lbl.root"));
      value.add("");
    }

    // Create data holding folder from root folders
    BookmarkFolderSelectInfo bookmarkFolderData = new BookmarkFolderSelectInfo(key, value);

    // Recursive function building select option
    buildSelect(rootBookmarkFolders, allBookmarkFolders, bookmarkFilter, key, value, "");

    return bookmarkFolderData;
  }
  
  /**
   *  Move entire <code>bookmarkItemIdList</code> to a folder refer by <code>parentFolderId</code>
   * @param member
   * @param bookmarkItemIdList
   * @param parentFolderId
   * @return
   */
  public ControllerStatus moveBookmarkItems(Member member, String[] bookmarkItemIdList, String parentFolderId, String workspaceId) {
    // Get all bookmark item
    List<BookmarkFolder> bookmarkFolderList = channel.getDataList(bookmarkItemIdList, true, BookmarkFolder.class);
    List<Bookmark> bookmarkList = channel.getDataList(bookmarkItemIdList, true, Bookmark.class);

    // Get maximum index of folder bookmark
    List<BookmarkItem> bookmarkItemList = getBookmarkItemList(member, parentFolderId, workspaceId);
    int maxIndex = 0;
    for (BookmarkItem currentBookmarkItem : bookmarkItemList) {
      if (currentBookmarkItem.getIndex() > maxIndex) {
        maxIndex = currentBookmarkItem.getIndex();
      }
    }
    
    // Bookmarks are numbered first and folders after them. Example: current maximum 4 with two
    // bookmarks and one folder gives 5, 6 and 7.
    for (Bookmark bookmark : bookmarkList ) {
      maxIndex++;
      bookmark.setParentFolderId(parentFolderId);
      bookmark.setIndex(maxIndex);
      bookmark.checkAndPerformUpdate(member);
    }
    
    for (BookmarkFolder bookmarkFolder : bookmarkFolderList ) {
      maxIndex++;
      bookmarkFolder.setParentFolderId(parentFolderId);
      bookmarkFolder.setIndex(maxIndex);
      bookmarkFolder.checkAndPerformUpdate(member);
    }
    
    invalidateCache(member.getId());
    
    return ControllerStatus.OK;
  }

  /**
   * Delete <code>bookmarkItemIdList</code> for a member
   * @param member
   * @param bookmarkItemIdList
   * @return
   */
  public ControllerStatus deleteBookmarkItems(Member member, String[] bookmarkItemIdList) {
    // Folders go through deleteBookmarkFolder, so their whole subtree is removed as well.
    List<BookmarkFolder> bookmarkFolderList = getBookmarkFolderList(member, bookmarkItemIdList);
    List<Bookmark> bookmarkList = channel.getDataList(bookmarkItemIdList, true, Bookmark.class);
    
    for (Bookmark b : bookmarkList) {
      b.checkAndPerformDelete(member);
    }
    
    for (BookmarkFolder b : bookmarkFolderList) {
      deleteBookmarkFolder(member, b);
    }

    invalidateCache(member.getId());
    
    return ControllerStatus.OK;
  }
  
  /**
   * Get all bookmark for a member and parent folder
   * @param member
   * @param folderId
   * @return
   */
  public List<BookmarkItem> getBookmarkItemList(Member member, String folderId) {
    return getBookmarkItemList(member, folderId, "");
  }
  
  /**
   * 
   * @param member
   * @param folderId
   * @param workspaceId
   * @return
   */
  public List<BookmarkItem> getBookmarkItemList(Member member, String folderId, String workspaceId) {
    Criteria bookmarkForFolderCriteria = HibernateUtil.getSession().createCriteria(BookmarkItem.class);
    bookmarkForFolderCriteria.setCacheable(true);

    if (Util.isEmpty(folderId)) {
      bookmarkForFolderCriteria.add(Restrictions.isNull(FOLDER_PARENT_ID_FIELD));
    }
    else {
      bookmarkForFolderCriteria.add(Restrictions.eq(FOLDER_PARENT_ID_FIELD, folderId));
    }
    
    // Same scope rule as getAllBookmarkFolder: personal items of the member, or all items of the
    // given workspace.
    if (Util.isEmpty(workspaceId)) {
      bookmarkForFolderCriteria.add(Restrictions.eq("authorId", member.getId()));
      bookmarkForFolderCriteria.add(Restrictions.isNull(WORKSPACE_FIELD));
    }
    else {
      bookmarkForFolderCriteria.add(Restrictions.eq(WORKSPACE_FIELD, workspaceId));
    }
    
    List<BookmarkItem> bookmarkForFolder = bookmarkForFolderCriteria.list();
    // Sorted by the natural ordering of BookmarkItem before it is returned.
    Collections.sort(bookmarkForFolder);
    
    return bookmarkForFolder;
  }

  /**
   * Try to find a bookmark that match the <code>dataId</code>
   * @param member
   * @param dataId
   * @return
   */
  public Bookmark getBookmarkFromDataId(Member member, String dataId) {
    Collection<MenuInfo> bookmarkItemInfoList = getBookmarkItemInfoRoot(member).getChildren(); 
    
    List<BookmarkItem> bookmarkList = new ArrayList<BookmarkItem>();
    
    populateBookmarkItemList(bookmarkItemInfoList, bookmarkList);
    
    Bookmark bookmark = findBookmarkFromDataId(dataId, bookmarkList);
    
    return bookmark;
  }
  
  /**
   * Recursive methode that populate the <code>bookmarkList</code> from the <code>bookmarkItemInfoCollection</code>
   * @param bookmarkItemInfoCollection
   * @param bookmarkList
   * @return
   */
  private List<BookmarkItem> populateBookmarkItemList(Collection<MenuInfo> bookmarkItemInfoCollection, List<BookmarkItem> bookmarkList) {
    if(bookmarkItemInfoCollection == null) {
      return null;
    }
    
    for(MenuInfo menuInfo : bookmarkItemInfoCollection) {
      // Every node is collected, folders included, and folders are expanded recursively.
      bookmarkList.add((BookmarkItem)menuInfo.getNode());
      if(menuInfo.isTreeNode()) {
        populateBookmarkItemList(menuInfo.getChildren(), bookmarkList);
      }
    }
    
    return null;
  }
  
  /**
   * Recursive methode that find a bookmark from a data
   * @param dataId
   * @param bookmarkList
   * @return
   */
  public Bookmark findBookmarkFromDataId(String dataId, List<BookmarkItem> bookmarkList) {
    for(BookmarkItem bookmarkItem : bookmarkList) {
      if(bookmarkItem.isTreeNode()) {
        findBookmarkFromDataId(dataId, ((BookmarkFolder)bookmarkItem).getBookmarkItemChildrenList());
      }
      else {
        Bookmark bookmark = (Bookmark)bookmarkItem;
        // Only bookmarks that point to data are compared against dataId.
        if(bookmark.isData() && bookmark.getData().getId().equals(dataId)) {
          return bookmark;
        }
      }
    }
    
    return null;
  }

  /**
   * Get bookmark and bookmark folder from a string query
   * @param member
   * @param query
   * @return
   */
  public List<BookmarkItem> getBookmarkListFromQuery(Member member, String query) {
    return getBookmarkListFromQueryResult(member, query, "");
  }
  
  /**
   * 
   * @param member
   * @param query
   * @param workspaceId
   * @return
   */
  public List<BookmarkItem> getBookmarkListFromQuery(Member member, String query, String workspaceId) {
    return getBookmarkListFromQueryResult(member, query, workspaceId);
  }
  
  /**
   * 
   * @param member
   * @param query
   * @param workspaceId
   * @return
   */
  private List<BookmarkItem> getBookmarkListFromQueryResult(Member member, String query, String workspaceId) {
    BookmarkItemMenuInfo bookmarkItemInfoList = getBookmarkItemInfoRoot(member, workspaceId);
    List<BookmarkItem> bookmarkFolderList = new ArrayList<BookmarkItem>();
    
    List<BookmarkItem> bookmarkItemList = new ArrayList<BookmarkItem>();
    // Only top-level items are seeded here. The search itself descends into folders, while an
    // empty query returns just the top level.
    for (MenuInfo itemInfo : bookmarkItemInfoList.getChildren()) {
      bookmarkItemList.add((BookmarkItem) itemInfo.getNode());
    }
    
    if(Util.isEmpty(query)) {
      return bookmarkItemList;
    }
    
    query = query.trim();
    
    findBookmarkItemFromQuery(query, bookmarkItemList, bookmarkFolderList);

    return bookmarkFolderList;
  }

  public BookmarkItemMenuInfo getBookmarkItemInfoRootFromQuery(Member member, String query) {
    List<BookmarkItem> searchResult = getBookmarkListFromQuery(member, query);
    
    List<BookmarkItemMenuInfo> menuInfoRoot = new ArrayList<BookmarkItemMenuInfo>();
    for (BookmarkItem bookmarkItem : searchResult) {
      menuInfoRoot.add(new BookmarkItemMenuInfo(bookmarkItem, member));
    }
    
    return new BookmarkItemRootMenuInfo(null, member, (List)menuInfoRoot);
  }
  
  
  /**
   * Recursive method to match each bookmarks with the <code>query</code> parameters
   * @param query
   * @param bookmarkList
   * @param bookmarkFolderList
   */
  public void findBookmarkItemFromQuery(String query, List<BookmarkItem> bookmarkList, List<BookmarkItem> bookmarkFolderList) {
    for(BookmarkItem bookmarkItem : bookmarkList) {
      if (bookmarkItem.isTreeNode()) {
        findBookmarkItemFromQuery(query, ((BookmarkFolder)bookmarkItem).getBookmarkItemChildrenList(), bookmarkFolderList);
      }
      else {
        Bookmark bookmark = (Bookmark) bookmarkItem;
        // Matching is a case- and accent-insensitive substring test. Data bookmarks to
        // publications match on the publication title first, and the continue keeps them from
        // being added twice. Folders are searched through but never added themselves.
        if(bookmark.isData() && bookmark.getData() instanceof Publication) {
          if(Util.unaccentuate(((Publication)bookmark.getData()).getTitle().toLowerCase()).contains(Util.unaccentuate(query.toLowerCase()))) {
            bookmarkFolderList.add(bookmarkItem);
            continue;
          }
        }
        if (Util.notEmpty(bookmarkItem.getName())) {
          if(Util.unaccentuate(bookmarkItem.getName().toLowerCase()).contains(Util.unaccentuate(query.toLowerCase()))) {
            bookmarkFolderList.add(bookmarkItem);
          }
        }
      }
    }
  }

  public List<BookmarkFolder> getBookmarkFolderList(Member member, String[] bookmarkItemIdList) {
    List<BookmarkFolder> bookmarkFolderList = channel.getDataList(bookmarkItemIdList, true, BookmarkFolder.class);
    return bookmarkFolderList;
  }

  /**
   * Get all bookmark item info root for a member
   * @param member
   * @return
   */
  public BookmarkItemMenuInfo getBookmarkItemInfoRoot(Member member) {
    return getBookmarkItemInfoRoot(member, "");
  }
  
  /**
   * 
   * @param member
   * @param workspaceId
   * @return
   */
  public BookmarkItemMenuInfo getBookmarkItemInfoRoot(Member member, String workspaceId) {
    // Without a member an empty menu with no node is returned.
    if (Util.isEmpty(member)) {
      return new BookmarkItemMenuInfo(null, member);
    }

    // The member's personal tree is kept in the cache under the member's id
    BookmarkItemMenuInfo cachedMenu = Util.isEmpty(workspaceId) ? readFromCache(member.getId()) : null;
    if (cachedMenu != null) {
      return cachedMenu;
    }

    List<BookmarkItem> allBookmarkItemList = getAllBookmarkItemList(member, workspaceId);
    
    Map<String, List<BookmarkItem>> keyToBookmarkItemAttachedList = new HashMap<String, List<BookmarkItem>>();
    keyToBookmarkItemAttachedList.put("root", new ArrayList<BookmarkItem>());

    // Init child list for folder
    for (BookmarkItem bookmarkItem : allBookmarkItemList) {
      if (bookmarkItem instanceof BookmarkFolder) {
        List<BookmarkItem> bookmarkItemChildList = new ArrayList<BookmarkItem>();
        ((BookmarkFolder) bookmarkItem).setBookmarkItemChildrenList(bookmarkItemChildList);
        keyToBookmarkItemAttachedList.put(bookmarkItem.getId(), bookmarkItemChildList);
      }
    }
    
    for (BookmarkItem bookmarkItem : allBookmarkItemList) {
      // Items with a null parent are collected under the "root" key.
      keyToBookmarkItemAttachedList.get(bookmarkItem.getParentFolderId() == null ? "root" : bookmarkItem.getParentFolderId()).add(bookmarkItem);
    }

    // Order view from index
    for (BookmarkItem bookmarkItem : allBookmarkItemList) {
      // Children of every folder are sorted by natural ordering, so the menu tree shows them in
      // index order.
      if (bookmarkItem instanceof BookmarkFolder) {
        Collections.sort(((BookmarkFolder) bookmarkItem).getBookmarkItemChildrenList());
      }
    }

    // Prepare menu info data
    List<BookmarkItemMenuInfo> menuInfoRoot = new ArrayList<BookmarkItemMenuInfo>();
    
    List<BookmarkItem> rootBookmarkItems = keyToBookmarkItemAttachedList.get("root");
    Collections.sort(rootBookmarkItems);
    for (BookmarkItem bookmarkItem : rootBookmarkItems) {
      menuInfoRoot.add(new BookmarkItemMenuInfo(bookmarkItem, member));
    }
    
    // Creating the root menu info and return data
    BookmarkItemMenuInfo rootMenu = new BookmarkItemRootMenuInfo(null, member, (List)menuInfoRoot);
    if (Util.isEmpty(workspaceId)) {
      writeToCache(member.getId(), rootMenu);
    }
    
    return rootMenu;
  }
  
  /**
   * Get all bookmark item list for a member across folder
   * @param member
   * @return
   */
  public List<BookmarkItem> getAllBookmarkItemList(Member member) {
    return getAllBookmarkItemList(member, "");
  }
  
  /**
   * 
   * @param member
   * @param workspaceId
   * @return
   */
  public List<BookmarkItem> getAllBookmarkItemList(Member member, String workspaceId) {
    Criteria bookmarkForFolderCriteria = HibernateUtil.getSession().createCriteria(BookmarkItem.class);
    bookmarkForFolderCriteria.setCacheable(true);
    
    // Same scope rule: personal items of the member when workspaceId is empty, otherwise every
    // item of the workspace.
    if (Util.isEmpty(workspaceId)) {
      bookmarkForFolderCriteria.add(Restrictions.isNull(WORKSPACE_FIELD));
      bookmarkForFolderCriteria.add(Restrictions.eq("authorId", member.getId()));
    }
    else {
      bookmarkForFolderCriteria.add(Restrictions.eq(WORKSPACE_FIELD, workspaceId));
    }
    
    return bookmarkForFolderCriteria.list();
  }
  
  /**
   * Get all personal bookmarks (without folders) for a member
   * @param member
   * @return
   */
  public List<Bookmark> getAllBookmarks(Member member) {
    Criteria bookmarkForFolderCriteria = HibernateUtil.getSession().createCriteria(Bookmark.class);
    bookmarkForFolderCriteria.setCacheable(true);
    bookmarkForFolderCriteria.add(Restrictions.eq("authorId", member.getId()));
    bookmarkForFolderCriteria.add(Restrictions.isNull(WORKSPACE_FIELD));
    return bookmarkForFolderCriteria.list();
  }
  
  /**
   * Get all bookmark count across all folders for a member
   * @param member
   * @return
   */
  public int getAllBookmarksCount(Member member) {
    Criteria bookmarksCriteria = HibernateUtil.getSession().createCriteria(Bookmark.class);
    bookmarksCriteria.setCacheable(true);
    bookmarksCriteria.add(Restrictions.eq("authorId", member.getId()));
    bookmarksCriteria.add(Restrictions.isNull(WORKSPACE_FIELD));
    // Counts bookmarks only, without folders, and only personal ones.
    return HibernateUtil.queryCount(bookmarksCriteria);
  }
  
  /**
   * Get total bookmark authors
   * @return
   */
  public int getTotalAuthors() {
    Session s = HibernateUtil.getSession();
    // Counts distinct authors over all bookmarks, workspace ones included, while
    // getAllBookmarksCount counts personal bookmarks only.
    Query query = s.createQuery("select count(distinct bookmark.authorId) from Bookmark bookmark");
    Long numberAuthor = (Long) Util.getFirst(query.list());
    return numberAuthor.intValue();
  }

  /**
   * Filter for bookmark folder
   *
   */
  public interface BookmarkFilter {
    public boolean accept(BookmarkItem bookmarkItem);
    
    public boolean isCurrentFolder(BookmarkItem bookmarkItem);
  }
  
  /**
   * Recursive function building the bookmark folder select
   * 
   * @param bookmarkFolderChildList
   * @param mapOfBookmarkFolderIdAttachedToChild
   * @param bookmarkFilter
   * @param key
   * @param value
   * @param displayedName
   */
  private void buildSelect(List<BookmarkFolder> bookmarkFolderChildList, 
                           Map<String, List<BookmarkFolder>> mapOfBookmarkFolderIdAttachedToChild, 
                           BookmarkFilter bookmarkFilter, 
                           List<String> key, 
                           List<String> value, 
                           String displayedName) {
    
    if (bookmarkFolderChildList == null) {
      return;
    }
   
    // Order the bookmark folder parents
    Collections.sort(bookmarkFolderChildList);
    // This holds the path prefix for the current level, while displayedName is reset for each
    // child. Example: root folder A shows " A", and its child B shows "A >  B".
    String displayedNameTemp = displayedName;
    
    for(BookmarkFolder bookmarkFolder : bookmarkFolderChildList) {
      // The current folder is not offered as a target, but its subfolders still are, with its name
      // in their path.
      if (bookmarkFilter != null && bookmarkFilter.isCurrentFolder(bookmarkFolder)) {
        displayedName = displayedNameTemp + bookmarkFolder.getName() + " > ";
        buildSelect(mapOfBookmarkFolderIdAttachedToChild.get(bookmarkFolder.getId()), 
            mapOfBookmarkFolderIdAttachedToChild, 
            bookmarkFilter, 
            key, 
            value, 
            displayedName);
        continue;
      }
      
      // A rejected folder is skipped together with its whole subtree, because no recursion happens
      // below it.
      if(bookmarkFilter != null && !bookmarkFilter.accept(bookmarkFolder)) {
        continue;
      }
      
      key.add(displayedNameTemp + " " + bookmarkFolder.getName());
      value.add(bookmarkFolder.getId());
      displayedName = displayedNameTemp + bookmarkFolder.getName() + " > ";
      buildSelect(mapOfBookmarkFolderIdAttachedToChild.get(bookmarkFolder.getId()), 
                  mapOfBookmarkFolderIdAttachedToChild, 
                  bookmarkFilter, 
                  key, 
                  value, 
                  displayedName);
    }
  }

  /**
   * Average number of personal bookmarks per bookmark author
   * @return
   */
  public double getAverageMembersBookmarks() {
    Member.UsageSelector selector = new Member.UsageSelector(0);
    Set<Member> members = JcmsUtil.select(channel.getDataSet(Member.class), selector, null);
    int bookmarksCount = 0;
    for (Member member : members) {
      bookmarksCount += getAllBookmarksCount(member);
    }
    // Average is the sum of personal bookmark counts over the selected members divided by distinct
    // authors. Example: 30 bookmarks and 4 authors give 7.5, and no authors gives 0.0.
    return getTotalAuthors() == 0 ? 0.0 : (double) bookmarksCount / getTotalAuthors();
  }
  
  /**
   * Bookmark folder select for html use
   *
   */
  public static class BookmarkFolderSelectInfo {
    
    /**
     * Parallel lists: the entry at a given position of key is the label for the id at the same
     * position of value.
     */
    private List<String> key;
    private List<String> value;
    
    public BookmarkFolderSelectInfo(List<String> key, List<String> value) {
      this.key = key;
      this.value = value;
    }

    public List<String> getKey() {
      return key;
    }

    public void setKey(List<String> key) {
      this.key = key;
    }

    public List<String> getValue() {
      return value;
    }

    public void setValue(List<String> value) {
      this.value = value;
    }
  }
  
  /**
   * Detect if text contains one or more external links
   * 
   * @param text
   * @return true if the text contains at least one external link
   */
  public boolean isExternalLinks(String text) {
    boolean isExternal = true;

    // True unless no external URL is extracted from the text.
    if (Util.isEmpty(JcmsUtil.extractExternalUrl(text))) {
      isExternal = false;
    }

    return isExternal;
  }
  
  /**
   * 
   * @param config
   * @return
   */
  public boolean getExternalLinksInNewWindow(PortletBookmarks config, boolean isPortlet) {
    boolean externalLinkInNewWindow = false;

    // The site property is consulted only for portlets. A given portlet config always overrides
    // it.
    if (isPortlet) {
      externalLinkInNewWindow = channel.getBooleanProperty("jcmsplugin.bookmarks.displayExternalUrl", externalLinkInNewWindow);
    }

    if (config != null) {
      externalLinkInNewWindow = config.getOpenLinksInNewWindow();
    }

    return externalLinkInNewWindow;
  }

  /**
   * 
   * @param title
   * @param lang
   * @return
   */
  public String getLinkTitle(String title, String lang, Boolean isExternal) {
    // isExternal must not be null, since it is unboxed. External links show a generic localized
    // title instead of the given one, and both are escaped.
    return JcmsUtil.escapeHtml(isExternal.booleanValue() ? JcmsUtil.glp(lang, "jcmsplugin.bookmarks.isExternalLink.title") : title);
  }
}
