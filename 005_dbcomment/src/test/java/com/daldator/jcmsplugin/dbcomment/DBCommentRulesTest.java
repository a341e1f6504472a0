/*
 * Checks the branches and error paths behind the comment jobs. These cover posts that are skipped
 * or anonymous, and when alerts fire during approval and for earlier anonymous posters. They also
 * cover read rules for groups, null members and workflow roles, edit moderation turned on and off,
 * and who may comment. The rest covers the count cache when a delete bypasses events, smart
 * display with reader tracking and reverse order, ids that name no data, and the workspace scope
 * of the statistics agent. All tests use the base class's fixtures and its property helper.
 */
package com.daldator.jcmsplugin.dbcomment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;

import generated.DBComment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.hibernate.EntityMode;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Test;

/** The rules, branches and error paths the comment jobs rest on. */
public class DBCommentRulesTest extends DBCommentTestBase {

  /**
   * Returns the message a refused post leaves under warningMsg in the current request's session.
   */
  private static String warning() {
    return (String) channel.getCurrentServletRequest().getSession().getAttribute("warningMsg");
  }

  @Test
  public void postRules() throws Exception {
    // no opComment: the create is not even tried
    post(reader, "opCreate", "true", "targetContentId", pub.getId(), "description", "x");
    assertTrue(stored(pub).isEmpty());

    // follow: the poster follows the commented content
    post(reader, "opCreate", "true", "opComment", "true", "follow", "1", "targetContentId", pub.getId(), "description", "x");
    assertTrue(pub.isFollowedBy(reader));

    // anonymous: name checked before email, then the default author is used
    props("jcmsplugin.dbcomment.anonymous", "true", "channel.default-author", author.getId());
    // A name but no e-mail is sent, so the e-mail check is what fails. DBCommentJobsTest covers
    // the missing name.
    post(null, "opCreate", "true", "opComment", "true", "targetContentId", pub.getId(), "name", "Ann", "description", "y");
    assertEquals("The field E-mail is empty.", warning());
    post(null, "opCreate", "true", "opComment", "true", "targetContentId", pub.getId(), "name", "Ann", "email", "ann@example.org",
        "title", "Hello", "description", "y");
    // The anonymous comment carries the default author, not a poster of its own, so it is found by
    // its target id and name instead.
    DBComment anon = (DBComment) HibernateUtil.queryUnique(DBComment.class, new String[] { "targetContentId", "name" }, new Object[] { pub.getId(), "Ann" });
    assertEquals(author, anon.getAuthor());
    assertTrue(anon.isAnonymousComment());

    // a write made by code (no page) is not asked for a name
    Channel.setCurrentJcmsContext(null);
    // Only an e-mail and a title are set, with no name. With the context cleared, the create by
    // author must still succeed.
    DBComment c = new DBComment();
    c.setTargetContent(pub);
    c.setEmail("bot@example.org");
    c.setTitle("Bot");
    assertFalse(c.checkAndPerformCreate(author).hasFailed());
  }

  @Test
  public void notifyRules() {
    Member follower = member("follower");
    pub.addFollower(follower);
    DBComment c = new DBComment();
    c.setTargetContent(pub);
    c.setAuthor(reader);
    // A comment created through the pipeline with status -1 sends the follower nothing yet.
    c.setPstatus(-1);
    c.setDescription("pending");
    c.performCreate(reader);
    assertTrue(alerts(follower, c).isEmpty());

    DBComment approved = (DBComment) c.getUpdateInstance();
    // Approving the comment by moving its status to 0 sends the one alert. The edit after that
    // must not alert again, so the count stays at 1.
    approved.setPstatus(0);
    approved.performUpdate(channel.getDefaultAdmin());
    assertEquals(1, alerts(follower, c).size());
    DBComment again = (DBComment) approved.getUpdateInstance();
    again.setDescription("edited");
    again.performUpdate(channel.getDefaultAdmin());
    assertEquals(1, alerts(follower, c).size());

    // earlier anonymous commenters get the alert as transient members, when asked for
    props("channel.default-author", author.getId(), "jcmsplugin.dbcomment.anonymous.notify", "true");
    // comment() skips the pipeline, so the name and an e-mail unique to this pub are set
    // afterwards and written with HibernateUtil.update.
    DBComment anon = comment(pub, author, "anon", 1000, 0);
    anon.setName("Ann");
    anon.setEmail("ann-" + pub.getId() + "@example.org");
    HibernateUtil.update(anon);
    DBComment next = new DBComment();
    next.setTargetContent(pub);
    next.setAuthor(reader);
    next.performCreate(reader);
    List<String> names = new ArrayList<String>();
    // The transient recipients are matched by e-mail against the anonymous comment's address, and
    // their alerts about the next comment are collected.
    for (Member r : Alert.getRecipientList()) {
      if (anon.getEmail().equals(r.getEmail())) {
        names.addAll(alerts(r, next));
      }
    }
    assertEquals(Arrays.asList("new-comment"), names);
  }

  @Test
  public void readRules() {
    Group privateGroup = new Group();
    channel.load(privateGroup);
    props("jcmsplugin.dbcomment.private-comment.group", privateGroup.getId());
    DBComment priv = comment(pub, reader, "secret", 1000, 0);
    priv.setPrivateComment(true);
    // For groups, a private comment is readable only by the configured private group.
    assertTrue(priv.canBeReadBy(privateGroup));
    assertFalse(priv.canBeReadBy(wsGroup));

    // a public comment follows its target, for groups and members
    Group other = new Group();
    channel.load(other);
    // The public comment follows pub's authorized group set. wsGroup may read it, the other group
    // may not, and a null member is refused.
    pub.setAuthorizedGroupSet(new HashSet<Group>(Collections.singleton(wsGroup)));
    DBComment open = comment(pub, reader, "open", 2000, 0);
    assertTrue(open.canBeReadBy(wsGroup));
    assertFalse(open.canBeReadBy(other));
    assertFalse(open.canBeReadBy((Member) null));

    // an invisible comment: its author, or a member holding a workflow role for comments
    Member moderator = member("moderator");
    DBComment pending = comment(pub, reader, "pending", 3000, -1);
    // The moderator is a plain workspace member and cannot read the pending comment until a WKRole
    // for the DBComment type is added to ws. Workspace admins may read it without such a role.
    assertFalse(pending.canBeReadBy(moderator));
    WKRole role = new WKRole(DBComment.class);
    role.getMemberSet().add(moderator);
    ws.addWKRole(role);
    assertTrue(pending.canBeReadBy(moderator));
    Member wsAdmin = member("wsadmin");
    ws.addAdmin(wsAdmin);
    assertTrue(pending.canBeReadBy(wsAdmin));
  }

  @Test
  public void moderationRules() {
    props("jcmsplugin.dbcomment.edit-moderation.enabled", "true");
    DBComment c = comment(pub, reader, "first", 1000, 0);
    DBComment byAuthor = (DBComment) c.getUpdateInstance();
    byAuthor.setDescription("second");
    // With edit moderation on, the comment's own author may change its text.
    assertFalse(byAuthor.checkAndPerformUpdate(reader).hasFailed());
    DBComment sameText = (DBComment) byAuthor.getUpdateInstance();
    // The admin only retitles the comment and leaves its text alone, so the update passes. The
    // reader remains free to edit the text.
    sameText.setTitle("Retitled");
    assertFalse(sameText.checkAndPerformUpdate(channel.getDefaultAdmin()).hasFailed());
    assertTrue(manager.canEditCommentDescription(reader, sameText));

    // With moderation off, the admin's change of text goes through and is stored.
    props("jcmsplugin.dbcomment.edit-moderation.enabled", "false");
    DBComment other = (DBComment) sameText.getUpdateInstance();
    other.setDescription("third");
    assertFalse(other.checkAndPerformUpdate(channel.getDefaultAdmin()).hasFailed());
    assertEquals("third", stored(pub).get(0).getDescription());
  }

  @Test
  public void canCommentRules() {
    DBComment c = comment(pub, reader, "x", 1000, 0);
    // The default admin is refused when the commented data is itself a comment.
    assertFalse(manager.canComment(channel.getDefaultAdmin(), c));
    assertTrue(manager.canComment(reader, pub));

    // anonymous: allowed only with the property and a default author who may publish there
    assertFalse(manager.canComment(null, pub));
    props("jcmsplugin.dbcomment.anonymous", "true", "channel.default-author", author.getId());
    assertTrue(manager.canComment(null, pub));

    // a member of another workspace comments through an attached workspace
    Workspace otherWs = new Workspace();
    channel.load(otherWs);
    Group otherGroup = new Group();
    channel.load(otherGroup);
    otherWs.getGroupSet().add(otherGroup);
    Member outsider = new Member();
    outsider.addGroup(otherGroup);
    channel.load(outsider);
    // The outsider's only group belongs to otherWs. Attaching otherWs to pub is what lets him
    // comment.
    assertFalse(manager.canComment(outsider, pub));
    pub.getAttachWorkspaceSet().add(otherWs);
    assertTrue(manager.canComment(outsider, pub));

    // the workspace must accept comments
    ws.getRefusedTypeSet().add(DBComment.class);
    // Once ws refuses the DBComment type, even reader, who could comment before, is refused.
    assertFalse(manager.canComment(reader, pub));
  }

  @Test
  public void countCacheRules() {
    DBComment c = comment(pub, reader, "x", 1000, 0);
    assertEquals(1, manager.getDBCommentCount(pub));
    // The persisted state is captured before the row is removed, because the event below is built
    // from it rather than from a loaded entity.
    SessionImplementor si = (SessionImplementor) HibernateUtil.getSession();
    EntityPersister persister = si.getFactory().getEntityPersister(DBComment.class.getName());
    Object[] state = persister.getPropertyValues(c, EntityMode.POJO);
    HibernateUtil.deleteQuery(DBComment.class, "id", c.getId()); // bulk delete: no events
    // The cached count still says 1, because no listener saw the bulk delete.
    assertEquals(1, manager.getDBCommentCount(pub));

    // a delete event without the entity: the target is read from the deleted state
    for (BasicDBListener l : HibernateUtil.getDBListeners().keySet()) {
      if (l instanceof DBCommentListener) {
        l.onPostDelete(null, new PostDeleteEvent(null, c.getRowId(), state, persister, (EventSource) si), true);
      }
    }
    assertEquals(0, manager.getDBCommentCount(pub));
  }

  @Test
  public void smartDisplayRules() {
    props("jcmsplugin.dbcomment.smart.comment-display.enabled", "true");
    for (int i = 1; i <= 4; i++) {
      comment(pub, author, "c" + i, i * 1000L, 0);
    }
    PageMock.open(reader);
    DBCommentHandler h = new DBCommentHandler();
    h.setPub(pub);
    h.compute();
    // Four comments against the default count of 3 are all shown, with no hidden set.
    assertEquals(4, h.getDisplayedCommentSet().size());
    assertNull(h.getHiddenCommentSet());

    // comments posted since the reader's last visit are always displayed
    comment(pub, author, "c5", 5000L, 0);
    comment(pub, author, "c6", 6000L, 0);
    // Tracking is turned on and two reads are recorded. The later read, at 4500 ms, falls after c1
    // to c4 (1000 to 4000) and before c5 and c6 (5000 and 6000).
    pub.setTracked(true);
    ReaderTrackerManager.getInstance().trackRead(pub, reader, new Date(500));
    ReaderTrackerManager.getInstance().trackRead(pub, reader, new Date(4500));
    h = new DBCommentHandler();
    h.setPub(pub);
    h.compute();
    List<String> shown = new ArrayList<String>();
    for (AbstractDBComment c : h.getDisplayedCommentSet()) {
      shown.add(c.getDescription());
    }
    assertTrue(shown.containsAll(Arrays.asList("c5", "c6")));
    // The shown and hidden comments together must account for all six.
    assertEquals(6, shown.size() + h.getHiddenCommentSet().size());

    // the configured order, reversed on demand
    List<AbstractDBComment> order = new ArrayList<AbstractDBComment>(manager.getDBCommentSet(pub, reader));
    props("jcmsplugin.dbcomment.reverse-order", "true");
    List<AbstractDBComment> reversed = new ArrayList<AbstractDBComment>(manager.getDBCommentSet(pub, reader));
    Collections.reverse(reversed);
    assertEquals(order, reversed);
  }

  @Test
  public void unknownIdRules() throws Exception {
    // a lookup of an id that names no data finds nothing, so the code's own null handling runs
    props("jcmsplugin.dbcomment.edit-commentable.enabled", "true");
    // Toggling an id that names no publication must return without throwing.
    manager.toggleCommentable("unknown", author);
    Group privateGroup = new Group();
    channel.load(privateGroup);
    reader.addGroup(privateGroup);
    props("jcmsplugin.dbcomment.private-comment.group", privateGroup.getId());
    // The group property first names a real group that reader belongs to, then an unknown id.
    // After the change, reader must no longer read private comments.
    props("jcmsplugin.dbcomment.private-comment.group", "unknown");
    assertFalse(manager.canReadPrivateComment(reader));

    // a scheduled statistics run over a comment whose target is gone
    Content gone = content("Gone", author);
    DBComment orphan = comment(gone, reader, "x", 1000, 0);
    // The content is removed from the store directly, leaving the comment in the database with a
    // target id that names nothing.
    channel.getStore().delete(gone);
    assertNull(orphan.getTargetContent());
    // A clone of the first registered statistics agent runs with a StatisticContext built with
    // true. The orphan's target must be absent from the top list.
    AnalyticsAgent agent = (AnalyticsAgent) PluginManager.getPluginManager().getComponents("statisticagent").get(0);
    DBCommentReportMetric top = (DBCommentReportMetric) AnalyticsManager.run(agent.clone(), new StatisticContext(true), null);
    assertFalse(top.getPubCommentTop().containsKey(gone.getId()));
  }

  @Test
  public void statisticsRules() throws Exception {
    // The content elsewhere lives in a second workspace and has one comment, so that the workspace
    // scope below can be told apart from pub.
    Workspace otherWs = new Workspace();
    channel.load(otherWs);
    Content elsewhere = new Content();
    elsewhere.setTitle("Elsewhere");
    elsewhere.setWorkspace(otherWs);
    channel.load(elsewhere);
    comment(pub, reader, "a", 1000, 0);
    comment(elsewhere, reader, "b", 2000, 0);
    AnalyticsAgent agent = (AnalyticsAgent) PluginManager.getPluginManager().getComponents("statisticagent").get(0);

    // A StatisticContext built with false gives an empty top list.
    DBCommentReportMetric onDemand = (DBCommentReportMetric) AnalyticsManager.run(agent.clone(), new StatisticContext(false), null);
    assertTrue(onDemand.getPubCommentTop().isEmpty());

    // A clone limited to otherWs counts only the comment on elsewhere, giving exactly one entry,
    // 1|Elsewhere.
    AnalyticsAgent wsAgent = (AnalyticsAgent) agent.clone();
    wsAgent.setWorkspace(otherWs);
    DBCommentReportMetric top = (DBCommentReportMetric) AnalyticsManager.run(wsAgent, new StatisticContext(true), null);
    assertEquals(Collections.singletonMap(elsewhere.getId(), "1|Elsewhere"), top.getPubCommentTop());
  }
}
