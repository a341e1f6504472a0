/*
 * When its alarm fires, asks the manager to purge activities through the transactional hook of its
 * base class; init does no setup and always returns true.
 */
package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcmsplugin.esn.MemberActivityManager;
import com.daldator.jdring.AlarmEntry;

public class MemberActivityPurgeAlarmListener extends TransactionalAlarmListener implements PluginComponent{

  @Override
  public void handleTransactionalAlarm(AlarmEntry alarmEntry) {
    MemberActivityManager.getInstance().purgeActivities();
  }

  @Override
  public boolean init(Plugin p) {
    return true;
  }

}
