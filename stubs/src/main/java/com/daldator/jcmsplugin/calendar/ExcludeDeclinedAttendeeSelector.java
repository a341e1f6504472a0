// Stand-in for the calendar plug-in's ExcludeDeclinedAttendeeSelector (the plug-in is not in the repo):
// selects the events the member has not declined.
package com.daldator.jcmsplugin.calendar;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Member;
import com.daldator.jcms.calendar.CalendarEventInterface;

public class ExcludeDeclinedAttendeeSelector implements DataSelector {

  private final Member member;

  public ExcludeDeclinedAttendeeSelector(Member member) {
    this.member = member;
  }

  public boolean isSelected(Data data) {
    return !(data instanceof CalendarEventInterface)
        || !CalendarUtil.getDeclinedAttendees((CalendarEventInterface) data).contains(member);
  }
}
