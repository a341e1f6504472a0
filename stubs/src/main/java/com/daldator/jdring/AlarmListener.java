// Stand-in for the host's scheduler AlarmListener (not in the repo): told when its alarm rings.
package com.daldator.jdring;

public interface AlarmListener {
  public void handleAlarm(AlarmEntry entry);
}
