/*
 * Creates or edits a Blog: after the base handler fills the common fields, setFields writes the
 * description, taking the submitted one or, when none came, the edited blog's own.
 */
package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.blog.EditAbstractBlogHandler;

/**
 * The form that creates or edits a blog: its description goes to the blog.
 */
public class EditBlogHandler extends EditAbstractBlogHandler {

  protected String description;

  @Override
  public Class getDataClass() {
    return Blog.class;
  }

  @Override
  public void setFields(Publication data) {
    super.setFields(data);
    ((Blog) data).setDescription(getAvailableDescription());
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getAvailableDescription() {
    // An edit whose request has no description keeps the stored one rather than blanking it.
    if (description == null && publication instanceof Blog) {
      return ((Blog) publication).getDescription();
    }
    return description;
  }
}
