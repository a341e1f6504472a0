/*
 * Plays the blog plug-in's jobs end to end against the test channel: start-up creation of groups
 * and portlets, a blog request accepted through its workflow state, blog creation through the
 * form, the rules on blog create, move and delete, and post creation, publishing, alerts and
 * deletion. Each request is set up with page before its handler is submitted. Later steps in a
 * test read back the data the earlier steps stored, so the steps within a test depend on their
 * order.
 */
package com.daldator.jcmsplugin.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.workspace.Workspace;

import generated.Blog;
import generated.BlogPost;
import generated.BlogRequest;
import generated.EditBlogHandler;
import generated.EditBlogPostHandler;
import generated.EditBlogRequestHandler;
import generated.PortletJsp;

import java.util.Collections;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.AppenderSkeleton;
import org.junit.Test;

/** The blog jobs, each played as the host plays it. */
public class BlogJobsTest extends BlogTestBase {

  @Test
  public void startUpCreatesGroupsAndPortletsOnlyWithABlogosphere() throws Exception {
    StringBuilder log = new StringBuilder();
    // Collects each rendered log message of the listener on its own line so the test can search
    // for the warning text; no layout is needed because only the rendered message is kept.
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent e) {
        log.append(e.getRenderedMessage()).append('\n');
      }
      public void close() {
      }
      public boolean requiresLayout() {
        return false;
      }
    };
    Logger.getLogger(BlogChannelListener.class).addAppender(appender);
    try {
      int workspaces = channel.getDataSet(Workspace.class).size();
      // With an empty blogosphere id, the listener must warn and create nothing: the workspace
      // count stays the same and no validators group exists.
      props(BlogConstants.BLOGOSPHERE_VID, "", BlogConstants.BLOGGER_ATTENDEES_GROUP_VID, "",
          BlogConstants.BLOGGER_VALIDATORS_GROUP_VID, "");
      new BlogChannelListener().initAfterStoreLoad();
      assertTrue(log.toString().contains("Blogosphere cannot be created"));
      assertEquals(workspaces, channel.getDataSet(Workspace.class).size());
      assertNull(channel.getGroup(BlogConstants.BLOGGER_VALIDATORS_GROUP_VID));

      // Once the blogosphere id names a real workspace, a second start-up must put the attendee
      // group in it, make the validators group with visibility 1, add the blogValidator role and
      // load a JSP portlet for each id in PORTLET_VIDS.
      props(BlogConstants.BLOGOSPHERE_VID, blogosphere.getId(), BlogConstants.PORTLET_BLOG_ADMIN, "");
      new BlogChannelListener().initAfterStoreLoad();
      Group created = channel.getGroup(BlogConstants.BLOGGER_ATTENDEES_GROUP_VID);
      assertNotNull(created);
      assertEquals(blogosphere, created.getWorkspace());
      Group validators = channel.getGroup(BlogConstants.BLOGGER_VALIDATORS_GROUP_VID);
      assertEquals(1, validators.getVisibility());
      assertTrue(channel.getWorkspace(blogosphere.getId()).getRoleMap().containsKey("blogValidator"));
      for (String vid : BlogConstants.PORTLET_VIDS) {
        assertNotNull(vid, channel.getData(PortletJsp.class, vid));
      }
      // The admin portlet's property was emptied above, yet the portlet must be found in the
      // blogosphere with the blog skin and the JSP named by its jcmsplugin.blog.jsp property.
      PortletJsp admin = channel.getData(PortletJsp.class, BlogConstants.PORTLET_BLOG_ADMIN);
      assertEquals(blogosphere, admin.getWorkspace());
      assertEquals("box.blogSkin", admin.getSkin());
      assertEquals(channel.getProperty("jcmsplugin.blog.jsp." + BlogConstants.PORTLET_BLOG_ADMIN), admin.getJsp());
    } finally {
      // Removing the appender keeps later tests from writing into this test's buffer.
      Logger.getLogger(BlogChannelListener.class).removeAppender(appender);
    }
  }

  @Test
  public void acceptedRequestCreatesTheMembersBlog() throws Exception {
    Member asker = member("asker");
    // The asker submits a request form from the blogosphere, and the stored request records him as
    // its submit member; the blog created later is his.
    page(asker, blogosphere, true, "opCreate", "true", "title", "Asker's notes", "description", "About things");
    EditBlogRequestHandler form = new EditBlogRequestHandler();
    assertTrue(submit(form));
    BlogRequest request = (BlogRequest) form.getPublication();
    assertEquals(asker, request.getSubmitMember());

    // Moving the request to state 60 (accepted) as the admin creates the blog from the request's
    // title and description and puts the asker into the attendee group.
    BlogRequest accepted = (BlogRequest) request.getUpdateInstance();
    accepted.setPstatus(60);
    accepted.performUpdate(channel.getDefaultAdmin());
    AbstractBlog blog = mgr.getMemberBlog(asker);
    assertEquals("Asker's notes", blog.getTitle());
    assertEquals("About things", blog.getDescription());
    assertTrue(asker.belongsToGroup(attendees));

    // Another member asking for the same title is refused, and the duplicate-same warning is left
    // in the session.
    page(member("other"), blogosphere, true, "opCreate", "true", "title", "Asker's notes");
    EditBlogRequestHandler duplicate = new EditBlogRequestHandler();
    assertFalse(submit(duplicate));
    assertEquals(channel.glp("en", "jcmsplugin.blog.warning.duplicate-same"), duplicate.getRequest().getSession().getAttribute("warningMsg"));

    // The form-submission workflow mail addressed to the asker about this request must not go out:
    // send returns false.
    MailMessage mail = new MailMessage("workflow.form-submission");
    mail.addToMember(asker);
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("workflow.publication", HibernateUtil.getData(request.getId()));
    assertFalse(mail.send(params));
  }

  @Test
  public void memberCreatesHisOneBlogThroughTheForm() throws Exception {
    Member blogger = member("blogger");
    // The blogospherecreation ACL lets the member add a blog of his own directly; it is submitted
    // from the default workspace, yet it must end up in the blogosphere.
    blogger.getAclSet().add("admin/work/blogospherecreation");
    page(blogger, channel.getDefaultWorkspace(), true, "opCreate", "true", "isMemberBlogAdd", "true", "title", "Mine",
        "description", "My blog");
    EditBlogHandler form = new EditBlogHandler();
    assertTrue(submit(form));
    AbstractBlog blog = mgr.getMemberBlog(blogger);
    assertEquals("Mine", blog.getTitle());
    assertEquals(blogosphere, blog.getWorkspace());

    // A member holds one blog: the second add fails with the already-has-blog warning.
    page(blogger, blogosphere, true, "opCreate", "true", "isMemberBlogAdd", "true", "title", "Second");
    EditBlogHandler again = new EditBlogHandler();
    assertFalse(submit(again));
    assertEquals(channel.glp("en", "jcmsplugin.blog.label.already-has-blog"), again.getRequest().getSession().getAttribute("warningMsg"));
  }

  @Test
  public void blogWriteRules() throws Exception {
    Member owner = member("owner");
    // A blog made from a request gets a category under bdpRoot, and its owner receives that
    // category as a root of his category right.
    AbstractBlog blog = mgr.createBlogFromRequest("Owner's", "d", owner, channel.getDefaultAdmin());
    Category blogCat = (Category) blog.getCategorySet().first();
    assertEquals(bdpRoot, blogCat.getParent());
    assertTrue(((CategoryRight) channel.getMember(owner.getId()).getRight(Category.class, false)).getRoots().contains(blogCat));

    // A second blog for the same author in the blogosphere is refused at create.
    Blog second = new Blog();
    second.setTitle("Another");
    second.setAuthor(owner);
    second.setWorkspace(blogosphere);
    assertTrue(second.checkAndPerformCreate(channel.getDefaultAdmin()).hasFailed());

    // Moving a blog to another workspace carries its posts along: the post read back from the
    // database is in wsB.
    Group team = new Group();
    Workspace wsA = workspace("A", team);
    Workspace wsB = workspace("B", new Group());
    Blog moved = blog("Team", owner, wsA);
    BlogPost post = post(moved, "p", owner, 0);
    Blog update = (Blog) moved.getUpdateInstance();
    update.setWorkspace(wsB);
    update.performUpdate(channel.getDefaultAdmin());
    assertEquals(wsB, ((BlogPost) HibernateUtil.getData(post.getId())).getWorkspace());

    // Deleting a blog deletes its posts in the database too.
    BlogPost doomed = post((Blog) blog, "gone", owner, 0);
    blog.performDelete(channel.getDefaultAdmin(), new HashMap<String, Object>());
    assertNull(HibernateUtil.getData(doomed.getId()));

    // a blog without a category of its own leaves the blogosphere's categories in place
    Blog bare = blog("Bare", member("bareOwner"), blogosphere);
    // kept sits directly under bdpRoot, not under a category of the blog, so both must survive the
    // delete.
    Category kept = category("kept", bdpRoot);
    bare.performDelete(channel.getDefaultAdmin(), new HashMap<String, Object>());
    assertNotNull(channel.getCategory(kept.getId()));
    assertNotNull(channel.getCategory(bdpRoot.getId()));
  }

  @Test
  public void postCreatedAsDraftOrPublishedThenDeletedThroughTheForm() throws Exception {
    Member owner = member("writer", attendees);
    Blog blog = blog("Writer's", owner, blogosphere);
    // opCreateDraft stores the post in the draft state -100; with notWysiwyg the newline in the
    // content becomes a br tag, so a\nb is stored as a<br />b.
    page(owner, blogosphere, true, "opCreateDraft", "x", "inFo", "true", "blog", blog.getId(), "title", "Draft",
        "content", "a\nb", "notWysiwyg", "true");
    EditBlogPostHandler draft = new EditBlogPostHandler();
    assertTrue(submit(draft));
    BlogPost saved = (BlogPost) HibernateUtil.getData(draft.getPublication().getId());
    assertEquals(-100, saved.getPstatus());
    assertEquals("a<br />b", saved.getContent());

    // opCreatePublished gives state 0 and sets a publication date.
    page(owner, blogosphere, true, "opCreatePublished", "x", "inFo", "true", "blog", blog.getId(), "title", "Out");
    EditBlogPostHandler published = new EditBlogPostHandler();
    assertTrue(submit(published));
    assertEquals(0, published.getPublication().getPstatus());
    assertNotNull(published.getPublication().getPdate());

    // Deleting through the form removes the row and redirects to the blog's display page.
    page(owner, blogosphere, true, "opDelete", "x", "id", saved.getId());
    EditBlogPostHandler delete = new EditBlogPostHandler();
    assertTrue(submit(delete));
    assertNull(HibernateUtil.getData(saved.getId()));
    assertEquals(blog.getDisplayUrl(null), delete.getRedirect());
  }

  @Test
  public void postRulesSetCategoryAndAlertFollowers() throws Exception {
    // Both members are attendees, but only poster owns the blog; fan just follows it.
    Member owner = member("poster", attendees);
    Member fan = member("fan", attendees);
    AbstractBlog blog = mgr.createBlogFromRequest("Poster's", "d", owner, channel.getDefaultAdmin());
    blog.addFollower(fan);
    // The post names only its blog, title and author, yet after create it is in the blogosphere,
    // filed under the blog's root category, and fan has exactly one new-blogpost alert.
    BlogPost post = new BlogPost();
    post.setBlog((Blog) blog);
    post.setTitle("News");
    post.setAuthor(owner);
    assertFalse(post.checkAndPerformCreate(owner).hasFailed());
    assertEquals(blogosphere, post.getWorkspace());
    assertTrue(post.hasCategory(mgr.getBlogRootCategory(blog)));
    assertEquals(1, Alert.getAlertList(fan).stream().filter(a -> "new-blogpost".equals(a.getName())).count());

    // A post created as a draft raises no alert; moving it from -100 to 0 raises the second one.
    BlogPost draft = new BlogPost();
    draft.setBlog((Blog) blog);
    draft.setTitle("Later");
    draft.setAuthor(owner);
    draft.setPstatus(-100);
    draft.performCreate(owner);
    assertEquals(1, Alert.getAlertList(fan).stream().filter(a -> "new-blogpost".equals(a.getName())).count());
    BlogPost out = (BlogPost) draft.getUpdateInstance();
    out.setPstatus(0);
    out.performUpdate(owner);
    assertEquals(2, Alert.getAlertList(fan).stream().filter(a -> "new-blogpost".equals(a.getName())).count());

    // an image the content shows gets the post's attached workspaces
    FileDocument image = new FileDocument();
    image.setTitle("Sea");
    image.setAuthor(owner);
    image.setWorkspace(blogosphere);
    channel.load(image);
    Workspace team = new Workspace();
    channel.load(team);
    BlogPost shown = new BlogPost();
    shown.setBlog((Blog) blog);
    shown.setTitle("Photos");
    shown.setAuthor(owner);
    // The img tag names the image by id in data-daldator-source; after the post is created, the
    // image's attached workspaces hold team.
    shown.setContent("<p><img src='sea.jpg' data-daldator-source='" + image.getId() + "'/></p>");
    shown.setAttachWorkspaceSet(Collections.singleton(team));
    assertFalse(shown.checkAndPerformCreate(owner).hasFailed());
    assertTrue(image.getAttachWorkspaceSet().contains(team));

    // fan is an attendee but not the blog's author, and his post in that blog is refused.
    BlogPost intruder = new BlogPost();
    intruder.setBlog((Blog) blog);
    intruder.setTitle("Not mine");
    intruder.setAuthor(fan);
    ControllerStatus status = intruder.checkAndPerformCreate(fan);
    assertTrue(status.hasFailed());
  }
}
