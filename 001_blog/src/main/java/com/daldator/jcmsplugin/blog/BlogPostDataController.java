package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.publicationfollower.PublicationFollowerManager;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The BlogPostDataController is specialized for the blog post creation workflow
 * And notifications
 * 
 */
public class BlogPostDataController extends BasicDataController implements PluginComponent {

  private static final BlogManager blogManager = BlogManager.getInstance();

  private static final Logger      LOGGER      = Logger.getLogger(BlogPostDataController.class);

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
    // Don't send follow alert in creation and update
    if (map != null) {
      // Follower alerts are turned off for every write type, including delete, whenever a map is
      // given.
      map.put("publication-follower.notify", false);
    }
    
    // First step : handle category to be created in database
    if (writeType == 0) {
      // On creation the post's categories are computed even if the blog is not found. The
      // workspace is copied from the blog only when it exists.
      AbstractBlogPost post = (AbstractBlogPost) d;
      AbstractBlog blog = (AbstractBlog) channel.getPublication(post.getBlogId());
      
      handleBlogPostCategory(post, blog);

      if (blog != null) {
        post.setWorkspace(blog.getWorkspace());
      }
    }

    // Second step: compute where to create the post in the blog root category
    if (writeType == 1) {
      AbstractBlogPost post = (AbstractBlogPost) d;
      AbstractBlog blog = (AbstractBlog) channel.getPublication(post.getBlogId());
      AbstractBlogPost prev = map != null ? (AbstractBlogPost) map.get("Data.previous") : null;
      // Blogs are compared by reference. On a move, the post keeps its categories except the new
      // root's direct children, and gains the new root. For example, {newRoot/a, oldRoot/b, T}
      // becomes {newRoot, oldRoot/b, T}.
      if (prev != null && prev.getBlog() != blog) {
        // Special case for moving posts between blogs
        // We need to make sure to remove categories bound to previous blog before adding
        // new ones
        Category newRoot = blogManager.getBlogRootCategory(blog);
        // Without a root category in the target blog, the categories are left as they are.
        if (newRoot != null) {
          Set newCategorySet = new HashSet();
          newCategorySet.add(newRoot); // move it to top level
          Set previousCategorySet = post.getCategorySet();
          previousCategorySet.removeAll(newRoot.getChildrenSet());
          newCategorySet.addAll(previousCategorySet);
          post.setCategorySet(newCategorySet);
        }

      } else {
        handleBlogPostCategory(post, blog);
      }

      if (blog != null) {
        post.setWorkspace(blog.getWorkspace());
      }
    }

    // The parent hook runs last, so it sees the adjusted categories and workspace.
    super.beforeWrite(d, writeType, loggedMember, map);
  }

  @Override
  public void afterWrite(Data d, int writeType, Member loggedMember, Map parameters) {
    if (writeType == 0) {
      // Follow publication
      PublicationFollowerManager.getInstance().addFollower((Publication) d, loggedMember);

      // Send post creation alerts to followers if blog is followed
      blogManager.notify((AbstractBlogPost) d, loggedMember);

    } else if (writeType == 1) {
      AbstractBlogPost prev = (AbstractBlogPost) parameters.get("Data.previous");
      AbstractBlogPost post = (AbstractBlogPost) d;
      // A status that cannot be read as a number counts as 0, meaning published.
      boolean postPublished = Util.toInt(post.getPstatus(), 0) == 0;
      // Without a previous version, neither first-publication case applies.
      boolean isFirstPublication = prev != null && prev.isDraft() && postPublished;
      boolean isPublicationPlanned = prev != null && prev.isScheduled() && postPublished;
      if (isFirstPublication || isPublicationPlanned) {
        // First publication of a draft/scheduled post
        blogManager.notify((AbstractBlogPost) d, post.getAuthor());
      } else {
        // A missing or unreadable flag counts as false and triggers the update notification.
        boolean postAlreadyNotify = parameters != null ? Util.toBoolean(parameters.get("publication-follower.notify"), false) : false;
        if (!postAlreadyNotify) {
          // Send notification to followers if requested
          blogManager.notifyUpdate((AbstractBlogPost) d, loggedMember);
        }
      }
    }

    // in case of update or creation syncAttach post medias with
    // workspace set
    if ((writeType == 0) || (writeType == 1)) {
      // Media workspace sync runs only on create and update, never on delete.
      blogManager.syncMediasAttachWorkspaceSet((AbstractBlogPost) d, loggedMember);
    }

    super.afterWrite(d, writeType, loggedMember, parameters);
  }

  /**
   *
   * @see com.daldator.jcms.BasicDataController#checkWrite(com.daldator.jcms.Data, int, com.daldator.jcms.Member, boolean, java.util.Map)
   */
  @Override
  public ControllerStatus checkWrite(Data data, int type, Member loggedMember, boolean autoValidStep, Map parameters) {
    // Only create and update of a post attached to a blog are checked. The bypass requires both
    // the global admin flag and admin rights on the post's workspace.
    if ((type == 1 || type == 0) && ((AbstractBlogPost)data).getBlog() != null) {
      AbstractBlogPost blogPost = (AbstractBlogPost) data;
      AbstractBlog blog = blogPost.getBlog();
      boolean adminWorkspace = loggedMember.isAdmin() && blogPost.getWorkspace().isAdmin(loggedMember);
      if (!adminWorkspace && !BlogManager.getInstance().canPublishPostInBlog(loggedMember, blog)) {
        ControllerStatus status = new ControllerStatus();
        status.setProp("jcmsplugin.blog.warning.blogosphere-forbidden-blog", new Object[] { ((AbstractBlogPost) data).getBlog() });
        return status;
      }
    }

    return super.checkWrite(data, type, loggedMember, autoValidStep, parameters);
  }

  /**
   *
   * @see com.daldator.jcms.AbstractController#checkIntegrity(com.daldator.jcms.Data)
   */
  @Override
  public ControllerStatus checkIntegrity(Data data) {
    if (data instanceof AbstractBlogPost) {
      AbstractBlogPost post = (AbstractBlogPost) data;
      if (post.getBlog() == null) {
        return super.checkIntegrity(data);
      }
      // In a blogosphere, only the blog's author may author its posts.
      if (post.getBlog().isInBlogosphere() && !JcmsUtil.isSameId(post.getBlog().getAuthor(), post.getAuthor())) {
        ControllerStatus status = new ControllerStatus();
        status.setProp("jcmsplugin.blog.warning.blogosphere-forbidden-blog", new Object[] { ((AbstractBlogPost) data).getBlog() });
        return status;
      }
    }

    return super.checkIntegrity(data);
  }

  /**
   * Make sure that we correctly set the different categories for the post to be
   * registered
   * 
   * @param post
   *          the post to be changed
   * @param blog
   *          its associated blog
   */
  private void handleBlogPostCategory(AbstractBlogPost post, AbstractBlog blog) {
    // When the post has no category of the blog yet, the root is added. The root is then dropped
    // if the post also has one of its descendants. For example, {R} plus {R/tech} ends as
    // {R/tech}.
    if (post == null) {
      return;
    }

    Set newPostCategorySet = new HashSet();
    newPostCategorySet.addAll(post.getCategorySet());
    
    Set postCategorySet = blogManager.getBlogPostCategorySet(post);
    Category rootCategory = blogManager.getBlogRootCategory(blog);
    
    if (Util.isEmpty(postCategorySet)) {
      // First assignment of the post. Add it to root category!
      if (Util.notEmpty(rootCategory)) {
        newPostCategorySet.add(rootCategory);
      }
      // The category set is not replaced when it would be empty.
      if (Util.notEmpty(newPostCategorySet)) {
        post.setCategorySet(newPostCategorySet);
      }
    }
    
    if (rootCategory != null && post.hasCategory(rootCategory)) {
      Set childSet = rootCategory.getDescendantSet();
      Set intersection = Util.interSet(childSet, post.getCategorySet());
      if (Util.notEmpty(intersection)) {
        post.removeCategory(rootCategory);
      }
    }
  }

}
