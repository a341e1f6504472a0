// Stand-in for the host's generated EditAbstractPortletSkinableHandler (not in the repo): the form of the
// AbstractPortletSkinable type.
package generated;

import com.daldator.jcms.portlet.EditPortletSkinableHandler;

public class EditAbstractPortletSkinableHandler extends EditPortletSkinableHandler {

  @Override
  public Class getDataClass() {
    return AbstractPortletSkinable.class;
  }

  public String getAvailableDisplayTitle() {
    return skinable() == null ? null : skinable().getDisplayTitle();
  }

  public String getAvailableDisplayTitle(String lang) {
    return skinable() == null ? null : skinable().getDisplayTitle(lang);
  }
}
