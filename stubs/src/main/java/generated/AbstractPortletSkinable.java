// Stand-in for the host's generated AbstractPortletSkinable (not in the repo): a portlet shown in a skin
// (box), with a display title, skin header/footer texts and links, width and condition.
package generated;

import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.util.Util;

import java.util.HashMap;

public class AbstractPortletSkinable extends Portlet implements PortletSkinable {

  protected String displayTitle;
  protected HashMap<String, String> displayTitleML;
  protected String[] skins;
  protected String width;
  protected String condition;
  protected String skinHeaderIcon;
  protected String skinHeaderSubText;
  protected HashMap<String, String> skinHeaderSubTextML;
  protected String skinHeaderButtonLabel;
  protected HashMap<String, String> skinHeaderButtonLabelML;
  protected String skinHeaderButtonLink;
  protected String skinFooterButtonLabel;
  protected HashMap<String, String> skinFooterButtonLabelML;
  protected String skinFooterButtonLink;

  public AbstractPortletSkinable() {
  }

  public AbstractPortletSkinable(AbstractPortletSkinable other) {
    super(other);
    displayTitle = other.displayTitle;
    displayTitleML = other.displayTitleML == null ? null : new HashMap<String, String>(other.displayTitleML);
    skins = other.skins;
    width = other.width;
    condition = other.condition;
    skinHeaderIcon = other.skinHeaderIcon;
    skinHeaderSubText = other.skinHeaderSubText;
    skinHeaderSubTextML = other.skinHeaderSubTextML;
    skinHeaderButtonLabel = other.skinHeaderButtonLabel;
    skinHeaderButtonLabelML = other.skinHeaderButtonLabelML;
    skinHeaderButtonLink = other.skinHeaderButtonLink;
    skinFooterButtonLabel = other.skinFooterButtonLabel;
    skinFooterButtonLabelML = other.skinFooterButtonLabelML;
    skinFooterButtonLink = other.skinFooterButtonLink;
  }

  /** The value of the language in the map, else the main value. */
  protected static String ml(HashMap<String, String> map, String lang, String main) {
    String v = map == null ? null : map.get(lang);
    return Util.notEmpty(v) ? v : main;
  }

  public String getDisplayTitle() {
    return displayTitle;
  }

  public String getDisplayTitle(String lang) {
    return ml(displayTitleML, lang, displayTitle);
  }

  public void setDisplayTitle(String displayTitle) {
    this.displayTitle = displayTitle;
  }

  public HashMap<String, String> getDisplayTitleML() {
    return displayTitleML;
  }

  public void setDisplayTitleML(HashMap<String, String> displayTitleML) {
    this.displayTitleML = displayTitleML;
  }

  public String[] getSkins() {
    return skins;
  }

  public void setSkins(String[] skins) {
    this.skins = skins;
  }

  /** The skin: the first of the skins. */
  public String getSkin() {
    return (String) Util.getFirst(skins);
  }

  public String getSkin(String usage) {
    return getSkin();
  }

  public void setSkin(String skin) {
    this.skins = skin == null ? null : new String[] { skin };
  }

  public String getWidth() {
    return width;
  }

  public void setWidth(String width) {
    this.width = width;
  }

  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  public String getSkinHeaderIcon() {
    return skinHeaderIcon;
  }

  public void setSkinHeaderIcon(String skinHeaderIcon) {
    this.skinHeaderIcon = skinHeaderIcon;
  }

  public String getSkinHeaderSubText() {
    return skinHeaderSubText;
  }

  public HashMap<String, String> getSkinHeaderSubTextML() {
    return skinHeaderSubTextML;
  }

  public String getSkinHeaderButtonLabel() {
    return skinHeaderButtonLabel;
  }

  public HashMap<String, String> getSkinHeaderButtonLabelML() {
    return skinHeaderButtonLabelML;
  }

  public String getSkinHeaderButtonLink() {
    return skinHeaderButtonLink;
  }

  public String getSkinFooterButtonLabel() {
    return skinFooterButtonLabel;
  }

  public HashMap<String, String> getSkinFooterButtonLabelML() {
    return skinFooterButtonLabelML;
  }

  public String getSkinFooterButtonLink() {
    return skinFooterButtonLink;
  }
}
