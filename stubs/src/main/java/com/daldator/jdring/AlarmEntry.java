// Stand-in for the host's scheduler AlarmEntry (not in the repo): an alarm with its schedule, a cron line of
// six fields (minute, hour, day of month, month 1-12, day of week 1-7 from Sunday, year), each "*", a value,
// a list "a,b", a range "a-b" or a step "*/n".
package com.daldator.jdring;

import java.util.Calendar;
import java.util.Date;

public class AlarmEntry {

  private final String schedule;
  private final String[] fields;
  private final AlarmListener listener;

  public AlarmEntry(String schedule, AlarmListener listener) throws Exception {
    this.schedule = schedule;
    this.fields = schedule.trim().split("\\s+");
    if (fields.length != 6) {
      throw new Exception("A schedule has six fields: " + schedule);
    }
    this.listener = listener;
    getNextAlarm(new Date());
  }

  /** Rings the alarm: its listener handles it. */
  public void ring() {
    listener.handleAlarm(this);
  }

  /** The first minute after the date that the schedule names, or null if none in the next ten years. */
  public Date getNextAlarm(Date after) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(after);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.add(Calendar.MINUTE, 1);
    for (int day = 0; day < 3660; day++) {
      if (matches(fields[2], cal.get(Calendar.DAY_OF_MONTH)) && matches(fields[3], cal.get(Calendar.MONTH) + 1)
          && matches(fields[4], cal.get(Calendar.DAY_OF_WEEK)) && matches(fields[5], cal.get(Calendar.YEAR))) {
        for (int h = cal.get(Calendar.HOUR_OF_DAY); h < 24; h++) {
          for (int m = h == cal.get(Calendar.HOUR_OF_DAY) ? cal.get(Calendar.MINUTE) : 0; m < 60; m++) {
            if (matches(fields[1], h) && matches(fields[0], m)) {
              cal.set(Calendar.HOUR_OF_DAY, h);
              cal.set(Calendar.MINUTE, m);
              return cal.getTime();
            }
          }
        }
      }
      cal.add(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
    }
    return null;
  }

  private static boolean matches(String field, int value) {
    for (String part : field.split(",")) {
      if (part.equals("*")) {
        return true;
      }
      if (part.startsWith("*/")) {
        if (value % Integer.parseInt(part.substring(2)) == 0) {
          return true;
        }
      } else if (part.contains("-")) {
        String[] range = part.split("-");
        if (value >= Integer.parseInt(range[0]) && value <= Integer.parseInt(range[1])) {
          return true;
        }
      } else if (Integer.parseInt(part) == value) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return schedule + " " + listener.getClass().getSimpleName();
  }
}
