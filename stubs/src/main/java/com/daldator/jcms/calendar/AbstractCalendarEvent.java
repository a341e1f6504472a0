// Stand-in for the host's AbstractCalendarEvent (not in the repo): the stored calendar event content, with
// its dates, attendees and the selectors and comparators the host gives for it.
package com.daldator.jcms.calendar;

import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Member;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractCalendarEvent extends Content implements CalendarEventInterface {

  protected Date startDate;
  protected Date endDate;
  protected boolean dayEventFlag;
  protected boolean freeSignUp;
  protected Set<Member> attendingMemberSet = new LinkedHashSet<Member>();

  public AbstractCalendarEvent() {
  }

  public AbstractCalendarEvent(AbstractCalendarEvent other) {
    super(other);
    this.startDate = other.startDate;
    this.endDate = other.endDate;
    this.dayEventFlag = other.dayEventFlag;
    this.freeSignUp = other.freeSignUp;
    this.attendingMemberSet = new LinkedHashSet<Member>(other.attendingMemberSet);
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public boolean getDayEventFlag() {
    return dayEventFlag;
  }

  public void setDayEventFlag(boolean dayEventFlag) {
    this.dayEventFlag = dayEventFlag;
  }

  public boolean getFreeSignUp() {
    return freeSignUp;
  }

  public void setFreeSignUp(boolean freeSignUp) {
    this.freeSignUp = freeSignUp;
  }

  public Set<Member> getAttendingMemberSet() {
    return attendingMemberSet;
  }

  public void addAttendee(Member member) {
    attendingMemberSet.add(member);
  }

  public boolean isAttendee(Member member, boolean checkReadRight) {
    return member != null && attendingMemberSet.contains(member) && (!checkReadRight || canBeReadBy(member));
  }

  /** Selects the events the member attends. */
  public static class CalendarEventAttendeeSelector implements DataSelector {
    private final Member member;

    public CalendarEventAttendeeSelector(Member member) {
      this.member = member;
    }

    public boolean isSelected(Data data) {
      return data instanceof CalendarEventInterface && ((CalendarEventInterface) data).isAttendee(member, false);
    }
  }

  /** Earliest start first (no start last), then by id (an outside event, which has none, by its hash). */
  public static class StartDateComparator implements Comparator<CalendarEventInterface> {
    public int compare(CalendarEventInterface a, CalendarEventInterface b) {
      Date da = a.getStartDate();
      Date db = b.getStartDate();
      int result = da == null || db == null ? (da == db ? 0 : da == null ? 1 : -1) : da.compareTo(db);
      return result != 0 ? result : key(a).compareTo(key(b));
    }

    private static String key(CalendarEventInterface event) {
      return String.valueOf(event instanceof Data ? ((Data) event).getId() : event.hashCode());
    }
  }
}
