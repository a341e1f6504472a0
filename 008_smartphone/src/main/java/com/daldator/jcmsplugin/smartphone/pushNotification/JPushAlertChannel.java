/*
 * Alert channel registered under the name "jmobile" that is offered to any non-null member and
 * hands each alert to the SmartPhoneManager singleton for push delivery, with its label and
 * description read from localized properties.
 */
package com.daldator.jcmsplugin.smartphone.pushNotification;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.BasicAlertChannel;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;

public class JPushAlertChannel extends BasicAlertChannel {

  @Override
  public String getName() {
    // JPushServiceImpl looks the channel up by this same name, so both must change together.
    return "jmobile";
  }

  @Override
  public String getLabel(String lang) {
    return JcmsUtil.glp(lang, "jcmsplugin.smartphone.alert.channel.label");
  }

  @Override
  public String getDescription(String lang) {
    return JcmsUtil.glp(lang, "jcmsplugin.smartphone.alert.channel.description");
  }

  @Override
  public String getIcon() {
    return "plugins/SmartPhonePlugin/images/jpush.png";
  }

  @Override
  public boolean isAvailable(Member m) {
    // Only a null member makes the channel unavailable.
    return m != null;
  }

  /*
   * If the saveAlert function returns true, the alert will be saved by the BasicAlertChannel code
   */
  @Override
  public boolean saveAlert() {
    return true;
  }

  @Override
  public void send(Alert a) {
    // This class keeps no state, so all device lookup and sending happens in the manager.
    SmartPhoneManager.getInstance().sendNotification(a);
  }
}
