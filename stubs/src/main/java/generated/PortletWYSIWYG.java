// Stand-in for the host's generated PortletWYSIWYG (not in the repo): a portlet showing a rich text.
package generated;

import java.util.HashMap;

public class PortletWYSIWYG extends AbstractPortletSkinable {

  protected String wysiwyg;
  protected HashMap<String, String> wysiwygML;

  public PortletWYSIWYG() {
  }

  public PortletWYSIWYG(PortletWYSIWYG other) {
    super(other);
    wysiwyg = other.wysiwyg;
    wysiwygML = other.wysiwygML == null ? null : new HashMap<String, String>(other.wysiwygML);
  }

  public String getWysiwyg() {
    return wysiwyg;
  }

  public String getWysiwyg(String lang) {
    return ml(wysiwygML, lang, wysiwyg);
  }

  public void setWysiwyg(String wysiwyg) {
    this.wysiwyg = wysiwyg;
  }

  public HashMap<String, String> getWysiwygML() {
    return wysiwygML;
  }

  public void setWysiwygML(HashMap<String, String> wysiwygML) {
    this.wysiwygML = wysiwygML;
  }
}
