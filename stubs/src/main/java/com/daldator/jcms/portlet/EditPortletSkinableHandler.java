// Stand-in for the host's EditPortletSkinableHandler (not in the repo): the form of a skinned portlet: display
// title and skin header/footer values of the edited portlet.
package com.daldator.jcms.portlet;

import generated.AbstractPortletSkinable;

import java.util.HashMap;

public class EditPortletSkinableHandler extends EditPortalElementHandler {

  /** A text field of the portlet when it is skinable (null for another portlet or a field it lacks). */
  public static String getSkinableField(com.daldator.jcms.Data portlet, String name) {
    if (!(portlet instanceof AbstractPortletSkinable)) {
      return null;
    }
    try {
      return (String) portlet.getFieldValue(name);
    } catch (NoSuchFieldException ex) {
      return null;
    }
  }

  protected AbstractPortletSkinable skinable() {
    return publication instanceof AbstractPortletSkinable ? (AbstractPortletSkinable) publication : null;
  }

  private static HashMap<String, String> copy(HashMap<String, String> map) {
    return map == null ? new HashMap<String, String>() : new HashMap<String, String>(map);
  }

  public HashMap<String, String> getAllAvailableDisplayTitleML() {
    return skinable() == null ? new HashMap<String, String>() : copy(skinable().getDisplayTitleML());
  }

  public HashMap<String, String> getAllAvailableSkinHeaderSubTextML() {
    return skinable() == null ? new HashMap<String, String>() : copy(skinable().getSkinHeaderSubTextML());
  }

  public HashMap<String, String> getAllAvailableSkinHeaderButtonLabelML() {
    return skinable() == null ? new HashMap<String, String>() : copy(skinable().getSkinHeaderButtonLabelML());
  }

  public HashMap<String, String> getAllAvailableSkinFooterButtonLabelML() {
    return skinable() == null ? new HashMap<String, String>() : copy(skinable().getSkinFooterButtonLabelML());
  }

  public String getAvailableSkinHeaderIcon() {
    return getSkinableField(publication, "skinHeaderIcon");
  }

  public String getAvailableSkinHeaderIconColor() {
    return getSkinableField(publication, "skinHeaderIconColor");
  }

  public String getAvailableSkinHeaderButtonLink() {
    return getSkinableField(publication, "skinHeaderButtonLink");
  }

  public String getAvailableSkinFooterButtonLink() {
    return getSkinableField(publication, "skinFooterButtonLink");
  }

  public String getAvailableSkinFooterButtonAlign() {
    return getSkinableField(publication, "skinFooterButtonAlign");
  }
}
