// Stand-in for the host's JPortalMapping (not in the repo): the JSON structure of a JPortal: its blocks and UI.
package com.daldator.jcms.jportal.json;

import java.util.ArrayList;

public class JPortalMapping {

  private ArrayList<JBlockMapping> jBlocks = new ArrayList<JBlockMapping>();
  private JPortalUIMapping ui;

  public ArrayList<JBlockMapping> getjBlocks() {
    return jBlocks;
  }

  public void setjBlocks(ArrayList<JBlockMapping> jBlocks) {
    this.jBlocks = jBlocks;
  }

  public JPortalUIMapping getUi() {
    return ui;
  }

  public void setUi(JPortalUIMapping ui) {
    this.ui = ui;
  }
}
