// Stand-in for the host's JBlockUIMapping (not in the repo): the grid size of a JPortal block.
package com.daldator.jcms.jportal.json;

public class JBlockUIMapping {

  private int gridSizeMd;

  public int getGridSizeMd() {
    return gridSizeMd;
  }

  public void setGridSizeMd(int gridSizeMd) {
    this.gridSizeMd = gridSizeMd;
  }
}
