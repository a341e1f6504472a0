/*
 * Drives the blog pages through their handlers and checks the BlogManager queries they rest on.
 * Each test builds its data with the base helpers, sets the request with page, submits a handler,
 * and then reads back the handler's results, the stored data or the session messages.
 */
package com.daldator.jcmsplugin.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.categorybrowser.CategoryBrowser;
import com.daldator.jcms.categorybrowser.CategoryBrowserContext;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.upload.DocUploadInfo;

import generated.Blog;
import generated.BlogPost;
import generated.DBComment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

/** The blog pages and the BlogManager queries they rest on, one test each. */
public class BlogPagesTest extends BlogTestBase {

  @Test
  public void managePostsPageListsDraftsToo() throws Exception {
    Member owner = member("mOwner", attendees);
    Blog blog = blog("Managed", owner, blogosphere);
    post(blog, "published", owner, 0);
    post(blog, "draft", owner, -100);
    // The owner opens the manage-posts page of his blog: it counts as the handle page, he may
    // handle posts, and the draft is listed beside the published post.
    page(owner, blogosphere, true, "blog", blog.getId());
    BlogHandlePostsHandler handler = new BlogHandlePostsHandler();
    submit(handler);
    assertTrue(handler.isHandlePostPage());
    assertTrue(handler.canHandlePosts());
    assertEquals(Arrays.asList("draft", "published"), BlogRulesTest.titles(handler));
  }

  @Test
  public void postFullDisplayFindsTheBlogAndRelatedPosts() throws Exception {
    Member owner = member("fOwner", attendees);
    Blog blog = blog("Full", owner, blogosphere);
    Category cat = category("shared", bdpRoot);
    // main and related share cat, while unrelated has none, so the related collection of main
    // holds just related.
    BlogPost post = post(blog, "main", owner, 0, cat);
    post(blog, "related", owner, 0, cat);
    post(blog, "unrelated", owner, 0);
    page(owner, blogosphere, true, "blogPost", post.getId());
    BlogPostDisplayHandler handler = new BlogPostDisplayHandler();
    submit(handler);
    assertEquals(blog, handler.getAvailableBlog());
    assertEquals(1, handler.getPubRelatedCollection().size());
    assertEquals("related", ((BlogPost) handler.getPubRelatedCollection().iterator().next()).getTitle());
  }

  @Test
  public void followAndUnfollowABlog() throws Exception {
    Member fan = member("followFan");
    Blog blog = blog("Followed", member("followOwner"), blogosphere);
    // Following answers with a JSON body of status 200 and a null message; unfollowing undoes it.
    page(fan, blogosphere, true, "blog", blog.getId(), "opFollow", "true");
    BlogActionHandler follow = new BlogActionHandler();
    assertTrue(submit(follow));
    assertEquals("{\"message\":null,\"status\":200}", follow.getJsonResponse());
    assertTrue(blog.isFollowedBy(fan));
    page(fan, blogosphere, true, "blog", blog.getId(), "opUnfollow", "true");
    assertTrue(submit(new BlogActionHandler()));
    assertFalse(blog.isFollowedBy(fan));
    // With no member, the follow is refused and the JSON carries 403.
    page(null, blogosphere, true, "blog", blog.getId(), "opFollow", "true");
    BlogActionHandler anonymous = new BlogActionHandler();
    assertFalse(submit(anonymous));
    assertTrue(anonymous.getJsonResponse().contains("403"));
  }

  @Test
  public void setBlogAuthorsReplacesTheBloggerGroup() throws Exception {
    Member owner = member("aOwner");
    Group bloggers = new Group();
    channel.load(bloggers);
    Member old = member("aOld", bloggers);
    Member added = member("aNew");
    Blog blog = blog("Team blog", owner, blogosphere);
    blog.setBloggerGroup(bloggers);
    // The authors form replaces the blogger group's members with the submitted ones, so aNew joins
    // and aOld leaves; the blog is handed to the handler directly, not by a request parameter.
    page(owner, blogosphere, true, "authors", added.getId(), "opUpdate", "x");
    EditBlogAuthorHandler handler = new EditBlogAuthorHandler();
    handler.setBlog(blog);
    assertTrue(submit(handler));
    assertTrue(channel.getMember(added.getId()).belongsToGroup(bloggers));
    assertFalse(channel.getMember(old.getId()).belongsToGroup(bloggers));
  }

  @Test
  public void addCategoriesUnderTheBlogRoot() throws Exception {
    Category root = category("blogRoot", bdpRoot);
    // The names "a, b" give two children a and b under the chosen root; they are sorted before the
    // compare so the order of the child set is not checked.
    page(channel.getDefaultAdmin(), blogosphere, true, "catRootId", root.getId(), "catName", "a, b", "opCreate", "x");
    assertTrue(submit(new EditBlogCategoryHandler()));
    assertEquals(Arrays.asList("a", "b"), root.getChildrenSet().stream().map(Category::getName).sorted().collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void categoryBrowserLinksToTheBlogFilteredByTheCategory() {
    Member owner = member("cbOwner");
    Blog blog = blog("Browsed", owner, blogosphere);
    Category blogCat = category("blogCat", bdpRoot);
    // The blog's category is blogCat and the post sits in sub beneath it: the browser accepts sub
    // and links to the blog's page filtered by sub's id, but it does not accept blogCat itself.
    blog.setCategories(new Category[] { blogCat });
    Category sub = category("sub", blogCat);
    BlogPost post = post(blog, "in sub", owner, 0, sub);
    CategoryBrowser browser = (CategoryBrowser) PluginManager.getPluginManager().getComponents("categorybrowser").stream()
        .filter(c -> c instanceof BlogCategoryBrowser).findFirst().get();
    CategoryBrowserContext ctx = new CategoryBrowserContext(post, sub, Locale.ENGLISH);
    assertTrue(browser.accept(ctx));
    assertEquals(blog.getDisplayUrl(Locale.ENGLISH) + "?blogCategories=" + sub.getId(), browser.getUrl(ctx));
    assertFalse(browser.accept(new CategoryBrowserContext(post, blogCat, Locale.ENGLISH)));
  }

  @Test
  public void legacyPostsAreImportedAndTakeTheirComments() throws Exception {
    Member owner = member("lOwner");
    Blog blog = blog("Legacy", owner, blogosphere);
    // A plain content stands for the legacy post, with a comment in the database that targets it.
    Content old = new Content();
    old.setTitle("old post");
    channel.load(old);
    DBComment comment = new DBComment();
    comment.setTargetContentId(old.getId());
    comment.setAuthor(owner);
    HibernateUtil.save(comment);
    File file = File.createTempFile("blog411", ".txt");
    // One pipe-separated line: type, old id, blog id, three date-times, 0, author id, workspace
    // id, an empty field, title and content; the markers in the content come back as a newline and
    // a pipe, as the assertion below shows.
    Files.write(file.toPath(), ("BlogPost|" + old.getId() + "|" + blog.getId() + "|2015-03-02 14:05:00|2015-03-02 14:05:00|"
        + "2015-03-02 14:05:00|0|" + owner.getId() + "|" + blogosphere.getId() + "||Imported|line\u00a7LF\u00a7a\u00a7PIPE\u00a7b\n")
        .getBytes(StandardCharsets.UTF_8));
    JcmsContext ctx = page(channel.getDefaultAdmin(), blogosphere, false, "opLoad", "x");
    // The file is handed to the handler as an upload under the file parameter.
    ctx.getRequest().setAttribute(DocUploadInfo.ATTRIBUTE_PREFIX + "file", new DocUploadInfo(file, 0));
    LoadBlog411DataHandler handler = new LoadBlog411DataHandler();
    assertTrue(submit(handler));

    // The imported post belongs to the blog, its content reads line, newline, a|b, and the old
    // comment now targets the new id.
    BlogPost imported = (BlogPost) HibernateUtil.query(BlogPost.class, "title", "Imported").get(0);
    assertEquals(blog, imported.getBlog());
    assertEquals("line\na|b", imported.getContent());
    assertEquals(imported.getId(), ((DBComment) HibernateUtil.getData(comment.getId())).getTargetContentId());
    // The report file maps the old id to the new id.
    Properties saved = new Properties();
    try (InputStream in = new FileInputStream(channel.getRealPath(Blog411DataLoadReport.SAVE_PATH))) {
      saved.load(in);
    }
    assertEquals(imported.getId(), saved.getProperty(old.getId()));
    assertTrue(((String) handler.getRequest().getSession().getAttribute("infoMsg")).startsWith("1 data loaded"));

    // a second load reports only its own pairs
    Content older = new Content();
    older.setTitle("older post");
    channel.load(older);
    Files.write(file.toPath(), ("BlogPost|" + older.getId() + "|" + blog.getId() + "||||0|" + owner.getId() + "|"
        + blogosphere.getId() + "||Again|x\n").getBytes(StandardCharsets.UTF_8));
    // Loading again straight through the loader rewrites the report file, so it holds the second
    // pair alone.
    Blog411DataLoader.getInstance().load(file);
    Properties second = new Properties();
    try (InputStream in = new FileInputStream(channel.getRealPath(Blog411DataLoadReport.SAVE_PATH))) {
      second.load(in);
    }
    assertEquals(Collections.singleton(older.getId()), second.stringPropertyNames());
  }

  @Test
  public void bloggerAgreementIsCheckedOnceAccepted() {
    Content terms = new Content();
    terms.setTitle("Terms");
    channel.load(terms);
    // The terms' update date is set a minute in the past, so the acceptance made below is later
    // than it.
    terms.setUdate(new Date(System.currentTimeMillis() - 60000));
    Member blogger = member("agreeing");
    // Agreement is required and points to the terms: the check fails until acceptAgreement and
    // passes after it, and the title comes from the terms.
    props("jcmsplugin.blog.agreement.required", "true", "$id.jcmsplugin.blog.agreement.terms.pub", terms.getId());
    try {
      assertFalse(mgr.checkAgreement(blogger));
      mgr.acceptAgreement(blogger);
      assertTrue(mgr.checkAgreement(blogger));
      assertEquals("Terms", mgr.getAgreementTitle("en"));
    } finally {
      // Restoring the properties takes the agreement requirement off again.
      props("jcmsplugin.blog.agreement.required", "false", "$id.jcmsplugin.blog.agreement.terms.pub", "");
    }
  }

  @Test
  public void managerQueriesAnswerForTheMember() {
    Member owner = member("qmOwner", attendees);
    Member stranger = member("qmStranger");
    AbstractBlog blog = mgr.createBlogFromRequest("Queried", "d", owner, channel.getDefaultAdmin());
    Blog other = blog("Other", stranger, blogosphere);
    // Two published posts and one draft: the owner's post count is 3 with the draft, while the
    // page result sorted by pdate totals 2.
    post((Blog) blog, "one", owner, 0);
    post((Blog) blog, "two", owner, 0);
    post((Blog) blog, "draft", owner, -100);
    assertEquals(blog, mgr.getMemberBlog(owner));
    assertEquals(new java.util.HashSet<AbstractBlog>(Arrays.asList(blog)), mgr.getMemberBlogSet(owner, owner));
    assertEquals(3, mgr.getMemberBlogPostCount(owner, owner, blog));
    assertEquals(2, mgr.getMemberBlogPostPageResult("pdate", true, 0, 10, owner, owner, blog).getTotalSize());
    // The owner already has a blog, so he cannot create another; he may publish in his own blog
    // but not in stranger's, and a member with no blog gets null.
    assertFalse(mgr.canCreateBlogInBlogosphere(owner));
    assertTrue(mgr.canPublishPostInBlog(owner, blog));
    assertFalse(mgr.canPublishPostInBlog(owner, other));
    assertNull(mgr.getMemberBlog(member("qmNobody")));
  }
}
