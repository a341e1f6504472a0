package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Content;
import com.daldator.jcms.db.DBData;

/**
 * Base of the blog post type: a publication kept in the database, in a blog (blogId), with a content and
 * featured and thumbnail images.
 */
public abstract class AbstractBlogPost extends Content implements DBData {

  protected String blogId;
  protected String content;
  protected String featuredImage;
  protected String thumbnailImage;

  public AbstractBlogPost() {
    super();
  }

  public AbstractBlogPost(AbstractBlogPost other) {
    super(other);
    this.blogId = other.blogId;
    this.content = other.content;
    this.featuredImage = other.featuredImage;
    this.thumbnailImage = other.thumbnailImage;
  }

  /** The blog of the post, or null. */
  public abstract AbstractBlog getBlog();

  public String getBlogId() {
    return blogId;
  }

  public void setBlogId(String blogId) {
    this.blogId = blogId;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getFeaturedImage() {
    return featuredImage;
  }

  public void setFeaturedImage(String featuredImage) {
    this.featuredImage = featuredImage;
  }

  public String getThumbnailImage() {
    return thumbnailImage;
  }

  public void setThumbnailImage(String thumbnailImage) {
    this.thumbnailImage = thumbnailImage;
  }

  /** The wysiwyg text of the post: its content. */
  public String getAllWysiwygText() {
    return content;
  }

  /** In the draft state (property jcmsplugin.blog.blogpost.draft.pstatus, -100 by default). */
  public boolean isDraft() {
    return pstatus == channel.getIntegerProperty(BlogConstants.BLOGPOST_DRAFT_STATE_PROP, BlogConstants.BLOGPOST_DRAFT_DEFAULT_STATE);
  }

  /** In the scheduled state (property jcmsplugin.blog.blogpost.scheduled.pstatus, -10 by default). */
  public boolean isScheduled() {
    return pstatus == channel.getIntegerProperty(BlogConstants.BLOGPOST_SCHEDULED_STATE_PROP, BlogConstants.BLOGPOST_SCHEDULED_DEFAULT_STATE);
  }
}
