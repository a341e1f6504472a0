/*
 * Contract for a push backend: init takes the configuration that sendNotification then relies on
 * when it delivers one alert and returns a Result.
 */
package com.daldator.jcmsplugin.smartphone.pushNotification;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.result.Result;
import com.daldator.util.JProperties;

public interface JPushService {

  public void init(JProperties properties);

  public Result sendNotification(Alert a) ;

}
