package generated;

import com.daldator.jcms.Group;
import com.daldator.jcmsplugin.blog.AbstractBlog;

/**
 * The blog type of the BlogPlugin: a store publication with a description and a blogger group.
 */
public class Blog extends AbstractBlog {

  protected String description;
  protected Group bloggerGroup;

  public Blog() {
    super();
  }

  public Blog(Blog other) {
    super(other);
    this.description = other.description;
    this.bloggerGroup = other.bloggerGroup;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public Group getBloggerGroup() {
    return bloggerGroup;
  }

  public void setBloggerGroup(Group bloggerGroup) {
    this.bloggerGroup = bloggerGroup;
  }
}
