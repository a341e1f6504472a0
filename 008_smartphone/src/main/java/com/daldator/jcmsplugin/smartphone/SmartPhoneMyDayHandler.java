/*
 * Form handler for a day view that tracks one selected date, which defaults to today. It formats
 * the day before and the day after with the channel date format for the user's language, so those
 * strings can be passed back through setCurrentDate. It also resolves mobile URLs for applications
 * and checks whether a plugin is active.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcmsplugin.smartphone.application.SmartPhoneApplicationManager;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class SmartPhoneMyDayHandler extends JcmsFormHandler {

  private Date currentDate = null;

  private static Logger LOG = Logger.getLogger(SmartPhoneMyDayHandler.class);

  public boolean isCurrentDayToday() {
    Date today = new Date();
    Date currentDate = getAvailableCurrentDate();

    return DateUtil.isSameDay(today, currentDate);
  }

  /**
   * Falls back to the current time when no date has yet been parsed successfully.
   */
  public Date getAvailableCurrentDate() {
    if (currentDate == null) {
      currentDate = new Date();
    }
    return currentDate;
  }

  public String getTomorrowDateFormatted() {
    DateFormat df = channel.getDateFormat(userLang);
    Calendar c = Calendar.getInstance();
    c.setTime(getAvailableCurrentDate());
    // Adds one calendar day, so month and year boundaries roll over correctly.
    c.add(Calendar.DATE, 1);
    return df.format(c.getTime());
  }

  public String getYesterdayDateFormatted() {
    DateFormat df = channel.getDateFormat(userLang);
    Calendar c = Calendar.getInstance();
    c.setTime(getAvailableCurrentDate());
    c.add(Calendar.DATE, -1);
    return df.format(c.getTime());
  }

  public String getServiceUrl(String applicationId) {
    // An empty application id returns null without building an Application.
    if (Util.isEmpty(applicationId)) {
      return null;
    }
    Application app = new Application(applicationId);
    return SmartPhoneApplicationManager.getInstance().getApplicationMobileUrl(app, userLocale);
  }

  public void setCurrentDate(String dateFormatted) {
    DateFormat df = channel.getDateFormat(userLang);
    try {
      // On a parse error the exception is only logged at debug level, and the previous date stays
      // in place.
      currentDate = df.parse(dateFormatted);
    } catch (ParseException e) {
      LOG.debug(e.getMessage());
    }
  }

  public boolean isPluginActivated(String pluginName) {
    return PluginManager.getInstance().isPluginActive(pluginName);
  }

}
