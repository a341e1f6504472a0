package generated;

import com.daldator.jcmsplugin.esn.AbstractMemberInfo;

/**
 * The expertise categories of a member (type MemberCategories of ESNPlugin), kept in the store: the
 * categories are the publication's own.
 */
public class MemberCategories extends AbstractMemberInfo {

  public MemberCategories() {
  }

  public MemberCategories(MemberCategories other) {
    super(other);
  }
}
