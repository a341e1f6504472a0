package com.daldator.jcmsplugin.blog;

/**
 * Ids, property keys and field names shared across the blog plugin. Values starting with "$id."
 * are channel property names whose values hold data ids.
 */
public final class BlogConstants {

  private BlogConstants() {
    // Not implemented
  }

  /**
   * Plugin name ID
   */
  public static final String PLUGIN_NAME = "BlogPlugin";
  
  /**
   * List of portlet to be generated on install
   */

  /** Used in blog sidebar **/
  public static final String PORTLET_BLOG_CATEGORIES_VID = "$id.jcmsplugin.blog.portlet.categories";
  /**
   * PORTLET_VIDS order is the order in which the channel listener creates portlets at install.
   */
  public static final String PORTLET_BLOG_RECENTPOST_VID = "$id.jcmsplugin.blog.portlet.recent-post";
  public static final String PORTLET_BLOG_ARCHIVE_VID    = "$id.jcmsplugin.blog.portlet.archive";

  /** Used in blog config **/
  public static final String PORTLET_BLOG_MEMBERPROFILE_VID = "$id.jcmsplugin.blog.portlet.member-profile";
  public static final String PORTLET_BLOG_ADMIN = "$id.jcmsplugin.blog.portlet.admin";
  public static final String PORTLET_BLOG_AUTHORS = "$id.jcmsplugin.blog.portlet.authors";

  /** Used config in blog fullpage **/
  public final static String PORTLET_BLOG_DISPLAYED_LIST_WORKSPACE_ONLY = "workspaceOnly";
  public final static String PORTLET_BLOG_DISPLAYED_LIST_ALL_WORKSPACE = "allWorkspace";

  /** Use by blog fullPage **/
  public static final String PORTLET_BLOG_POSTLIST_VID = "$id.jcmsplugin.blog.portlet.post-list";
  public static final String PORTLET_BLOG_POSTFULL_VID = "$id.jcmsplugin.blog.portlet.post-full";
  public static final String PORTLET_BLOG_ADDPOST_VID = "$id.jcmsplugin.blog.portlet.add-post";
  public static final String PORTLET_BLOG_HANDLEPOSTS_VID = "$id.jcmsplugin.blog.portlet.handle-posts";
  
  
  /**
   * List of all portlets to be generated on install
   */
  public static final String[] PORTLET_VIDS = {
    PORTLET_BLOG_MEMBERPROFILE_VID,
    PORTLET_BLOG_CATEGORIES_VID,
    PORTLET_BLOG_RECENTPOST_VID,
    PORTLET_BLOG_ARCHIVE_VID,
    PORTLET_BLOG_POSTLIST_VID,
    PORTLET_BLOG_POSTFULL_VID,
    PORTLET_BLOG_ADDPOST_VID,
    PORTLET_BLOG_ADMIN,
    PORTLET_BLOG_AUTHORS,
    PORTLET_BLOG_HANDLEPOSTS_VID
  };
  
  /**
   * This list excludes the add-post and handle-posts portlets, which appear in PORTLET_VIDS.
   */
  public static final String[] PORTLET_BLOG_VIDS = {
    PORTLET_BLOG_MEMBERPROFILE_VID,
    PORTLET_BLOG_CATEGORIES_VID,
    PORTLET_BLOG_RECENTPOST_VID,
    PORTLET_BLOG_ARCHIVE_VID,
    PORTLET_BLOG_POSTLIST_VID,
    PORTLET_BLOG_POSTFULL_VID,
    PORTLET_BLOG_ADMIN,
    PORTLET_BLOG_AUTHORS
  };

  /* List of portlets to be used into blogger sidebar */
  public static final String[] PORTLET_SIDEBAR_VIDS = {
    PORTLET_BLOG_MEMBERPROFILE_VID,
    PORTLET_BLOG_AUTHORS,
    PORTLET_BLOG_CATEGORIES_VID,
    PORTLET_BLOG_RECENTPOST_VID,
    PORTLET_BLOG_ARCHIVE_VID,
    PORTLET_BLOG_ADMIN
  };
  
  /* Portlet use in full display blog page on a specific managed structure */
  public static final String[] PORTLET_FULLDISPLAY_VIDS = {
    PORTLET_BLOG_POSTLIST_VID,
    PORTLET_BLOG_POSTFULL_VID
  };
  
  /* List of portlets to be used into the box for skin box.blogSkin */
  public static final String[] PORTLET_BOX_VIDS = {
    PORTLET_BLOG_CATEGORIES_VID,
    PORTLET_BLOG_RECENTPOST_VID,
    PORTLET_BLOG_ARCHIVE_VID,
    PORTLET_BLOG_ADMIN,
    PORTLET_BLOG_AUTHORS
  };

  /**
   * Portlet class 
   */
  final static String GENERATED_PORTLET_BLOG_NAME = "generated.PortletBlog";

  /**
   * Blogosphere workspace configuration
   */
  public final static String BLOGOSPHERE_VID                    = "$id.jcmsplugin.blog.blogosphere";
  /* Here should mean the author field of form Blogrequest*/ 
  public final static String BLOGREQUEST_AUTHOR_VID             = "$id.BlogRequest.formAuthor";
  /**
   * This is not the group created at install. That one uses BLOGGER_ATTENDEES_GROUP_VID.
   */
  public final static String BLOGGER_GROUP_VID                  = "$id.jcmsplugin.blog.blogger.group";
  // The 'blogger attendees' group is the real Blogger group for the Blogosphere Workspace (Blogger: people who 'can' write a blog)
  public final static String BLOGGER_ATTENDEES_GROUP_VID        = "$id.jcmsplugin.blog.blogger.group-attendees";
  // The 'blog validators' group is a WKRole based on the wfblogrequest (Blogger: people who can manage to pending blog request)
  public final static String BLOGGER_VALIDATORS_GROUP_VID       = "$id.jcmsplugin.blog.blogger.group-validators";
  /**
   * Holds the id of the Blogosphere root category. An empty or unknown value makes the listener
   * create a new one.
   */
  public final static String BLOGOSPHERE_CATROOT_VID            = "$id.jcmsplugin.blog.blogosphere.category.root";
  /**
   * The channel listener uses these two literals directly. A change here must also be made there.
   */
  public final static String BLOGOSPHERE_BLOG_REQUEST_WF_ID     = "wfblogrequest";
  public final static String BLOGOSPHERE_BLOG_REQUEST_WF_VALIDATOR_ID = "blogValidator";

  // Root category to define workspace where blog request should be made.
  public static final String BLOG_WORKSPACE_CATROOT = "jcmsplugin.blog.workspace-root";

  /**
   * Blog Request constants
   */
  public static final int    BLOG_REQUEST_ACCEPTED_STATE        = 60;
  /**
   * These state values are plain ints. Changing them shifts which requests count as accepted or
   * rejected.
   */
  public static final int    BLOG_REQUEST_REJECTED_STATE        = 50;


  /**
   * BlogPost constants
   */
  public static final int    BLOGPOST_DRAFT_DEFAULT_STATE       = -100;
  /**
   * Each default state is paired with the property key on the next line.
   */
  public static final String BLOGPOST_DRAFT_STATE_PROP          = "jcmsplugin.blog.blogpost.draft.pstatus";
  public static final int    BLOGPOST_SCHEDULED_DEFAULT_STATE       = -10;
  public static final String BLOGPOST_SCHEDULED_STATE_PROP          = "jcmsplugin.blog.blogpost.scheduled.pstatus";

  
  /**
   * Field names used as keys for blog id and publication date.
   */
  public static final String BLOG_DB_ID_FIELD = "blogId";
  public static final String PDATE_DB_ID_FIELD = "pdate";

  public final static String BLOGREQUEST_SUBMIT_MBR_ID                 = "submitMemberId";
  
  /* Alert constant */
  public static final String ALERT_DOMAIN = "jcmsplugin-blog";
  
  /**
   * Alert names are scoped by ALERT_DOMAIN, so they only need to be unique within that domain.
   */
  public static final String NEW_BLOGPOST_ALERT_NAME = "new-blogpost";
  public static final String UPDATE_BLOGPOST_ALERT_NAME = "update-blogpost";
  public static final String BLOG_REQUEST_VALIDATED_ALERT_NAME = "blog-opening"; 

}
