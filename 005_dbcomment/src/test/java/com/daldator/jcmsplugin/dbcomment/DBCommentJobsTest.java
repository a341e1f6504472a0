/*
 * Plays each job a user or the host asks of the comment plug-in and checks the visible outcome:
 * what gets stored, who is alerted, who may read or edit, what is displayed, and what is counted.
 * Every test starts from the workspace, members and Article content that the base class builds
 * before it runs. Each test changes behaviour only through channel properties, which the base
 * resets afterwards. Posts go through the page-playing post helper. Other comments are saved
 * directly with comment() and given explicit dates and statuses, so that order and visibility are
 * fixed.
 */
package com.daldator.jcmsplugin.dbcomment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.context.PageMock;

import generated.DBComment;
import generated.EditDBCommentHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** One test a job, played as the host plays it. */
public class DBCommentJobsTest extends DBCommentTestBase {

  @Test
  public void postComment() throws Exception {
    // Both opCreate and opComment are sent; DBCommentRulesTest shows that without opComment
    // nothing is stored. No title is posted, so the default title built from the target's title,
    // "Comment on Article", is expected.
    EditDBCommentHandler h = post(reader, "opCreate", "true", "opComment", "true", "targetContentId", pub.getId(), "description", "Nice");
    assertTrue(h.getPublication().isInDatabase());
    List<DBComment> list = stored(pub);
    assertEquals(1, list.size());
    DBComment c = list.get(0);
    assertEquals("Nice", c.getDescription());
    // Neither the workspace nor the author is posted. They are expected to come from the target
    // content and from the member the page was opened for.
    assertEquals(ws, c.getWorkspace());
    assertEquals(reader, c.getAuthor());
    assertEquals("Comment on Article", c.getTitle());

    // comments disabled on the target
    props("jcmsplugin.dbcomment.edit-commentable.enabled", "true");
    // The edit-commentable property is switched on before comments are disabled on pub. The
    // refused post then leaves a session warning, and the stored list stays at the one earlier
    // comment.
    manager.disableComment(pub, author);
    h = post(reader, "opCreate", "true", "opComment", "true", "targetContentId", pub.getId(), "description", "Again");
    assertEquals("Comments are disabled on this content.", channel.getCurrentServletRequest().getSession().getAttribute("warningMsg"));
    assertEquals(1, stored(pub).size());

    // anonymous comment without a name
    props("jcmsplugin.dbcomment.anonymous", "true", "channel.default-author", author.getId());
    // A second content keeps stored(other) free of pub's comments. The first anonymous post is
    // refused, so get(0) below is the only comment on it.
    Content other = content("Other", author);
    post(null, "opCreate", "true", "opComment", "true", "targetContentId", other.getId(),
        "email", "anon@example.org", "description", "Hi");
    assertEquals("The field Name is empty.", channel.getCurrentServletRequest().getSession().getAttribute("warningMsg"));

    // anonymous comment with a name and an e-mail but no title: the default title, in the channel's language
    post(null, "opCreate", "true", "opComment", "true", "targetContentId", other.getId(),
        "name", "Anon", "email", "anon@example.org", "description", "Hi");
    assertEquals("Comment on Other", stored(other).get(0).getTitle());
  }

  @Test
  public void alerts() {
    // Four members follow pub, but only three of them may read it. The outsider follows without
    // read rights, the reader posts the comment, and the mentioned member both follows pub and is
    // named in the text.
    Member follower = member("follower");
    Member outsider = member("outsider");
    Member mentioned = member("mentioned");
    pub.addFollower(follower);
    pub.addFollower(outsider);
    pub.addFollower(reader);
    pub.addFollower(mentioned);
    pub.setAuthorizedMemberSet(new HashSet<Member>(Arrays.asList(follower, reader, mentioned)));

    DBComment c = new DBComment();
    c.setTargetContent(pub);
    c.setAuthor(reader);
    c.setDescription("Hello @mentioned");
    Map<String, Object> ctx = new HashMap<String, Object>();
    // The context asks for mention alerts and supplies the set of mentioned members. After the
    // create, the send-mention flag is expected to have been turned to false.
    ctx.put("jcms.ctxt.mention.send-mention", true);
    ctx.put("jcms.ctxt.mention.mentionedMemberSet", new HashSet<Member>(Collections.singleton(mentioned)));
    assertFalse(c.checkAndPerformCreate(reader, ctx).hasFailed());

    // The mentioned follower gets only new-mention, not new-comment as well. The outsider gets
    // nothing because he lacks read rights, and the poster gets nothing about his own comment.
    assertEquals(Arrays.asList("new-comment"), alerts(follower, c));
    assertEquals(Arrays.asList("new-mention"), alerts(mentioned, c));
    assertTrue(alerts(outsider, c).isEmpty());
    assertTrue(alerts(reader, c).isEmpty());
    assertEquals(Boolean.FALSE, ctx.get("jcms.ctxt.mention.send-mention"));
  }

  @Test
  public void rights() {
    Group privateGroup = new Group();
    channel.load(privateGroup);
    Member insider = member("insider");
    insider.addGroup(privateGroup);
    // With the private group configured, a private comment is readable by members of that group
    // and by the default admin. It is not readable by author, even though he wrote the commented
    // content.
    props("jcmsplugin.dbcomment.private-comment.group", privateGroup.getId());
    DBComment priv = comment(pub, reader, "secret", 1000, 0);
    priv.setPrivateComment(true);
    assertTrue(priv.canBeReadBy(insider));
    assertTrue(priv.canBeReadBy(channel.getDefaultAdmin()));
    assertFalse(priv.canBeReadBy(author));

    // A comment saved with status -1 is invisible to others. Its own author can read it, but a
    // workspace member outside any role cannot.
    DBComment hidden = comment(pub, reader, "draft", 2000, -1);
    assertTrue(hidden.canBeReadBy(reader));
    assertFalse(hidden.canBeReadBy(insider));

    // author wrote pub, not the comment. Only once types-rights is on may he work on it, and
    // insider still may not.
    assertFalse(author.canWorkOn(hidden));
    props("jcmsplugin.dbcomment.types-rights", "true");
    assertTrue(author.canWorkOn(hidden));
    assertFalse(insider.canWorkOn(hidden));
  }

  @Test
  public void editModeration() {
    props("jcmsplugin.dbcomment.edit-moderation.enabled", "true");
    DBComment c = comment(pub, reader, "first", 1000, 0);
    // getUpdateInstance gives a working copy. The stored comment is read back afterwards to check
    // that the refused update did not reach the database.
    DBComment copy = (DBComment) c.getUpdateInstance();
    copy.setDescription("changed");
    // The update is tried by the target's author, not the comment's. DBCommentRulesTest shows that
    // the comment's own author, and a change that leaves the text alone, both pass.
    ControllerStatus cs = copy.checkAndPerformUpdate(author);
    assertTrue(cs.hasFailed());
    assertEquals("Only the author can change the text of this comment.", cs.getMessage("en"));
    assertEquals("first", stored(pub).get(0).getDescription());
    assertFalse(manager.canEditCommentDescription(author, c));
  }

  @Test
  public void commentableFlag() {
    props("jcmsplugin.dbcomment.edit-commentable.enabled", "true");
    Content created = new Content();
    created.setTitle("New");
    created.setWorkspace(ws);
    created.setAuthor(author);
    // performCreate runs the write pipeline, which is expected to stamp the commentable extra data
    // with the default value "true".
    created.performCreate(author);
    assertEquals("true", created.getExtraData("extra.Publication.jcmsplugin.dbcomment.commentable"));
    assertFalse(manager.isCommentDisabled(created));
    assertTrue(manager.canComment(reader, created));

    // toggleCommentable works on an id, so the content is fetched from the channel again before it
    // is checked.
    manager.toggleCommentable(created.getId(), author);
    Content now = (Content) channel.getPublication(created.getId());
    assertTrue(manager.isCommentDisabled(now));
    assertFalse(manager.canComment(reader, now));
    manager.enableComment(now, author);
    assertFalse(manager.isCommentDisabled(channel.getPublication(created.getId())));

    // With the default set to "false", new content starts with comments disabled, even though no
    // title or author was set.
    props("jcmsplugin.dbcomment.commentable-default-value", "false");
    Content closed = new Content();
    closed.setWorkspace(ws);
    closed.performCreate(author);
    assertTrue(manager.isCommentDisabled(closed));
  }

  @Test
  public void showComments() {
    // Five visible comments are dated 1000 to 5000 ms. A sixth, saved with a different status, is
    // expected to be left out of both the count and the reader's set.
    props("jcmsplugin.dbcomment.smart.comment-display.enabled", "true");
    for (int i = 1; i <= 5; i++) {
      comment(pub, author, "c" + i, i * 1000L, 0);
    }
    comment(pub, author, "trashed", 9000, 1884);
    assertEquals(5, manager.getDBCommentCount(pub));
    assertEquals(5, manager.getDBCommentSet(pub, reader).size());

    PageMock.open(reader);
    DBCommentHandler h = new DBCommentHandler();
    h.setPub(pub);
    // The default displayed-comment-count is 3 (see DEFAULTS). The three newest, c3 to c5, are
    // shown, and the two oldest are hidden. The hidden set is ordered newest first, hence "c2 c1
    // ".
    h.compute();
    assertEquals(3, h.getDisplayedCommentSet().size());
    assertEquals(2, h.getHiddenCommentSet().size());
    String hidden = "";
    for (AbstractDBComment c : h.getHiddenCommentSet()) {
      hidden += c.getDescription() + " ";
    }
    assertEquals("c2 c1 ", hidden);

    h = new DBCommentHandler();
    h.setPub(pub);
    h.setDisplayAllComments(true);
    h.compute();
    assertEquals(5, h.getDisplayedCommentSet().size());
    // Asking for every comment leaves the hidden set null, not empty.
    assertNull(h.getHiddenCommentSet());

    // a publication never updated: the count is the reader's (6 readable, 1 pending he can't see)
    props("jcmsplugin.dbcomment.displayed-comment-count", "2");
    Content created = new Content();
    created.setWorkspace(ws);
    created.performCreate(author);
    for (int i = 1; i <= 6; i++) {
      comment(created, author, "c" + i, i * 1000L, 0);
    }
    comment(created, author, "pending", 7000, -1);
    h = new DBCommentHandler();
    h.setPub(created);
    h.compute();
    // With a count of 2, the six readable comments split into 2 shown and 4 hidden. The pending
    // comment is in neither set.
    assertEquals(2, h.getDisplayedCommentSet().size());
    assertEquals(4, h.getHiddenCommentSet().size());
  }

  @Test
  public void cascadeDelete() {
    comment(pub, reader, "a", 1000, 0);
    comment(pub, author, "b", 2000, 0);
    assertEquals(2, stored(pub).size());
    // Deleting the target through the write pipeline is expected to delete its comments as well
    // and to bring the manager's count down to 0.
    pub.performDelete(channel.getDefaultAdmin());
    assertTrue(stored(pub).isEmpty());
    assertEquals(0, manager.getDBCommentCount(pub));
  }

  @Test
  public void privateComments() {
    Group privateGroup = new Group();
    channel.load(privateGroup);
    reader.addGroup(privateGroup);
    props("jcmsplugin.dbcomment.private-comment.group", privateGroup.getId());
    // The right to read private comments depends only on the configured group. The right to
    // publish them also needs the enabled property, and author, who is outside the group, gets
    // neither.
    assertTrue(manager.canReadPrivateComment(reader));
    assertFalse(manager.canReadPrivateComment(author));
    assertTrue(manager.canReadPrivateComment(privateGroup));
    assertFalse(manager.canReadPrivateComment(wsGroup));
    assertFalse(manager.canPublishPrivateComment(reader));
    props("jcmsplugin.dbcomment.private-comment.enabled", "true");
    assertTrue(manager.canPublishPrivateComment(reader));
    assertFalse(manager.canPublishPrivateComment(author));
  }

  @Test
  public void statistics() throws Exception {
    Content other = content("Other", author);
    comment(pub, reader, "a", 1000, 0);
    comment(pub, author, "b", 2000, 0);
    comment(pub, reader, "c", 3000, -1);
    comment(other, reader, "d", 4000, 0);
    DBCommentReportMetric metric = null;
    // Keeps the last DBCommentReportMetric among all the metrics the analysis returns.
    // assertNotNull below fails if there is none.
    for (AbstractReportMetric m : AnalyticsManager.analyze(true, null)) {
      if (m instanceof DBCommentReportMetric) {
        metric = (DBCommentReportMetric) m;
      }
    }
    assertNotNull(metric);
    // Values read count|title. pub has three comments, but c has status -1 and is not counted, so
    // the value is 2|Article.
    assertEquals("2|Article", metric.getPubCommentTop().get(pub.getId()));
    assertEquals("1|Other", metric.getPubCommentTop().get(other.getId()));
  }
}
