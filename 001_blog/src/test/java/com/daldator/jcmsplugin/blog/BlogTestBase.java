package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;

import generated.Blog;
import generated.BlogPost;
import generated.BlogRequest;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/**
 * Boots the host, then, behind the licence limit that keeps the start from making it, loads a blogosphere
 * workspace (with its root category and attendees group) as at start-up and points its $id properties at it.
 */
public abstract class BlogTestBase {

  protected static final Channel channel = Channel.getChannel();
  protected static final BlogManager mgr = BlogManager.getInstance();

  protected Workspace blogosphere;
  protected Category bdpRoot;
  protected Group attendees;

  @Before
  public void setUpBlogosphere() {
    bdpRoot = category("Blogosphere", channel.getRootCategory());
    blogosphere = new Workspace();
    blogosphere.setTitle("Blogosphere");
    blogosphere.addAdmin(channel.getDefaultAdmin());
    blogosphere.getCatSet().add(bdpRoot);
    blogosphere.setTypeWorkflow(BlogPost.class, WorkflowManager.getInstance().getWorkflow("wfdraft"));
    blogosphere.setTypeWorkflow(BlogRequest.class, WorkflowManager.getInstance().getWorkflow("wfblogrequest"));
    channel.load(blogosphere);
    attendees = new Group();
    attendees.setName("Bloggers");
    attendees.setWorkspace(blogosphere);
    channel.load(attendees);
    props(BlogConstants.BLOGOSPHERE_VID, blogosphere.getId(), BlogConstants.BLOGOSPHERE_CATROOT_VID, bdpRoot.getId(),
        BlogConstants.BLOGGER_ATTENDEES_GROUP_VID, attendees.getId());
  }

  @After
  public void tearDown() {
    Channel.setCurrentJcmsContext(null);
  }

  protected static void props(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    channel.updateAndSaveProperties(map);
  }

  protected static Member member(String name, Group... groups) {
    Member m = new Member();
    m.setName(name);
    m.setLogin(name);
    for (Group g : groups) {
      m.addGroup(g);
    }
    channel.load(m);
    return m;
  }

  protected static Category category(String name, Category parent) {
    Category cat = new Category();
    cat.setName(name);
    cat.setParent(parent);
    channel.load(cat);
    return cat;
  }

  /** A workspace (with a root category) whose group holds the members. */
  protected static Workspace workspace(String title, Group group) {
    Workspace ws = new Workspace();
    ws.setTitle(title);
    ws.getCatSet().add(category(title, channel.getRootCategory()));
    ws.setTypeWorkflow(BlogPost.class, WorkflowManager.getInstance().getWorkflow("wfdraft"));
    channel.load(ws);
    group.setWorkspace(ws);
    channel.load(group);
    return ws;
  }

  /** A blog loaded in the store as at start-up. */
  protected static Blog blog(String title, Member author, Workspace ws) {
    Blog blog = new Blog();
    blog.setTitle(title);
    blog.setAuthor(author);
    blog.setWorkspace(ws);
    channel.load(blog);
    return blog;
  }

  /** A post of the blog put in the database as at start-up. */
  protected static BlogPost post(Blog blog, String title, Member author, int pstatus, Category... cats) {
    BlogPost post = new BlogPost();
    post.setBlog(blog);
    post.setTitle(title);
    post.setAuthor(author);
    post.setWorkspace(blog == null ? null : blog.getWorkspace());
    post.setPstatus(pstatus);
    post.setCategories(cats);
    post.setPdate(new java.util.Date());
    HibernateUtil.save(post);
    return post;
  }

  /** Opens a page of the member in the workspace (front office when fo). */
  protected static JcmsContext page(Member member, Workspace ws, boolean fo, String... params) {
    JcmsContext ctx = PageMock.open(member, params);
    ctx.setWorkspace(ws);
    ctx.setInFrontOffice(fo);
    return ctx;
  }

  /** Plays the page's form step on the handler made on the current page. */
  protected static boolean submit(JcmsFormHandler handler) throws Exception {
    return PageMock.submit(handler);
  }
}
