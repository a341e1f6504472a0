package generated;

import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.esn.EditAbstractMemberCategoriesHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The form handler of a member's expertise categories (type MemberCategories of ESNPlugin).
 */
public class EditMemberCategoriesHandler extends EditAbstractMemberCategoriesHandler {

  protected String[] cids;

  @Override
  public Class getDataClass() {
    return MemberCategories.class;
  }

  /** The ids of the chosen categories; null keeps the publication's categories. */
  public void setCids(String[] cids) {
    this.cids = cids;
  }

  @Override
  protected void setFields(Publication data) {
    super.setFields(data);
    if (cids != null) {
      Set<Category> set = new LinkedHashSet<Category>(channel.getDataList(cids, true, Category.class));
      data.setCategorySet(set);
    }
  }
}
