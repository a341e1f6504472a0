// Stand-in for the host's ReverseDataSelector (not in the repo): selects the data the selector does not select.
package com.daldator.jcms;

public class ReverseDataSelector implements DataSelector {

  private final DataSelector selector;

  public ReverseDataSelector(DataSelector selector) {
    this.selector = selector;
  }

  public boolean isSelected(Data data) {
    return !selector.isSelected(data);
  }
}
