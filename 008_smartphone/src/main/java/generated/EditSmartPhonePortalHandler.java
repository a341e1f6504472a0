package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcms.taglib.settings.impl.CategorySettings;
import com.daldator.jcms.taglib.settings.impl.CategoryTreeSettings;

/**
 * The form handler of the SmartPhonePortal type: the common publication fields and the description.
 */
public class EditSmartPhonePortalHandler extends com.daldator.jcms.handler.EditPublicationHandler {

  protected String description;

  @Override
  public Class getDataClass() {
    return SmartPhonePortal.class;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** The posted description, else the edited portal's. */
  public String getAvailableDescription() {
    return description == null && publication instanceof SmartPhonePortal ? ((SmartPhonePortal) publication).getDescription() : description;
  }

  /** The chooser of the portal's categories, shown as a tree. */
  public CategoryTreeSettings getCategorySettings() {
    return new CategorySettings().tree();
  }

  @Override
  protected void setFields(Publication pub) {
    super.setFields(pub);
    if (description != null) {
      ((SmartPhonePortal) pub).setDescription(description);
    }
  }
}
