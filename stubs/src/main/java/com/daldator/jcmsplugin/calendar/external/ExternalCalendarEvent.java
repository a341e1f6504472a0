// Stand-in for the calendar plug-in's ExternalCalendarEvent (the plug-in is not in the repo): an event read
// from an outside calendar, not stored here.
package com.daldator.jcmsplugin.calendar.external;

import com.daldator.jcms.Member;
import com.daldator.jcms.calendar.CalendarEventInterface;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class ExternalCalendarEvent implements CalendarEventInterface {

  protected Date startDate;
  protected Date endDate;
  protected boolean dayEventFlag;
  protected Set<Member> attendingMemberSet = new LinkedHashSet<Member>();

  public ExternalCalendarEvent(Date startDate, Date endDate, boolean dayEventFlag) {
    this.startDate = startDate;
    this.endDate = endDate;
    this.dayEventFlag = dayEventFlag;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public boolean getDayEventFlag() {
    return dayEventFlag;
  }

  /** Nobody signs up to an outside event here. */
  public boolean getFreeSignUp() {
    return false;
  }

  public Set<Member> getAttendingMemberSet() {
    return attendingMemberSet;
  }

  /** An outside event has no read rights here: the attendees are all that count. */
  public boolean isAttendee(Member member, boolean checkReadRight) {
    return member != null && attendingMemberSet.contains(member);
  }
}
