/*
 * A mobile portal publication that adds three fields to its superclass: the JSON structure as a
 * string, its CSS and an array of portlets. A copy constructor duplicates all three, and the
 * accessors read and replace them directly.
 */
package generated;

import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcmsplugin.smartphone.portal.AbstractSmartPhonePortal;

/**
 * The mobile portal type (SmartPhonePlugin): its published JSON structure, its CSS and the portlets the
 * structure places.
 */
public class SmartPhonePortal extends AbstractSmartPhonePortal {

  protected String structure;
  protected String css;
  protected Portlet[] portlets;

  public SmartPhonePortal() {
  }

  /**
   * Copies the superclass state first, then this type's fields; the portlet array is cloned so the
   * copy can swap entries without touching the source's array, while the Portlet objects
   * themselves stay shared.
   */
  public SmartPhonePortal(SmartPhonePortal other) {
    super(other);
    structure = other.structure;
    css = other.css;
    portlets = other.portlets == null ? null : other.portlets.clone();
  }

  public String getStructure() {
    return structure;
  }

  @Override
  public void setStructure(String structure) {
    this.structure = structure;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public Portlet[] getPortlets() {
    return portlets;
  }

  public void setPortlets(Portlet[] portlets) {
    this.portlets = portlets;
  }
}
