/*
 * Checks the rules that the bookmark jobs rest on: who may change an item, how duplicates are
 * scoped, and filing a bookmark into a folder made in the same step. It also covers how over-long
 * urls and titles are stored, which folders a folder select offers, and when external links open
 * in a new window. Like the job tests, it posts form steps as a member and reads the state back
 * through the manager and the store.
 */
package com.daldator.jcmsplugin.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import generated.PortletBookmarks;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The rules, branches and error paths the bookmark jobs rest on. */
public class BookmarksRulesTest extends BookmarksTestBase {

  @Test
  public void rightsOnItems() throws Exception {
    Bookmark mine = bookmark(member, "http://a.example.org", "A", null);
    BookmarkFolder folder = folder(member, "F", null);

    // nobody logged, another member: nothing done
    assertFalse(post(null, "opBookmarkDelete", "true", "dataId", mine.getId()));
    // A member who does not own the items cannot delete, rename or add into them. Each of these
    // posts is refused, and both members' items stay as they were.
    assertFalse(post(other, "opBookmarkDelete", "true", "dataId", mine.getId()));
    assertFalse(post(other, "opBookmarkFolderDelete", "true", "dataId", folder.getId()));
    assertFalse(post(other, "opBookmarkAdd", "true", "url", "b.example.org", "bookmarkFolderIdTarget", folder.getId()));
    assertFalse(post(other, "opBookmarkFolderUpdate", "true", "dataId", folder.getId(), "folderName", "G"));
    assertEquals(Arrays.asList("A@1", "F@2"), names(member, null));
    assertEquals(0, manager.getBookmarkCount(other));

    // workspace bookmarks: only its admins add them
    assertFalse(post(member, "opBookmarkAdd", "true", "url", "w.example.org", "bookmarkWorkspaceId", ws.getId()));
    // Once member is an admin of ws, the same post succeeds and the bookmark is counted under that
    // workspace.
    ws.addAdmin(member);
    assertTrue(post(member, "opBookmarkAdd", "true", "url", "w.example.org", "bookmarkWorkspaceId", ws.getId()));
    assertEquals(1, manager.getWorkspaceBookmarkCount(member, ws.getId()));
  }

  @Test
  public void duplicatesArePerScope() throws Exception {
    ws.addAdmin(member);
    assertTrue(post(member, "opBookmarkAdd", "true", "tabOpen", "openTabData", "dataId", pub.getId()));
    // One publication can be bookmarked once as a personal bookmark and once for the workspace
    // without being refused as a duplicate, so the member's count reaches 2.
    assertTrue(post(member, "opBookmarkAdd", "true", "tabOpen", "openTabData", "dataId", pub.getId(),
        "bookmarkWorkspaceId", ws.getId()));
    assertTrue(manager.isBookmarked(member, pub, ws.getId()));
    assertEquals(2, manager.getBookmarkCount(member));
  }

  @Test
  public void addIntoNewFolder() throws Exception {
    BookmarkFolder parent = folder(member, "Parent", null);
    // The target new-folder makes the step create a folder named by newFolderName under
    // newBookmarkFolderIdTarget, then put the bookmark in that folder.
    assertTrue(post(member, "opBookmarkAdd", "true", "url", "n.example.org", "title", "N",
        "bookmarkFolderIdTarget", "new-folder", "newFolderName", "Fresh", "newBookmarkFolderIdTarget", parent.getId()));
    BookmarkFolder fresh = manager.getBookmarkFolderList(member, parent.getId()).get(0);
    assertEquals("Fresh", fresh.getName());
    assertEquals(Collections.singletonList("N@1"), names(member, fresh.getId()));

    // A second post naming the same new folder under the same parent fails the sibling name check
    // and shows its message.
    assertFalse(post(member, "opBookmarkAdd", "true", "url", "m.example.org",
        "bookmarkFolderIdTarget", "new-folder", "newFolderName", "Fresh", "newBookmarkFolderIdTarget", parent.getId()));
    assertEquals(Collections.singletonList("A folder with this name already exists here."), messages());
  }

  @Test
  public void longUrlAndTitle() {
    StringBuilder url = new StringBuilder("http://long.example.org/");
    // Starting from 24 characters and adding ten at a time, the url stops at 24 + 28 × 10 = 304
    // characters.
    while (url.length() < 300) {
      url.append("abcdefghij");
    }
    Bookmark b = bookmark(member, url.toString(), null, null);
    Bookmark stored = (Bookmark) channel.getData(Bookmark.class, b.getId());
    // A url this long is kept in longUrl with url left null, and getLink still returns it whole.
    // The null title is replaced by a 255-character text ending in [...].
    assertNull(stored.getUrl());
    assertEquals(url.toString(), stored.getLongUrl());
    assertEquals(url.toString(), stored.getLink());
    assertEquals(255, stored.getTitle().length());
    assertTrue(stored.getTitle().endsWith("[...]"));
  }

  @Test
  public void folderSelectLeavesOutTheFolderAndItsSubtree() {
    BookmarkFolder a = folder(member, "A", null);
    BookmarkFolder a1 = folder(member, "A1", a.getId());
    BookmarkFolder b = folder(member, "B", null);
    // The full select starts with an empty entry for the root, then lists A, A1 under it, and then
    // B.
    assertEquals(Arrays.asList("", a.getId(), a1.getId(), b.getId()), manager.buildBookmarkFolderSelect(member).getValue());
    // Passing folder a as the one being edited leaves out a and its subfolder A1, so only the root
    // entry and B remain.
    assertEquals(Arrays.asList("", b.getId()), manager.buildBookmarkFolderSelect(member, a, null, "").getValue());
    // With B left out, entries 1 and 2 carry the label of A and the label of A1 under its parent
    // path.
    assertEquals(Arrays.asList(" A", "A >  A1"), manager.buildBookmarkFolderSelect(member, new String[] { b.getId() }, null).getKey().subList(1, 3));
  }

  @Test
  public void externalLinksWindow() {
    PortletBookmarks portlet = new PortletBookmarks();
    props("jcmsplugin.bookmarks.displayExternalUrl", "true");
    // With displayExternalUrl on and no portlet, the boolean argument decides the result. A
    // portlet whose openLinksInNewWindow is false gives false even when the argument is true.
    assertTrue(manager.getExternalLinksInNewWindow(null, true));
    assertFalse(manager.getExternalLinksInNewWindow(null, false));
    assertFalse(manager.getExternalLinksInNewWindow(portlet, true));
    props("jcmsplugin.bookmarks.displayExternalUrl", "false");
  }
}
