// Stand-in for the host's TransactionalAlarmListener (not in the repo): an alarm listener whose work writes to
// the database (each write of the stand-in commits on its own).
package com.daldator.jcms.db;

import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;

public abstract class TransactionalAlarmListener implements AlarmListener {

  public void handleAlarm(AlarmEntry entry) {
    handleTransactionalAlarm(entry);
  }

  public abstract void handleTransactionalAlarm(AlarmEntry entry);
}
