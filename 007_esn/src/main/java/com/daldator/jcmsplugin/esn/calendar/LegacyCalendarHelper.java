package com.daldator.jcmsplugin.esn.calendar;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;

import org.apache.log4j.Logger;

/**
 * Helper class to determine in which calendar mode the plugin should run.
 */
public final class LegacyCalendarHelper {

  private static final Logger LOGGER = Logger.getLogger(LegacyCalendarHelper.class);

  /**
   * @return true when the CalendarPlugin is active and the JCalendarPlugin is not.
   */
  public static boolean isLegacyEsnCalendarMode() {
    Plugin cp = PluginManager.getInstance().getPlugin("CalendarPlugin");
    Plugin jcp = PluginManager.getInstance().getPlugin("JCalendarPlugin");

    boolean isPluginCalendarEnable = cp != null && cp.isActive();
    boolean isPluginJCalendarEnable = jcp != null && jcp.isActive();

    // Legacy mode needs CalendarPlugin to be present and active. If JCalendarPlugin is also
    // active, this returns false.
    if (isPluginCalendarEnable && !isPluginJCalendarEnable) {
      return true;
    }

    return false;
  }
}
