/*
 * Drives each bookmark job through the host and checks what it leaves behind. Most tests post a
 * form step as a member and then read the stored state back through the bookmark manager, the data
 * store or the database. The names helper lists a member's items in one folder as name@position
 * strings, so each list assertion checks both which items are there and their order. Some steps
 * are played without the post helper: a page is opened, a handler is filled by hand and validate
 * runs it. Properties such as the bookmark maximum are changed through props.
 */
package com.daldator.jcmsplugin.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Content;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.jcmsplugin.bookmarks.analytics.BookmarksReportMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** One test a job, played as the host plays it. */
public class BookmarksJobsTest extends BookmarksTestBase {

  @Test
  public void addBookmark() throws Exception {
    // Bookmarking a publication from the data tab stores a bookmark whose url is jcms: followed by
    // the publication id, and which resolves back to that publication.
    assertTrue(post(member, "opBookmarkAdd", "true", "tabOpen", "openTabData", "dataId", pub.getId()));
    Bookmark toPub = manager.getBookmark(member, pub);
    assertEquals("jcms:" + pub.getId(), toPub.getUrl());
    assertEquals(pub, toPub.getData());

    BookmarkFolder links = folder(member, "Links", null);
    assertTrue(post(member, "opBookmarkAdd", "true", "url", "www.example.org/a", "title", "Example",
        "bookmarkFolderIdTarget", links.getId()));
    Bookmark external = (Bookmark) manager.getBookmarkItemList(member, links.getId()).get(0);
    assertEquals("http://www.example.org/a", external.getUrl());
    assertEquals("Example", external.getTitle());

    // A qs parameter makes a query bookmark, and getQueryUrl turns it into a search.jsp link with
    // the same query string. The root now holds the publication bookmark, the Links folder and
    // this query, numbered 1 to 3 in creation order.
    assertTrue(post(member, "opBookmarkAdd", "true", "qs", "text=report", "title", "Reports"));
    assertEquals(Arrays.asList("Annual report@1", "Links@2", "Reports@3"), names(member, null));
    Bookmark query = (Bookmark) manager.getBookmarkItemList(member, null).get(2);
    assertEquals("search.jsp?text=report", query.getQueryUrl());

    // already bookmarked, then at the max count: the message, nothing stored
    assertFalse(post(member, "opBookmarkAdd", "true", "tabOpen", "openTabData", "dataId", pub.getId()));
    assertEquals(Arrays.asList("This content is already in your bookmarks."), messages());
    // Four items exist at this point: the publication bookmark, the Links folder, the bookmark
    // inside it and the query. A maximum of 4 therefore refuses the next add, and the count stays
    // at 4, which shows that folders count toward the limit.
    props("jcmsplugin.bookmarks.adm.max", "4");
    assertFalse(post(member, "opBookmarkAdd", "true", "url", "www.example.org/b"));
    assertEquals(Arrays.asList("You have reached the maximum number of bookmarks."), messages());
    assertEquals(4, manager.getBookmarkCount(member));
  }

  @Test
  public void updateAndDeleteBookmark() throws Exception {
    // These three root bookmarks are made directly through the helper, so they take positions 1, 2
    // and 3 in creation order.
    Bookmark a = bookmark(member, "http://a.example.org", "A", null);
    Bookmark b = bookmark(member, "http://b.example.org", "B", null);
    bookmark(member, "http://c.example.org", "C", null);

    assertTrue(post(member, "opBookmarkUpdate", "", "bookmarkId", b.getId(), "url", "b2.example.org", "title", "B2"));
    Bookmark updated = (Bookmark) channel.getData(Bookmark.class, b.getId());
    assertEquals("http://b2.example.org", updated.getUrl());
    assertEquals(Arrays.asList("A@1", "B2@2", "C@3"), names(member, null));

    // Deleting A removes it from the store and closes the gap, so B2 and C move up to positions 1
    // and 2.
    assertTrue(post(member, "opBookmarkDelete", "true", "dataId", a.getId()));
    assertNull(channel.getData(a.getId()));
    assertEquals(Arrays.asList("B2@1", "C@2"), names(member, null));

    // a data bookmark changed into a link now leads to the link
    assertTrue(post(member, "opBookmarkAdd", "true", "tabOpen", "openTabData", "dataId", pub.getId()));
    Bookmark toPub = manager.getBookmark(member, pub);
    assertTrue(post(member, "opBookmarkUpdate", "", "bookmarkId", toPub.getId(), "url", "d.example.org", "title", "D"));
    // The former publication bookmark keeps the third position it got when it was added, now shown
    // under its new title D.
    assertEquals(Arrays.asList("B2@1", "C@2", "D@3"), names(member, null));
    assertEquals("http://d.example.org", toPub.getLink());
  }

  @Test
  public void folders() throws Exception {
    // The folder made by this form is the member's only folder so far, so it is the first entry of
    // getAllBookmarkFolder.
    assertTrue(post(member, "opBookmarkFolderAdd", "true", "folderName", "Work"));
    BookmarkFolder work = manager.getAllBookmarkFolder(member).get(0);
    BookmarkFolder home = folder(member, "Home", null);
    // Sub lies under Work and holds one bookmark, which gives a two-level subtree for the delete
    // further down.
    BookmarkFolder sub = folder(member, "Sub", work.getId());
    Bookmark inSub = bookmark(member, "http://s.example.org", "S", sub.getId());

    // an empty or duplicate sibling name is refused
    assertFalse(post(member, "opBookmarkFolderAdd", "true", "folderName", " "));
    assertEquals(Arrays.asList("A folder name is required."), messages());
    assertFalse(post(member, "opBookmarkFolderAdd", "true", "folderName", "Home"));
    assertEquals(Arrays.asList("A folder with this name already exists here."), messages());

    // rename and move Work under Home
    assertTrue(post(member, "opBookmarkFolderUpdate", "true", "dataId", work.getId(), "folderName", "Job",
        "bookmarkFolderIdTarget", home.getId()));
    // After the update, Work is named Job and is the only child of Home, at position 1.
    assertEquals(Arrays.asList("Job@1"), names(member, home.getId()));

    // drop an item into a folder: it goes at its end
    Bookmark loose = bookmark(member, "http://l.example.org", "L", null);
    // Dropping the root bookmark into Home appends it after Job, at position 2.
    assertTrue(post(member, "opBookmarkFolderDrop", "true", "dataId", loose.getId(), "bookmarkFolderIdTarget", home.getId()));
    assertEquals(Arrays.asList("Job@1", "L@2"), names(member, home.getId()));

    // delete with its subtree
    assertTrue(post(member, "opBookmarkFolderDelete", "true", "dataId", work.getId()));
    // Deleting Work also removes Sub and the bookmark inside Sub. L stays at position 2 in Home.
    assertNull(channel.getData(work.getId()));
    assertNull(channel.getData(sub.getId()));
    assertNull(channel.getData(inSub.getId()));
    assertEquals(Arrays.asList("L@2"), names(member, home.getId()));
  }

  @Test
  public void reorder() throws Exception {
    Bookmark a = bookmark(member, "http://a.example.org", "A", null);
    bookmark(member, "http://b.example.org", "B", null);
    bookmark(member, "http://c.example.org", "C", null);
    // With itemIndex 3, A moves past C to the end. The listed positions then start at 0, so B, C
    // and A read 0, 1 and 2.
    assertTrue(post(member, "opReorder", "", "dataId", a.getId(), "itemIndex", "3"));
    assertEquals(Arrays.asList("B@0", "C@1", "A@2"), names(member, null));
  }

  @Test
  public void moveOrDeleteSelection() throws Exception {
    BookmarkFolder target = folder(member, "Target", null);
    BookmarkFolder old = folder(member, "Old", null);
    Bookmark inOld = bookmark(member, "http://o.example.org", "O", old.getId());
    Bookmark a = bookmark(member, "http://a.example.org", "A", null);
    Bookmark b = bookmark(member, "http://b.example.org", "B", null);

    // A page must be open for the member before the handler is built, because validate runs on the
    // current page.
    PageMock.open(member);
    BookmarkHandler move = new BookmarkHandler();
    move.setOpBookmarkMoveSelection(true);
    move.setItemIds(new String[] { a.getId(), b.getId() });
    move.setBookmarkFolderIdTarget(target.getId());
    assertTrue(move.validate());
    // Both root bookmarks move into Target in the order of itemIds, at positions 1 and 2.
    assertEquals(Arrays.asList("A@1", "B@2"), names(member, target.getId()));

    PageMock.open(member);
    BookmarkHandler delete = new BookmarkHandler();
    delete.setOpBookmarkDeleteSelection(true);
    // The selection mixes a bookmark and a folder, and deleting the folder also takes the bookmark
    // inside it.
    delete.setItemIds(new String[] { a.getId(), old.getId() });
    assertTrue(delete.validate());
    assertNull(channel.getData(a.getId()));
    assertNull(channel.getData(old.getId()));
    assertNull(channel.getData(inOld.getId()));
    // B keeps position 2 in Target after A is deleted.
    assertEquals(Arrays.asList("B@2"), names(member, target.getId()));
  }

  @Test
  public void listingTreeAndSearch() {
    BookmarkFolder trips = folder(member, "Trips", null);
    bookmark(member, "http://z.example.org", "Zoo", null);
    bookmark(member, "http://s.example.org", "Été à Paris", trips.getId());
    bookmark(member, "http://w.example.org", "Winter", trips.getId());
    // The workspace id is passed to buildBookmarkFromUrl and also set on the bookmark before it is
    // created, which makes Team a workspace bookmark.
    Bookmark shared = manager.buildBookmarkFromUrl("http://t.example.org", "Team", member, null, ws.getId());
    shared.setBookmarkWorkspaceId(ws.getId());
    manager.createBookmark(member, shared);

    List<String> tree = new ArrayList<String>();
    // Flattens the menu tree to two levels. A leaf is given an empty child list, so only folders
    // add child labels.
    for (MenuInfo top : manager.getBookmarkItemInfoRoot(member).getChildren()) {
      tree.add(top.getLabel());
      for (MenuInfo child : top.isTreeNode() ? top.getChildren() : new ArrayList<MenuInfo>()) {
        tree.add(top.getLabel() + "/" + child.getLabel());
      }
    }
    // The member's own tree shows Trips with its two children before Zoo and leaves out the
    // workspace bookmark Team.
    assertEquals(Arrays.asList("Trips", "Trips/Été à Paris", "Trips/Winter", "Zoo"), tree);

    // The query search ignores case and accents: ETE A matches the title Été à Paris.
    assertEquals(Collections.singletonList("Été à Paris"), titles(manager.getBookmarkListFromQuery(member, "ETE A")));
    // With a workspace id, an empty query returns that workspace's bookmarks. Without one, Team is
    // not found even by its own name.
    assertEquals(Collections.singletonList("Team"), titles(manager.getBookmarkListFromQuery(member, "", ws.getId())));
    assertTrue(manager.getBookmarkListFromQuery(member, "team").isEmpty());
  }

  @Test
  public void deletingPublicationDeletesItsBookmarks() throws Exception {
    // The member's bookmark to Doomed is created between A and C, so its removal has to close a
    // gap in the middle of the numbering.
    Content doomed = content("Doomed");
    bookmark(member, "http://a.example.org", "A", null);
    assertTrue(post(member, "opBookmarkAdd", "true", "tabOpen", "openTabData", "dataId", doomed.getId()));
    bookmark(member, "http://c.example.org", "C", null);
    assertTrue(post(other, "opBookmarkAdd", "true", "tabOpen", "openTabData", "dataId", doomed.getId()));

    // Deleting the publication as the default admin removes the bookmarks of every member that
    // pointed to it, here both member and other.
    doomed.performDelete(channel.getDefaultAdmin());
    assertFalse(manager.isBookmarked(member, doomed));
    assertFalse(manager.isBookmarked(other, doomed));
    assertEquals(Arrays.asList("A@1", "C@2"), names(member, null));
  }

  @Test
  public void listenerInvalidatesMenuCache() {
    // Each getBookmarkItemInfoRoot call fills the member's menu cache, which readFromCache looks
    // up by member id. The create, update and delete that follow are each expected to empty that
    // cache again.
    Bookmark b = manager.buildBookmarkFromUrl("http://a.example.org", "A", member, null, null);
    manager.getBookmarkItemInfoRoot(member);
    assertNotNull(manager.readFromCache(member.getId()));
    b.checkAndPerformCreate(member);
    assertNull(manager.readFromCache(member.getId()));

    manager.getBookmarkItemInfoRoot(member);
    b.setTitle("A2");
    b.checkAndPerformUpdate(member);
    assertNull(manager.readFromCache(member.getId()));

    manager.getBookmarkItemInfoRoot(member);
    b.checkAndPerformDelete(member);
    assertNull(manager.readFromCache(member.getId()));
  }

  @Test
  public void liveSearchLeavesBookmarkedPublications() throws Exception {
    // Only pub carries the member's bookmark. This other content matches the same search words but
    // has none.
    Content notBookmarked = content("Annual report 2023");
    manager.createBookmark(member, manager.buildBookmarkFromData(pub, member, null, null));

    PageMock.open(member);
    QueryHandler search = new QueryHandler();
    search.setText("annual report");
    assertTrue(search.getResultSet().contains(pub));
    // Setting the jcms.live-search request attribute makes the same query handler leave out
    // publications the member has bookmarked while still returning the others.
    channel.getCurrentServletRequest().setAttribute("jcms.live-search", Boolean.TRUE);
    assertFalse(search.getResultSet().contains(pub));
    assertTrue(search.getResultSet().contains(notBookmarked));
  }

  @Test
  public void statistics() throws Exception {
    // Empties the Bookmark table first, so the average counts only the three bookmarks made here.
    HibernateUtil.inTransaction(s -> s.createQuery("delete from Bookmark").executeUpdate());
    Bookmark a = manager.buildBookmarkFromData(pub, member, null, null);
    manager.createBookmark(member, a);
    bookmark(member, "http://b.example.org", "B", null);
    manager.createBookmark(other, manager.buildBookmarkFromData(pub, other, null, null));
    String bkm = Bookmark.class.getName();
    // Three events name bookmark a, two as create and one as update. The fourth is a create
    // flagged false on the id x.
    List<EventData> events = Arrays.asList(new EventData("create", bkm, a.getId(), true, null),
        new EventData("create", bkm, a.getId(), true, null), new EventData("update", bkm, a.getId(), true, null),
        new EventData("create", bkm, "x", false, null));

    BookmarksReportMetric metric = null;
    // analyze returns several metrics, and the loop keeps the last one that is a
    // BookmarksReportMetric.
    for (AbstractReportMetric m : AnalyticsManager.analyze(true, events)) {
      metric = m instanceof BookmarksReportMetric ? (BookmarksReportMetric) m : metric;
    }
    // The count for a is 2, matching its two create events. Neither the update nor the event on x
    // adds an entry.
    assertEquals(Collections.singletonMap(a.getId(), 2), metric.getBookmarksTypeTop());
    assertEquals(Integer.valueOf(2), metric.getBookmarksTotalTop().get(member.getId()));
    assertEquals(Integer.valueOf(1), metric.getBookmarksTotalTop().get(other.getId()));
    // The publication top groups bookmarks by url, and both bookmarks on pub share the url jcms:
    // plus pub's id.
    assertEquals(Collections.singletonMap("jcms:" + pub.getId(), 2), metric.getBookmarksPubTop());
    // Three bookmarks spread over two members give an average of 3 / 2 = 1.5.
    assertEquals(1.5, metric.getAverageBookmarks(), 0.001);

    // a report over several runs keeps the latest average, not their sum; a run that did not compute it leaves it
    BookmarksReportMetric later = new BookmarksReportMetric();
    later.setAverageBookmarks(2.5);
    metric.aggregateUridData(later);
    metric.aggregateUridData(new BookmarksReportMetric());
    assertEquals(2.5, metric.getAverageBookmarks(), 0.001);
  }

  @Test
  public void itemIntegrity() {
    BookmarkFolder unnamed = new BookmarkFolder();
    // checkAndPerformCreate refuses each invalid item and returns the integrity property of the
    // rule it broke. The cases are a folder with no name, a bookmark with no url or with a space
    // in its host, and a query bookmark with no title.
    assertEquals(BookmarkConstants.INTEGRITY_FOLDER_NAME_ERROR, unnamed.checkAndPerformCreate(member).getProp());
    Bookmark noUrl = new Bookmark();
    assertEquals(BookmarkConstants.INTEGRITY_URL_ERROR, noUrl.checkAndPerformCreate(member).getProp());
    Bookmark badUrl = new Bookmark();
    badUrl.setAnyUrl("http://bad host/");
    assertEquals(BookmarkConstants.INTEGRITY_URL_ERROR, badUrl.checkAndPerformCreate(member).getProp());
    Bookmark untitledQuery = new Bookmark();
    untitledQuery.setAnyUrl("query:text=x");
    assertEquals(BookmarkConstants.INTEGRITY_TITLE_REQUIRED, untitledQuery.checkAndPerformCreate(member).getProp());
    // None of the refused items was stored, so the member still has no bookmarks.
    assertEquals(0, manager.getBookmarkCount(member));

    // a long url read back from the database is still a url
    Bookmark stored = bookmark(member, "http://long.example.org/" + "a".repeat(300), "L", null);
    HibernateUtil.evict(stored);
    // A url over 300 characters, once read back, still has to pass the url check on update.
    assertTrue(channel.getData(Bookmark.class, stored.getId()).checkAndPerformUpdate(member).isOK());
  }

  @Test
  public void deleteAllBookmarksOfMember() {
    BookmarkFolder f = folder(member, "F", null);
    bookmark(member, "http://a.example.org", "A", f.getId());
    bookmark(member, "http://b.example.org", "B", null);
    bookmark(other, "http://c.example.org", "C", null);
    // deleteAllBookmarks removes the member's folder, the bookmark inside it and the root
    // bookmark, and leaves other's bookmark alone.
    manager.deleteAllBookmarks(member);
    assertEquals(0, manager.getBookmarkCount(member));
    assertEquals(1, manager.getBookmarkCount(other));
  }

  /**
   * Collects getName of each item in list order, so search results can be compared as plain lists
   * of titles.
   */
  private static List<String> titles(List<BookmarkItem> items) {
    List<String> list = new ArrayList<String>();
    for (BookmarkItem item : items) {
      list.add(item.getName());
    }
    return list;
  }
}
