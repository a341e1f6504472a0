// Stand-in for the host's AndDataSelector (not in the repo): selects the data every selector selects.
package com.daldator.jcms;

public class AndDataSelector implements DataSelector {

  private final DataSelector[] selectors;

  public AndDataSelector(DataSelector... selectors) {
    this.selectors = selectors;
  }

  public boolean isSelected(Data data) {
    for (DataSelector s : selectors) {
      if (s != null && !s.isSelected(data)) {
        return false;
      }
    }
    return true;
  }
}
