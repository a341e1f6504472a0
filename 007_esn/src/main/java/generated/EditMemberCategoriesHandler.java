package generated;

import com.daldator.jcmsplugin.esn.EditAbstractMemberCategoriesHandler;

/**
 * The form handler of a member's expertise categories (type MemberCategories of ESNPlugin): the chosen
 * categories (cids; none posted keeps the publication's) are the publication's own.
 */
public class EditMemberCategoriesHandler extends EditAbstractMemberCategoriesHandler {

  @Override
  public Class getDataClass() {
    return MemberCategories.class;
  }
}
