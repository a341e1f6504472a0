// Stand-in for the host's CalendarEventInterface (not in the repo): an event with dates and attendees,
// whether a stored publication or an event read from an outside calendar.
package com.daldator.jcms.calendar;

import com.daldator.jcms.Member;

import java.util.Date;
import java.util.Set;

public interface CalendarEventInterface {

  public Date getStartDate();

  public Date getEndDate();

  /** True for an event that lasts whole days (no hours). */
  public boolean getDayEventFlag();

  /** True when anyone may sign up (attendees are not only those invited). */
  public boolean getFreeSignUp();

  /** The members who attend. */
  public Set<Member> getAttendingMemberSet();

  /** Whether the member attends; with checkReadRight, only if the member can also read the event. */
  public boolean isAttendee(Member member, boolean checkReadRight);
}
