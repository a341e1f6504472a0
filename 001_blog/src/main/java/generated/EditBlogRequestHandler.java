package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.blog.EditAbstractBlogRequestHandler;

/**
 * The form where a member asks for a blog in the blogosphere: title and description.
 */
public class EditBlogRequestHandler extends EditAbstractBlogRequestHandler {

  protected String description;

  @Override
  public Class getDataClass() {
    return BlogRequest.class;
  }

  @Override
  public void setFields(Publication data) {
    super.setFields(data);
    ((BlogRequest) data).setDescription(description);
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
