package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.workspace.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/** Boots the host and gives each test its own members, workspace and publications. */
public abstract class BookmarksTestBase {

  protected static final Channel channel = Channel.getChannel();
  protected static final BookmarkManager manager = BookmarkManager.getInstance();

  protected Workspace ws;
  protected Member member;
  protected Member other;
  protected Content pub;

  @Before
  public void setUpData() {
    ws = new Workspace();
    channel.load(ws);
    member = member("member");
    other = member("other");
    pub = content("Annual report");
  }

  @After
  public void tearDown() {
    Channel.setCurrentJcmsContext(null);
    props("jcmsplugin.bookmarks.adm.max", "1000");
  }

  protected static void props(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    channel.updateAndSaveProperties(map);
  }

  protected Member member(String name) {
    Member m = new Member();
    m.setName(name);
    m.setLogin(name);
    channel.load(m);
    return m;
  }

  protected Content content(String title) {
    Content c = new Content();
    c.setTitle(title);
    c.setWorkspace(ws);
    c.setAuthor(channel.getDefaultAdmin());
    channel.load(c);
    return c;
  }

  /** Plays the bookmark form: a page with these parameters, the handler's setters, then validate(). */
  protected static boolean post(Member m, String... params) throws Exception {
    PageMock.open(m, params);
    return PageMock.submit(new BookmarkHandler());
  }

  /** The messages the last page shows. */
  protected static List<String> messages() {
    List<String> list = new ArrayList<String>();
    for (JcmsMessage msg : JcmsContext.getMsgList(channel.getCurrentServletRequest())) {
      list.add(msg.getMessage());
    }
    return list;
  }

  /** The labels of the member's personal items in a folder (root when null) with their index, by index. */
  protected static List<String> names(Member m, String folderId) {
    List<String> list = new ArrayList<String>();
    for (BookmarkItem item : manager.getBookmarkItemList(m, folderId)) {
      list.add((item instanceof Bookmark ? ((Bookmark) item).getLabel() : item.getName()) + "@" + item.getIndex());
    }
    return list;
  }

  /** A personal bookmark made through the manager, as the form makes it. */
  protected static Bookmark bookmark(Member m, String url, String title, String folderId) {
    Bookmark b = manager.buildBookmarkFromUrl(url, title, m, folderId, null);
    manager.createBookmark(m, b);
    return b;
  }

  protected static BookmarkFolder folder(Member m, String name, String parentId) {
    BookmarkFolder f = new BookmarkFolder();
    f.setName(name);
    f.setParentFolderId(parentId);
    manager.createBookmarkFolder(f, m);
    return f;
  }
}
