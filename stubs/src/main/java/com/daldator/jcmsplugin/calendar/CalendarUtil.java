// Stand-in for the calendar plug-in's CalendarUtil (the plug-in is not in the repo): the stored events of a
// member (those it attends, that the reader can read), in a period or under way now.
package com.daldator.jcmsplugin.calendar;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.calendar.AbstractCalendarEvent;
import com.daldator.jcms.calendar.CalendarEventInterface;

import generated.CalendarEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class CalendarUtil {

  /** The events the member attends that overlap the period (all when begin and end are null), readable by the reader. */
  public static Set<CalendarEventInterface> getCalendarEventSet(Member member, Member reader, Date begin, Date end) {
    Set<CalendarEventInterface> set = new LinkedHashSet<CalendarEventInterface>();
    for (AbstractCalendarEvent event : Channel.getChannel().getDataSet(AbstractCalendarEvent.class)) {
      Date start = event.getStartDate();
      Date stop = event.getEndDate() == null ? start : event.getEndDate();
      boolean inPeriod = (end == null || (start != null && !start.after(end))) && (begin == null || (stop != null && !stop.before(begin)));
      if (inPeriod && event.isAttendee(member, false) && event.canBeReadBy(reader)) {
        set.add(event);
      }
    }
    return set;
  }

  /** The member's event under way now, readable by the reader, or null. */
  public static CalendarEventInterface getCurrentCalendarEvent(Member member, Member reader) {
    Date now = new Date();
    for (CalendarEventInterface event : getCalendarEventSet(member, reader, now, now)) {
      return event;
    }
    return null;
  }

  /** Earliest start first (AbstractCalendarEvent.StartDateComparator). */
  public static Comparator<CalendarEventInterface> getStartDateComparator() {
    return new AbstractCalendarEvent.StartDateComparator();
  }

  /** Adds the occurrences of periodic events in the period; the stand-in's events are not periodic. */
  public static void manageDummyPeriodicalEvent(Date begin, Date end, Set<CalendarEventInterface> set, Locale locale) {
  }

  /** The invited members who declined the event. */
  public static Set<Member> getDeclinedAttendees(CalendarEventInterface event) {
    return event instanceof CalendarEvent ? ((CalendarEvent) event).getDeclinedMemberSet() : Collections.<Member>emptySet();
  }
}
