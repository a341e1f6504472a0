/*
 * Drives the post management list of a blog, showing posts in any publication status. It takes its
 * blog from a BlogPostQueryHandler already stored in the request and registers itself there for
 * later lookups. Paging and sort fall back to 10 posts and "mdate".
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcmsplugin.dbcomment.DBCommentManager;
import com.daldator.util.Util;

import generated.BlogPost;

import org.apache.log4j.Logger;

public class BlogHandlePostsHandler extends BlogPostQueryHandler {

  private static final int DEFAULT_PAGE_SIZE = 10;

  private static final Logger LOGGER         = Logger.getLogger(BlogHandlePostsHandler.class);

  protected static final String DEFAULT_SORT = "mdate";

  @Override
  protected void init() {
    super.init();

    setBlogDisplay("posts");

    // A handler stored under its simple class name in the request supplies the blog; without one,
    // the blog stays as the base init left it.
    BlogPostQueryHandler blogPostQueryHandler = (BlogPostQueryHandler) request.getAttribute(BlogPostQueryHandler.class.getSimpleName());
    if (blogPostQueryHandler != null) {
      setBlog(JcmsUtil.getId(blogPostQueryHandler.getAvailableBlog()));
    }
    request.setAttribute(BlogHandlePostsHandler.class.getSimpleName(), this);
  }

  @Override
  public void addFrontEndDependencies() {
    super.addFrontEndDependencies();

    addCSSHeader("css/daldator/core/components/card/daldator-card-member-small.css");
    addCSSHeader("plugins/BlogPlugin/css/blog-handle-posts.css");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected BlogPostQueryBuilder initQueryBuilder() {
    BlogPostQueryBuilder builder = super.initQueryBuilder();
    // Turns off the builder's pstatus check, so the list is not limited by publication status.
    builder.checkPstatus(false);
    return builder;
  }

  public int getDefaultPageSize() {
    return DEFAULT_PAGE_SIZE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPageSize() {
    // Example: with no blogAppPager_pageSize parameter, the page holds 10 posts.
    if (isFieldMissing("blogAppPager_pageSize")) {
      return getDefaultPageSize();
    }
    return super.getPageSize();
  }

  @Override
  public boolean allowPStatusFilter() {
    // The status filter is offered only when blog posts have workflow states to choose from.
    return Util.notEmpty(getBlogPostWFStateList());
  }

  @Override
  public String getAvailableSort() {
    if (pager.getSort() != null) {
      return pager.getSort();
    }
    return DEFAULT_SORT;
  }

  public int getDBCommentCount(BlogPost post) {
    return DBCommentManager.getInstance().getDBCommentCount(post);
  }
}
