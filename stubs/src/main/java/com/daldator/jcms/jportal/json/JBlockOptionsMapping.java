// Stand-in for the host's JBlockOptionsMapping (not in the repo): the options of a JPortal block.
package com.daldator.jcms.jportal.json;

public class JBlockOptionsMapping {

  private boolean portletSelection;

  public boolean isPortletSelection() {
    return portletSelection;
  }

  public void setPortletSelection(boolean portletSelection) {
    this.portletSelection = portletSelection;
  }
}
