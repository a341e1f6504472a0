/*
 * Creates or edits a BlogPost: the blog parameter is resolved to a Blog in the store, and
 * setFields puts that blog and any submitted content on the post before the base handler fills the
 * rest.
 */
package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.blog.EditAbstractBlogPostHandler;

/**
 * The form that creates or edits a blog post: its blog and content go to the post.
 */
public class EditBlogPostHandler extends EditAbstractBlogPostHandler {

  protected Blog blog;
  protected String content;

  @Override
  public Class getDataClass() {
    return BlogPost.class;
  }

  @Override
  public void setFields(Publication data) {
    BlogPost post = (BlogPost) data;
    post.setBlog(getAvailableBlog());
    // Content is written only when the request carried it, so an edit without the field keeps the
    // stored text.
    if (content != null) {
      post.setContent(content);
    }
    super.setFields(data);
  }

  @Override
  public void setBlog(String param) {
    this.blog = channel.getData(Blog.class, param);
  }

  @Override
  public Blog getAvailableBlog() {
    // On an edit with no blog parameter, the post stays in its current blog.
    if (blog == null && publication instanceof BlogPost) {
      return ((BlogPost) publication).getBlog();
    }
    return blog;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
