// Stand-in for the host's EditPortletSkinableHandler (not in the repo): the form of a skinned portlet: display
// title and skin header/footer values of the edited portlet.
package com.daldator.jcms.portlet;

import generated.AbstractPortletSkinable;

import java.util.HashMap;

public class EditPortletSkinableHandler extends EditPortalElementHandler {

  /** A field of the skinable portlet (null when it has none). */
  private String skinableField(String name) {
    try {
      return (String) skinable().getFieldValue(name);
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
    return skinable() == null ? null : skinable().getSkinHeaderIcon();
  }

  public String getAvailableSkinHeaderIconColor() {
    return skinable() == null ? null : skinableField("skinHeaderIconColor");
  }

  public String getAvailableSkinHeaderButtonLink() {
    return skinable() == null ? null : skinable().getSkinHeaderButtonLink();
  }

  public String getAvailableSkinFooterButtonLink() {
    return skinable() == null ? null : skinable().getSkinFooterButtonLink();
  }

  public String getAvailableSkinFooterButtonAlign() {
    return skinable() == null ? null : skinableField("skinFooterButtonAlign");
  }
}
