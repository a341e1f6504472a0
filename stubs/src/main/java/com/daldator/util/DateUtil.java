// Stand-in for the host's DateUtil (not in the repo): day bounds in a locale's calendar and durations as text.
package com.daldator.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

  /** The first millisecond of the date's day. */
  public static Date getDayStartDate(Date date, Locale locale) {
    Calendar cal = locale == null ? Calendar.getInstance() : Calendar.getInstance(locale);
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  /** The last millisecond of the date's day. */
  public static Date getDayEndDate(Date date, Locale locale) {
    return new Date(getDayStartDate(date, locale).getTime() + 24L * 3600 * 1000 - 1);
  }

  /** The duration as h, min, s and ms. */
  public static String formatDuration(long millis) {
    long h = millis / 3600000, min = millis / 60000 % 60, s = millis / 1000 % 60, ms = millis % 1000;
    StringBuilder sb = new StringBuilder();
    if (h > 0) {
      sb.append(h).append(" h ");
    }
    if (h > 0 || min > 0) {
      sb.append(min).append(" min ");
    }
    if (h > 0 || min > 0 || s > 0) {
      sb.append(s).append(" s ");
    }
    return sb.append(ms).append(" ms").toString();
  }

  public static String formatDuration(long millis, Locale locale) {
    return formatDuration(millis);
  }

  /** Both dates fall on the same calendar day (in the default time zone). */
  public static boolean isSameDay(Date a, Date b) {
    if (a == null || b == null) {
      return false;
    }
    java.util.Calendar ca = java.util.Calendar.getInstance();
    ca.setTime(a);
    java.util.Calendar cb = java.util.Calendar.getInstance();
    cb.setTime(b);
    return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR) && ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR);
  }

  public static boolean isToday(Date date) {
    return date != null && isSameDay(date, new Date());
  }

  /** Saturday or Sunday. */
  public static boolean isWeekEndDay(Date date, Locale locale) {
    Calendar cal = locale == null ? Calendar.getInstance() : Calendar.getInstance(locale);
    cal.setTime(date);
    int day = cal.get(Calendar.DAY_OF_WEEK);
    return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
  }

  /** The date of an ISO 8601 text (date, or date and time with an offset), or null. */
  public static Date parseIso8601Date(String text) {
    if (text == null) {
      return null;
    }
    try {
      return Date.from(java.time.OffsetDateTime.parse(text).toInstant());
    } catch (java.time.format.DateTimeParseException ex) {
      try {
        return Date.from(java.time.LocalDate.parse(text).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
      } catch (java.time.format.DateTimeParseException ex2) {
        return null;
      }
    }
  }
}
