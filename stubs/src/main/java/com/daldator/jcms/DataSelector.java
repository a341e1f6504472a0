// Stand-in for the host's DataSelector (not in the repo): picks data out of a collection (JcmsUtil.select).
package com.daldator.jcms;

public interface DataSelector {
  public boolean isSelected(Data data);
}
