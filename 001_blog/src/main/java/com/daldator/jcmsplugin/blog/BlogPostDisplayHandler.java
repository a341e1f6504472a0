/*
 * Backs the full display of one blog post: it holds the post, resolves the blog to show it in and
 * adds the page styles once. It also builds the related posts, the wrapper CSS classes and the
 * featured image data. setBlogPost loads the post and resets the blog, after which initBlog finds
 * the blog again from the post, the workspace and the logged member.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.QueryManager;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.Orientation;
import com.daldator.util.Util;

import generated.BlogPost;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * The BlogPostDisplayHandler is the main handler for blog post displaying
 * 
 */
public class BlogPostDisplayHandler extends BlogPostQueryHandler {

  private static final Logger LOGGER = Logger.getLogger(BlogPostDisplayHandler.class);

  protected BlogPost blogPost;

  private boolean frontEndDependenciesAdded;

  @Override
  protected void init() {
    // These request attributes are set before the base init runs, and the handler registers itself
    // as "blogFormHandler".
    request.setAttribute("skipHeader", false); // STRINGOK
    request.setAttribute("blog-use-sidebar-ajax", false);
    request.setAttribute("blogFormHandler", this);
    super.init();
  }

  @Override
  public void addFrontEndDependencies() {
    // The flag makes repeated calls add each stylesheet only once per handler.
    if (frontEndDependenciesAdded) {
      return;
    }
    super.addFrontEndDependencies();
    addCSSHeader("css/fulldisplay.css"); // STRINGOK
    addCSSHeader("css/daldator/core/daldator-editorial-fulldisplay.css"); // STRINGOK
    addCSSHeader("plugins/BlogPlugin/css/blogpost-full-display.css"); // STRINGOK
    frontEndDependenciesAdded = true;
  }

  /**
   * Related publications of the current post, limited to BlogPost, searched in the database,
   * sorted by "pdate" and filtered for the logged member.
   */
  public Collection getPubRelatedCollection() {
    QueryHandler qh = new QueryHandler();
    qh.setTypes(new String[] { BlogPost.class.getName() });
    qh.setSearchInDB(true);
    qh.setSort("pdate");
    qh.setLoggedMember(loggedMember);
    return QueryManager.getInstance().getRelatedPublicationSet(getAvailableBlogPost(), qh);
  }

  public String getPubWrapperCss() {
    String css = "app-pub-wrapper";
    boolean anonymous = !isLogged;
    BlogPost publication = getAvailableBlogPost();
    // Example: a logged member viewing post c_123 gets "app-pub-wrapper app-pub-wrapper-actions
    // pub-action-toggler-c_123"; anonymous visitors, or a missing post, get "app-pub-wrapper"
    // only.
    if (publication != null && !anonymous) {
      css += " app-pub-wrapper-actions pub-action-toggler-" + publication.getId();
    }
    return css;
  }

  /**
   * Post can be displayed with no Blog associated unless disabled by property
   */
  @Override
  protected boolean allowNullBlog() {
    // The local variable holds the negated property: with the property unset or true this returns
    // true, and with it false it returns false.
    boolean allowNullBlog = !channel.getBooleanProperty("jcmsplugin.blog.ui.post.allow-null-blog", true);
    if (allowNullBlog) {
      return false;
    }
    return true;
  }

  public BlogPost getAvailableBlogPost() {
    return this.blogPost;
  }

  public void setBlogPost(String blogPostId) {
    // Changing the post always resets the blog as well.
    blogPost = (BlogPost) channel.getPublication(blogPostId);
    resetBlog();
  }

  /**
   * @see com.daldator.jcmsplugin.blog.BlogFormHandler#initBlog()
   */
  @Override
  protected void initBlog() {
    BlogPost post = getAvailableBlogPost();
    AbstractBlog blog = null;
    try {
      // The finally block sets the blog id, and logs at trace level, even when findBlog throws,
      // before the exception propagates; super.initBlog() runs only on success.
      blog = BLOG_MGR.findBlog(post, workspace, loggedMember);
    } finally {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("initBlog: using final Blog {0} for post: {1}, loggedMember: {2}", //STRINGOK
            JcmsUtil.dataToString(blog),
            JcmsUtil.dataToString(post),
            JcmsUtil.dataToString(loggedMember)));
      }
      setBlog(JcmsUtil.getId(blog));
    }
    super.initBlog();
  }

  public FeaturedImage getFeaturedImage() {
    // Uses the post's featured image path for the user's language.
    String path = getAvailableBlogPost().getFeaturedImage(userLang);
    return new FeaturedImage(path);
  }

  public class FeaturedImage {

    private String              imagePath;

    private String              alt;

    private FileDocument        document;

    private boolean             isTopPicture = false;

    private boolean             isPortrait   = false;

    public FeaturedImage(String path) {
      this.imagePath = path;
      this.document = FileDocument.getFileDocumentFromFilename(path);

      String glp_fallback = document != null ? document.getTitle(userLang) : glp("types.BlogPost.fields.featuredImage.label"); // STRINGOK
      // The alt text is the post's own alt text, else the document title, else the field label.
      this.alt = Util.getString(getAvailableBlogPost().getFeaturedImageAlt(userLang), glp_fallback);

      if (Util.notEmpty(path)) {
        File featuredImage = new File(channel.getRealPath(path));
        // Orientation is read only for an existing file, and then exactly one of isPortrait and
        // isTopPicture is true; otherwise both stay false.
        if (featuredImage.exists()) {
          Orientation orientation = new Orientation(featuredImage);
          this.isPortrait = orientation.isPortrait();
          this.isTopPicture = !orientation.isPortrait();
        }
      }

    }

    public String getImagePath() {
      return imagePath;
    }

    public String getAlt() {
      return alt;
    }

    public FileDocument getDocument() {
      return document;
    }

    public boolean isTopPicture() {
      return isTopPicture;
    }

    public boolean isPortrait() {
      return isPortrait;
    }
  }
}
