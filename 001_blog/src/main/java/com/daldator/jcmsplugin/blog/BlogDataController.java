/*
 * Hooks into the write cycle of blog publications: beforeWrite prepares a blog on creation,
 * removes its content on deletion and silences alerts on update. afterWrite registers the blog and
 * post workflows in the workspace and sends the opening alert; when a blog changes workspace, it
 * moves the blog's posts, comments, root category and the author's blogger group membership along
 * with it. checkIntegrity refuses a second blog for the same author in a blogosphere workspace and
 * a second blog in a collaborative space. All blog lookups go through the shared BlogManager
 * singleton held in BLOG_MGR.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The BlogDataController is specialized for the blog creation workflow And
 * notifications
 * 
 */
public class BlogDataController extends BasicDataController implements PluginComponent {

  /**
   * Shared manager used by every hook, read once when the class loads.
   */
  private static BlogManager BLOG_MGR = BlogManager.getInstance();

  private static Logger      LOGGER = Logger.getLogger(BlogDataController.class);

  /**
   * 
   * @see com.daldator.jcms.plugin.PluginComponent#init(com.daldator.jcms.plugin.Plugin)
   */
  @Override
  public boolean init(Plugin p) {
    return true;
  }

  /**
   * @param d
   *          the data
   * @param writeType
   *          the write type
   * @param loggedMember
   *          the logged member
   * @param map
   *          the parameters map
   */
  @Override
  public void beforeWrite(Data d, int writeType, Member loggedMember, Map map) {
    super.beforeWrite(d, writeType, loggedMember, map);
    // Writes of any other data type pass through with only the base handling.
    if (!(d instanceof AbstractBlog)) {
      return;
    }

    // -----------
    // CREATE
    // -----------
    if (writeType == 0 && (((AbstractBlog) d).isInVisibleState())) {
      BLOG_MGR.initBlog((AbstractBlog) d);
      return;
    }
    // -----------
    // DELETE
    // -----------
    if (writeType == 2) {
      // Write type 2 is deletion: the blog's content is removed first, with the same member and
      // parameter map passed on.
      BLOG_MGR.deleteAllBlogContent((AbstractBlog) d, loggedMember, map);
      map.put("DoNotStore", false);
    }

    // -----------
    // UPDATE
    // -----------
    if (writeType == 1) {
      // Don't send alert on update
      map.put("isSilentWrite", true);
    }
  }

  @Override
  public void afterWrite(Data d, int writeType, Member loggedMember, Map parameters) {
    AbstractBlog publi = (AbstractBlog) d;
    if (writeType == 0) {
      // On creation the workspace gains the blog and post workflows before any alert is sent.
      activateBlogTypes(publi);
      // member do not have to remove alert
      if (publi.isInBlogosphere() && BLOG_MGR.hasMemberMadeRequest(publi.getAuthor())) {
        // The opening alert goes only to an author who made a request and whose blog is in the
        // blogosphere.
        sendMemberBlogAlert(publi, loggedMember);
      }
    }

    if (writeType == 1) {

      // The stored version arrives under "Data.previous"; comparing its workspace with the new one
      // detects a move.
      AbstractBlog previous = (AbstractBlog) parameters.get("Data.previous");
      if (previous.getWorkspace() != publi.getWorkspace()) {
        moveBlogPublicationToNewWorkspace(publi, loggedMember);
        // The blog's root category is reattached under the target workspace's blog root unless it
        // already is that category; the change is saved as the channel's default admin.
        Category rootPublication = BLOG_MGR.getBlogRootCategory(publi);
        Category rootWorkspace = BLOG_MGR.getWorkspaceBlogCategoryRoot(publi.getWorkspace());
        if (rootPublication != null && !JcmsUtil.isSameId(rootPublication, rootWorkspace)) {
          rootPublication = (Category) rootPublication.getUpdateInstance();
          rootPublication.setParent(rootWorkspace);
          rootPublication.performUpdate(channel.getDefaultAdmin());
        }

        // Blogger group membership follows the blog: the author joins the group when the new
        // workspace is a blogosphere and leaves it when the old one was, each time through a fresh
        // update instance saved by the logged member.
        Group bloggers = channel.getGroup("$id.jcmsplugin.blog.blogger.group-attendees");
        if (BLOG_MGR.isWorkspaceBlogosphere(publi.getWorkspace()) && bloggers != null) {
          Member m = publi.getAuthor();
          Member originalMember = (Member) m.getUpdateInstance();
          originalMember.addGroup(bloggers);
          originalMember.performUpdate(loggedMember);
        }
        if (BLOG_MGR.isWorkspaceBlogosphere(previous.getWorkspace()) && bloggers != null) {
          Member m = publi.getAuthor();
          Member originalMember = (Member) m.getUpdateInstance();
          originalMember.removeGroup(bloggers);
          originalMember.performUpdate(loggedMember);
        }
      }
    }
    // The base afterWrite runs last, after the blog-specific work.
    super.afterWrite(d, writeType, loggedMember, parameters);
  }

  /**
   *
   * @see com.daldator.jcms.AbstractController#checkIntegrity(com.daldator.jcms.Data)
   */
  @Override
  public ControllerStatus checkIntegrity(Data data) {
    // We can not create two blog in a blogosphere workspace
    AbstractBlog blog = (AbstractBlog) data;
    // Example: if the author already owns blog A and blog B is saved in a blogosphere workspace, B
    // fails with the ws-has-a-blog warning naming A; re-saving A itself passes because the ids
    // match.
    if (BLOG_MGR.isWorkspaceBlogosphere(blog.getWorkspace())) {
      AbstractBlog foundBlog = BLOG_MGR.getMemberBlog(blog.getAuthor());
      if (foundBlog != null && !JcmsUtil.isSameId(data, foundBlog)) {
        ControllerStatus status = new ControllerStatus();
        status.setProp("jcmsplugin.blog.warning.ws-has-a-blog", new Object[] { foundBlog });
        return status;
      }
    }

    // In a collaborative space only the first blog from the workspace's publication set may be
    // saved; any other blog is refused with the same warning.
    if (blog.getWorkspace().isCollaborativeSpace()) {
      Set blogSet = blog.getWorkspace().getPublicationSet(AbstractBlog.class);
      if (Util.notEmpty(blogSet)) {
        AbstractBlog firstBlog = (AbstractBlog) Util.getFirst(blogSet);
        if (!JcmsUtil.isSameId(blog, firstBlog)) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("jcmsplugin.blog.warning.ws-has-a-blog", new Object[] { firstBlog });
          return status;
        }
      }
    }
    return super.checkIntegrity(data);
  }

  /**
   * The alert is built from the blog and the logged member and delivered to the blog's author.
   */
  private void sendMemberBlogAlert(AbstractBlog publi, Member loggedMember) {
    // Send blog creation notification to member
    (new AlertBuilder(Alert.Level.INFO, "jcmsplugin-blog", "blog-opening", publi, loggedMember)).sendAlert(publi.getAuthor());
  }

  /**
   * Works on an update instance of the blog's workspace and saves it, as the default admin, only
   * when a workflow was actually added.
   */
  private void activateBlogTypes(AbstractBlog blog) {
    // Add blog workflow
    Workspace ws = (Workspace) blog.getWorkspace().getUpdateInstance();

    boolean hasChanged = false;
    HashMap types = ws.getTypeMap();

    Class c = BlogManager.getBlogClass();
    // The blog class gets the default workflow and the post class gets the "wfdraft" workflow,
    // each only when the type map has no entry yet, so existing settings are kept.
    if (c != null && types.get(c) == null) {
      ws.setTypeWorkflow(c, WorkflowManager.DEFAULT_WORKFLOW);
      hasChanged = true;
    }

    c = BlogManager.getPostClass();
    if (c != null && types.get(c) == null) {
      ws.setTypeWorkflow(c, WorkflowManager.getInstance().getWorkflow("wfdraft"));
      hasChanged = true;
    }
    if (hasChanged) {
      ws.performUpdate(channel.getDefaultAdmin());
    }
  }

  /**
   * Move blog and post from previous workspace to new workspace
   * 
   * @param blog
   *          the blog to be moved
   * @param loggedMember
   *          the author
   */
  private void moveBlogPublicationToNewWorkspace(AbstractBlog blog, Member loggedMember) {
    // Posts and comments are merged into one set so an item found in both is updated once; with
    // neither, nothing is saved.
    List postList = blog.getBlogPostList();
    Set commentSet = blog.getDBCommentSet();

    Set allPublications = new HashSet();
    allPublications.addAll(postList);
    allPublications.addAll(commentSet);

    if (Util.isEmpty(allPublications)) {
      return;
    }

    Iterator it = allPublications.iterator();
    while (it.hasNext()) {
      Publication pu = (Publication) it.next();
      // Each item takes the blog's new workspace and is saved by the logged member, and the
      // Hibernate session is flushed before the next item.
      pu.setWorkspace(blog.getWorkspace());
      pu.performUpdate(loggedMember);
      HibernateUtil.getSession().flush();
    }
  }

}
