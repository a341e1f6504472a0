// Stand-in for the host's OrDataSelector (not in the repo): selects the data one of the selectors selects.
package com.daldator.jcms;

public class OrDataSelector implements DataSelector {

  private final DataSelector[] selectors;

  public OrDataSelector(DataSelector... selectors) {
    this.selectors = selectors;
  }

  public boolean isSelected(Data data) {
    for (DataSelector s : selectors) {
      if (s != null && s.isSelected(data)) {
        return true;
      }
    }
    return false;
  }
}
