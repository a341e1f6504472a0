/*
 * Shared static handles on the channel and the comment manager are used by every test class that
 * extends this one. Before each test, fresh data is built: a workspace with one group, an author
 * and a reader in that group, and an Article content by the author. Helpers write properties,
 * create members and contents, play the comment form, save comments directly with chosen dates and
 * statuses, and read back stored comments and the alerts a member received. After each test, the
 * current context is cleared and every property listed in DEFAULTS is written back, so one test's
 * settings don't leak into the next.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;

import generated.DBComment;
import generated.EditDBCommentHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/** Boots the host and gives each test its own workspace, members and commented content. */
public abstract class DBCommentTestBase {

  protected static final Channel channel = Channel.getChannel();
  protected static final DBCommentManager manager = DBCommentManager.getInstance();

  /** The plug-in's defaults, put back after each test. */
  private static final String[] DEFAULTS = {
      "jcmsplugin.dbcomment.anonymous", "false", "jcmsplugin.dbcomment.anonymous.notify", "false",
      "jcmsplugin.dbcomment.private-comment.enabled", "false", "jcmsplugin.dbcomment.private-comment.group", "",
      "jcmsplugin.dbcomment.smart.comment-display.enabled", "false", "jcmsplugin.dbcomment.displayed-comment-count", "3",
      "jcmsplugin.dbcomment.commentable-default-value", "true", "jcmsplugin.dbcomment.edit-moderation.enabled", "false",
      "jcmsplugin.dbcomment.edit-commentable.enabled", "false", "jcmsplugin.dbcomment.reverse-order", "false",
      "jcmsplugin.dbcomment.types-rights", "false", "channel.default-author", "" };

  protected Workspace ws;
  protected Group wsGroup;
  protected Member author;
  protected Member reader;
  protected Content pub;

  @Before
  public void setUpData() {
    ws = new Workspace();
    channel.load(ws);
    wsGroup = new Group();
    channel.load(wsGroup);
    // The group is added to ws so that every member joined to it by member() belongs to the test
    // workspace.
    ws.getGroupSet().add(wsGroup);
    author = member("author");
    reader = member("reader");
    pub = content("Article", author);
  }

  @After
  public void tearDown() {
    // Clearing the context keeps a page that one test opened from carrying into the next test.
    Channel.setCurrentJcmsContext(null);
    props(DEFAULTS);
  }

  /**
   * Takes alternating keys and values and saves them in one call; props("a", "1", "b", "2") gives
   * {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException at the last key.
   */
  protected static void props(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    channel.updateAndSaveProperties(map);
  }

  /** A member of the test workspace. */
  protected Member member(String name) {
    Member m = new Member();
    m.setName(name);
    m.setLogin(name);
    m.setEmail(name + "@example.org");
    m.addGroup(wsGroup);
    channel.load(m);
    return m;
  }

  protected Content content(String title, Member pubAuthor) {
    Content c = new Content();
    c.setTitle(title);
    c.setWorkspace(ws);
    c.setAuthor(pubAuthor);
    channel.load(c);
    return c;
  }

  /** Plays the comment form: a page with these parameters, the handler's setters, then validate(). */
  protected static EditDBCommentHandler post(Member member, String... params) throws Exception {
    PageMock.open(member, params);
    EditDBCommentHandler handler = new EditDBCommentHandler();
    PageMock.submit(handler);
    return handler;
  }

  /** A comment put in the database as a start-up load (no write pipeline). */
  protected DBComment comment(Content target, Member commentAuthor, String text, long time, int pstatus) {
    DBComment c = new DBComment();
    c.setTargetContent(target);
    c.setAuthor(commentAuthor);
    c.setWorkspace(target.getWorkspace());
    c.setDescription(text);
    c.setCdate(new Date(time));
    c.setPstatus(pstatus);
    // The cdate and status are taken as given. Tests use the time in ms to fix the order of
    // comments and the status to fix their visibility.
    HibernateUtil.save(c);
    return c;
  }

  protected static List<DBComment> stored(Content target) {
    // Reads the database by targetContentId rather than through the manager.
    return HibernateUtil.query(DBComment.class, "targetContentId", target.getId());
  }

  /** The names of the alerts the member got about this comment. */
  protected static List<String> alerts(Member recipient, DBComment comment) {
    List<String> names = new ArrayList<String>();
    for (Alert a : Alert.getAlertList(recipient)) {
      // Only alerts whose data equals this comment are kept, so alerts about other data are left
      // out.
      if (comment.equals(a.getData())) {
        names.add(a.getName());
      }
    }
    return names;
  }
}
