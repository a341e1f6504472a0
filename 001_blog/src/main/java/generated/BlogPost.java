/*
 * A blog post that finds its Blog in the store through blogId and adds one featured-image alt
 * text; the copy constructor carries that alt text along with the base fields.
 */
package generated;

import com.daldator.jcmsplugin.blog.AbstractBlogPost;

/**
 * The blog post type of the BlogPlugin: a database publication in a blog.
 */
public class BlogPost extends AbstractBlogPost {

  protected String featuredImageAlt;

  public BlogPost() {
    super();
  }

  public BlogPost(BlogPost other) {
    super(other);
    this.featuredImageAlt = other.featuredImageAlt;
  }

  @Override
  public Blog getBlog() {
    return channel.getData(Blog.class, blogId);
  }

  public void setBlog(Blog blog) {
    // A null blog clears blogId instead of calling getId on null.
    this.blogId = blog == null ? null : blog.getId();
  }

  /**
   * Returns the single stored image whatever language is asked for.
   */
  public String getFeaturedImage(String lang) {
    return featuredImage;
  }

  public String getFeaturedImageAlt(String lang) {
    return featuredImageAlt;
  }

  public void setFeaturedImageAlt(String featuredImageAlt) {
    this.featuredImageAlt = featuredImageAlt;
  }
}
