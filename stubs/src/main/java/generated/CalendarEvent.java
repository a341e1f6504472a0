// Stand-in for the calendar plug-in's CalendarEvent type (the plug-in is not in the repo): a stored event
// whose invited members may decline.
package generated;

import com.daldator.jcms.Member;
import com.daldator.jcms.calendar.AbstractCalendarEvent;

import java.util.LinkedHashSet;
import java.util.Set;

public class CalendarEvent extends AbstractCalendarEvent {

  protected Set<Member> declinedMemberSet = new LinkedHashSet<Member>();

  public CalendarEvent() {
  }

  public CalendarEvent(CalendarEvent other) {
    super(other);
    this.declinedMemberSet = new LinkedHashSet<Member>(other.declinedMemberSet);
  }

  /** The invited members who declined. */
  public Set<Member> getDeclinedMemberSet() {
    return declinedMemberSet;
  }
}
