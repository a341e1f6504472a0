// Stand-in for the host's JPropertiesListener (not in the repo): told when the channel properties change.
package com.daldator.util;

public interface JPropertiesListener {
  public void propertiesChange(JProperties properties);
}
