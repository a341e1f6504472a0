/*
 * Checks the blog rules the plug-in adds to the host: who may work on and read blogs and posts,
 * which portal and templates display them, how the post list filters, and BlogManager's creation,
 * request and draft rules. One test turns on the category rights plug-in's propagate-rights flag
 * and checks the extended read rights of the stored posts. Tests change channel properties with
 * props, and some put them back in finally.
 */
package com.daldator.jcmsplugin.blog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.vote.VoteManager;
import com.daldator.jcms.workspace.Workspace;

import generated.Blog;
import generated.BlogPost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;

/** The blog rules, and the category rights plug-in's propagate-rights switch on blog posts. */
public class BlogRulesTest extends BlogTestBase {

  /** An application portal, loaded as at start-up. */
  public static class AppPortal extends Portlet implements PortalInterface {
  }

  @Test
  public void onlyAdminsAndAuthorWorkOnABlogosphereBlogAndPostReadingFollowsTheBlog() {
    // Only the owner and a workspace admin may work on the blog; another attendee may not.
    Member owner = member("rOwner", attendees);
    Member other = member("rOther", attendees);
    Member wsAdmin = member("rWsAdmin");
    blogosphere.addAdmin(wsAdmin);
    Blog blog = blog("Private", owner, blogosphere);
    assertTrue(owner.canWorkOn(blog));
    assertTrue(wsAdmin.canWorkOn(blog));
    assertFalse(other.canWorkOn(blog));

    // A published post is readable as the blog is: restricting the blog's authorized members to
    // the owner shuts other out.
    BlogPost post = post(blog, "p", owner, 0);
    assertTrue(post.canBeReadBy(other));
    blog.setAuthorizedMemberSet(new HashSet<Member>(Arrays.asList(owner)));
    assertFalse(post.canBeReadBy(other));
    assertTrue(post.canBeReadBy(owner));
    // A draft stays hidden from other even once the blog's restriction is lifted.
    BlogPost draft = post(blog, "d", owner, -100);
    blog.setAuthorizedMemberSet(null);
    assertFalse(draft.canBeReadBy(other));
  }

  @Test
  public void displayGoesToTheAppPortalAndTheFrontEditTemplate() {
    // The app portal is loaded and named by the $id.jcms.portal.app property, and a front-office
    // context is made current before the display is checked.
    AppPortal app = new AppPortal();
    channel.load(app);
    props("$id.jcms.portal.app", app.getId());
    Blog blog = blog("Shown", member("sOwner"), blogosphere);
    JcmsJspContext jsp = new JcmsJspContext(PageMock.request(null), PageMock.response(), null);
    jsp.setInFrontOffice(true);
    com.daldator.jcms.Channel.setCurrentJcmsContext(jsp);
    // Displaying a blog in the front office goes to the app portal and sets skipHeader on the
    // request.
    DisplayContext dc = PolicyManager.getInstance().checkDisplay(blog, null);
    assertEquals(app, dc.getPortal());
    assertEquals(Boolean.TRUE, jsp.getRequest().getAttribute("skipHeader"));
    // Blog edits use the editFront template; with old-full-display on, the full display of posts
    // uses fullold, and the finally turns it back off.
    assertEquals("editFront", PolicyManager.getInstance().getTemplateUsage(Blog.class, "edit"));
    props("jcmsplugin.blog.old-full-display", "true");
    try {
      assertEquals("fullold", PolicyManager.getInstance().getTemplateUsage(BlogPost.class, "full"));
    } finally {
      props("jcmsplugin.blog.old-full-display", "false");
    }
  }

  @Test
  public void postListFiltersStoredPosts() throws Exception {
    Member owner = member("qOwner", attendees);
    Member reader = member("qReader");
    Blog blog = blog("Searched", owner, blogosphere);
    Category tech = category("tech", bdpRoot);
    // Of the four posts, only Java news and Cooking are published in this blog; the draft and the
    // post of Elsewhere must not show in the reader's list.
    post(blog, "Java news", owner, 0, tech);
    BlogPost cooking = post(blog, "Cooking", owner, 0);
    post(blog, "Java draft", owner, -100);
    post(blog("Elsewhere", owner, blogosphere), "Java elsewhere", owner, 0);

    // A text search for java finds Java news alone, whatever the case, leaving out the draft and
    // the other blog's post.
    page(reader, blogosphere, true, "blog", blog.getId(), "blogText", "java");
    BlogPostQueryHandler byText = new BlogPostQueryHandler();
    submit(byText);
    assertEquals(Arrays.asList("Java news"), titles(byText));

    page(reader, blogosphere, true, "blog", blog.getId(), "blogCategories", tech.getId());
    BlogPostQueryHandler byCat = new BlogPostQueryHandler();
    submit(byCat);
    assertEquals(Arrays.asList("Java news"), titles(byCat));
    // the form parameters rebuilt from the filters keep every category and status chosen
    Category sport = category("sport", bdpRoot);
    // Categories are compared as sets, so their order is not checked, while the statuses must come
    // back in the order given.
    byCat.setBlogCategories(new String[] { tech.getId(), sport.getId() });
    byCat.setBlogPstatus(new String[] { "0", "-100" });
    assertEquals(new HashSet<String>(Arrays.asList(tech.getId(), sport.getId())),
        new HashSet<String>(Arrays.asList(byCat.getAllFormParameters().get("blogCategories"))));
    assertArrayEquals(new String[] { "0", "-100" }, byCat.getAllFormParameters().get("blogPstatus"));

    // The owner asking for his own drafts sees just the draft.
    page(owner, blogosphere, true, "blog", blog.getId(), "blogDraft", "true", "blogAuthor", owner.getId());
    BlogPostQueryHandler drafts = new BlogPostQueryHandler();
    submit(drafts);
    assertEquals(Arrays.asList("Java draft"), titles(drafts));

    // A page size of 1 gives one row out of a total of 2 readable posts.
    page(reader, blogosphere, true, "blog", blog.getId(), "blogAppPager_pageSize", "1");
    BlogPostQueryHandler paged = new BlogPostQueryHandler();
    submit(paged);
    assertEquals(1, paged.getBlogPostPageResult().getResultList().size());
    assertEquals(2, paged.getBlogPostPageResult().getTotalSize());

    // One up vote on Cooking puts it first when sorting by voteScore.
    VoteManager.getInstance().performVote(cooking, reader, true);
    page(reader, blogosphere, true, "blog", blog.getId(), "blogAppPager_sort", "voteScore");
    BlogPostQueryHandler byVotes = new BlogPostQueryHandler();
    submit(byVotes);
    assertEquals("Cooking", byVotes.getBlogPostPageResult().getResultList().get(0).getTitle());
  }

  /**
   * Titles are sorted so the checks do not depend on the result order.
   */
  static java.util.List<String> titles(BlogPostQueryHandler handler) {
    return handler.getBlogPostPageResult().getResultList().stream().map(p -> p.getTitle()).sorted().collect(Collectors.toList());
  }

  /**
   * The category rights plug-in: switching propagate-rights recomputes the stored posts in the category
   * (the spaces plug-in is loaded too: its database types are scanned with the posts).
   */
  @Test
  public void propagateRightsSwitchRecomputesExtendedReadRightsOfPosts() {
    Group team = new Group();
    Workspace ws = workspace("Crp", team);
    Member owner = member("cOwner", team);
    Category cat = category("crp", ws.getCatSet().iterator().next());
    Blog blog = blog("Crp blog", owner, ws);
    BlogPost post = new BlogPost();
    post.setBlog(blog);
    post.setTitle("restricted");
    post.setAuthor(owner);
    post.setWorkspace(ws);
    post.setCategories(new Category[] { cat });
    post.setAuthorizedMemberSet(new HashSet<Member>(Arrays.asList(owner)));
    // The restricted post is saved straight to the database with only the owner authorized; the
    // open post has no restriction.
    HibernateUtil.save(post);
    BlogPost open = post(blog, "open", owner, 0, cat);
    // Clearing the session makes the later reads load the posts from the database and not from the
    // session's copies.
    HibernateUtil.getSession().clear();

    Category update = (Category) cat.getUpdateInstance();
    // Turning on propagate-rights for cat sets the extended read rights flag on the restricted
    // post but not on the open one.
    update.setExtraData("extra.Category.jcmsplugin.categoryrights.propagate-rights", "true");
    update.performUpdate(channel.getDefaultAdmin());
    HibernateUtil.getSession().clear();
    assertTrue(((BlogPost) HibernateUtil.getData(post.getId())).getExtendedReadRights());
    assertFalse(((BlogPost) HibernateUtil.getData(open.getId())).getExtendedReadRights());
  }

  /** Who may open a blog in the blogosphere: not a member who has one, nor anyone when it is closed or missing. */
  @Test
  public void blogosphereCreationRules() {
    // plain lacks the blogospherecreation ACL, so he may only request a blog; allowed may create
    // one until he has one, and after that he may neither create nor request.
    Member plain = member("cPlain");
    Member allowed = member("cAllowed");
    allowed.getAclSet().add("admin/work/blogospherecreation");
    assertFalse(mgr.canCreateBlogInBlogosphere(plain));
    assertTrue(mgr.canCreateBlogInBlogosphere(allowed));
    assertTrue(mgr.canCreateBlogRequest(plain));
    mgr.createBlogFromRequest("Allowed's", "d", allowed, channel.getDefaultAdmin());
    assertFalse(mgr.canCreateBlogInBlogosphere(allowed));
    assertFalse(mgr.canCreateBlogRequest(allowed));
    // A closed blogosphere refuses requests, and with no blogosphere id even the admin cannot
    // create a blog.
    blogosphere.setClosed(true);
    assertFalse(mgr.canCreateBlogRequest(plain));
    props(BlogConstants.BLOGOSPHERE_VID, "");
    assertFalse(mgr.canCreateBlogInBlogosphere(channel.getDefaultAdmin()));
  }

  /** A request counts once made; its state tells accepted (60) from rejected (50). */
  @Test
  public void requestStateQueries() {
    Member asker = member("rsAsker");
    assertFalse(mgr.hasMemberMadeRequest(asker));
    assertFalse(mgr.isMemberRequestRejected(asker));
    assertFalse(mgr.isMemberRequestAccepted(asker));
    generated.BlogRequest request = new generated.BlogRequest();
    request.setTitle("Please");
    request.setSubmitMember(asker);
    request.setAuthor(asker);
    request.setWorkspace(blogosphere);
    // State 50 marks the request rejected: it counts as made and rejected, not accepted, and no
    // blog exists.
    request.setPstatus(50);
    HibernateUtil.save(request);
    assertTrue(mgr.hasMemberMadeRequest(asker));
    assertTrue(mgr.isMemberRequestRejected(asker));
    assertFalse(mgr.isMemberRequestAccepted(asker));
    assertNull(mgr.getMemberBlog(asker));
  }

  /** Drafts exist only with the draft workflow; only the author and admins see that a blog has some. */
  @Test
  public void draftRules() {
    Member owner = member("dOwner", attendees);
    Member other = member("dOther", attendees);
    Blog blog = blog("Drafty", owner, blogosphere);
    // Drafts may be published in the blogosphere but not in the default workspace.
    assertTrue(mgr.canPublishDraft(blogosphere, blog, owner));
    assertFalse(mgr.canPublishDraft(channel.getDefaultWorkspace(), blog, owner));
    post(blog, "d", owner, -100);
    // The owner sees that the blog has drafts and another attendee does not; the owner may reach
    // state 0 but not 60.
    assertTrue(mgr.canSeeDraftPosts(blog, owner));
    assertFalse(mgr.canSeeDraftPosts(blog, other));
    assertTrue(mgr.canReachState(blogosphere, blog, owner, 0));
    assertFalse(mgr.canReachState(blogosphere, blog, owner, 60));
  }
}
