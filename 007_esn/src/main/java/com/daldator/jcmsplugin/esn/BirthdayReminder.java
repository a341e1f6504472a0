/*
 * Alarm listener, also a plugin component, that runs BirthdayManager's reminder processing on
 * every transactional alarm; that processing does its own enabled and main-leader checks, and init
 * always accepts the plugin.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jdring.AlarmEntry;

public class BirthdayReminder extends TransactionalAlarmListener implements PluginComponent {

  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  public void handleTransactionalAlarm(AlarmEntry alarmEntry) {
    BirthdayManager birthdayManager = BirthdayManager.getInstance();

    birthdayManager.processBirthdayReminder();
  }  

}
