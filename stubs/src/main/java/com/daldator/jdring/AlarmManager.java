// Stand-in for the host's scheduler AlarmManager (not in the repo): a named set of alarms. Nothing rings by
// itself here: whoever plays the time (a test, a run) rings them (ringAll).
package com.daldator.jdring;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlarmManager {

  private final String name;
  private final List<AlarmEntry> entries = new CopyOnWriteArrayList<AlarmEntry>();

  public AlarmManager(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addAlarm(AlarmEntry entry) {
    entries.add(entry);
  }

  public void removeAllAlarms() {
    entries.clear();
  }

  public List<AlarmEntry> getAllAlarms() {
    return new ArrayList<AlarmEntry>(entries);
  }

  /** The time the next alarm rings, or null. */
  public Date getNextAlarm() {
    Date next = null;
    Date now = new Date();
    for (AlarmEntry entry : entries) {
      Date d = entry.getNextAlarm(now);
      if (d != null && (next == null || d.before(next))) {
        next = d;
      }
    }
    return next;
  }

  /** Rings every alarm once. */
  public void ringAll() {
    for (AlarmEntry entry : entries) {
      entry.ring();
    }
  }
}
