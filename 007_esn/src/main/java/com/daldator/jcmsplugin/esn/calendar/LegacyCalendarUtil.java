/*
 * Backward-compatible calendar helpers built on CalendarUtil: deprecated wrappers that return a
 * member's current or parent event and a start-ordered set of upcoming events, plus a builder for
 * a sidebar agenda URL that opens on the current working week. isExternalEvent classifies an event
 * by resolving the CalendarEvent type at runtime. The nested selector matches only events the
 * given member was invited to and declined.
 */
package com.daldator.jcmsplugin.esn.calendar;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcmsplugin.calendar.CalendarUtil;
import com.daldator.jcmsplugin.calendar.ExcludeDeclinedAttendeeSelector;
import com.daldator.jcmsplugin.calendar.external.ExternalCalendarEvent;
import com.daldator.util.DateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import generated.PortletCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Backward-compatible calendar helpers.
 */
public final class LegacyCalendarUtil {

  /**
   * @deprecated
   * @see CalendarUtil#getCurrentCalendarEvent(Member, Member)
   */
  @Deprecated
  public static CalendarEventInterface getCurrentCalendarEvent(Member me, Member member) {
    return CalendarUtil.getCurrentCalendarEvent(me, member);
  }

  /**
   * @deprecated
   * @see CalendarUtil#getCurrentCalendarEvent(Member, Member)
   */
  @Deprecated
  public static CalendarEventInterface getCurrentCalendarParentEvent(Member me, Member member) {
    // With no current event there is no parent either, so null is returned at once.
    final CalendarEventInterface ev1 = CalendarUtil.getCurrentCalendarEvent(me, member);
    if (ev1 == null) {
      return null;
    }

    CalendarEventInterface ev2 = ev1;
    // An event without id is a periodic occurrence: return its parent
    return ((Data) ev2).getId() != null ? ev2
        : (CalendarEventInterface) ((Data) ev1).getExtraInfo("PeriodicParent");
  }

  /**
   * @deprecated
   * @see CalendarUtil#getCalendarEventSet(Member, Member, Date, Date)
   */
  @Deprecated
  public static Set<CalendarEventInterface> getCalendarEventSet(Member me, Member member) {
    Date date = new Date();
    // The window is 93 days: 93 * 86400000L = 8,035,200,000 ms, which needs the long literal
    // because it exceeds the int range.
    Date nextMonth = new Date(date.getTime() + 93 * 86400000L);
    Set<CalendarEventInterface> eventSet = CalendarUtil.getCalendarEventSet(me, member, date, nextMonth);
    // Events are ordered by start date; two events the comparator ranks as equal are kept only
    // once by the TreeSet.
    Set<CalendarEventInterface> orderedSet = new TreeSet<CalendarEventInterface>(CalendarUtil
        .getStartDateComparator());
    Locale locale = Channel.getChannel().getCurrentUserLocale();
    // With no events or no user locale, the set stays empty and the periodic occurrences are not
    // expanded.
    if (Util.notEmpty(eventSet) && locale != null) {
      orderedSet.addAll(eventSet);
      CalendarUtil.manageDummyPeriodicalEvent(date, nextMonth, orderedSet, locale);
    }
    // The selector is applied to orderedSet, and that same set is what the method returns.
    JcmsUtil.applyDataSelector(orderedSet, new ExcludeDeclinedAttendeeSelector(me));
    return orderedSet;
  }

  /** Find the default Agenda Portlet */
  @Deprecated
  protected static Portlet getSidebarAgendaPortlet() {
    final Channel channel = Channel.getChannel();
    return (Portlet) channel.getData(Portlet.class, "$jcmsplugin.calendar.sidebar-agenda-portlet");
  }

  /** Build the URL to the sidebar's agenda corresponding to the users's calendar */
  @Deprecated
  public static String getAgendaURL(Member me, Member member) {
    // Without the configured sidebar agenda portlet no URL can be built, so null is returned.
    final Portlet portlet = getSidebarAgendaPortlet();
    if (portlet == null) {
      return null;
    }
    final Locale locale = Channel.getChannel().getCurrentUserLocale();
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(DateUtil.getDayStartDate(new Date(), locale));
    // The start is the current day at the portlet's first hour, which requires the portlet to be a
    // PortletCalendar.
    calendar.set(Calendar.HOUR_OF_DAY, ((PortletCalendar) portlet).getDayStartHour());
    Date today = calendar.getTime();

    // On a weekend day the date moves forward to the next working day. On a weekday it moves back
    // to the weekend and then one day forward. With a Saturday/Sunday weekend, Wednesday steps
    // back to Sunday, then to Monday, the first working day of the week.
    if (DateUtil.isWeekEndDay(today, locale)) {
      while (DateUtil.isWeekEndDay(calendar.getTime(), locale)) {
        calendar.add(Calendar.DATE, 1);
      }
    } else {
      while (!DateUtil.isWeekEndDay(calendar.getTime(), locale)) {
        calendar.add(Calendar.DATE, -1);
      }
      calendar.add(Calendar.DATE, 1);
    }

    String portletId = "";
    String calDateParam = PortalManager.getActionParam(portlet, "calDate");
    String calModeParam = PortalManager.getActionParam(portlet, "calMode");
    String calDayNbrParam = PortalManager.getActionParam(portlet, "calDayNbr");
    String filterAttrParam = "com.daldator.jcmsplugin.calendar.display-filter-attribute";
    String filterMemberParam = "com.daldator.jcmsplugin.calendar.display-filter-member";
    String addAttrParam = "com.daldator.jcmsplugin.calendar.add-schedule-attribute";

    // The filter shows the viewer's own events when both members have the same id, and another
    // member's events otherwise.
    String filterAttrValue = JcmsUtil.isSameId(me, member)
        ? "com.daldator.jcmsplugin.calendar.display-my-events"
        : "com.daldator.jcmsplugin.calendar.display-events-of";
    String addAttrValue = "on";
    String filterMemberValue = JcmsUtil.getId(me);

    // Keys and values are paired by index. The agenda opens in workWeek mode for 5 days, starting
    // at the computed date in milliseconds.
    String[] extraKeys = new String[] { "portlet", "portal", calDateParam, calModeParam, calDayNbrParam,
        filterAttrParam, addAttrParam, filterMemberParam };
    String[] extraValues = new String[] { portlet.getId(), PortalManager.getDefaultPortal().getId(),
        Long.toString(calendar.getTimeInMillis()), "workWeek", "5", filterAttrValue, addAttrValue,
        filterMemberValue };

    HttpServletRequest req = Channel.getChannel().getCurrentServletRequest();
    // The URL keeps the current request's base URL and ordered parameters and adds the extra keys
    // with their values.
    String res = ServletUtil.getUrlWithUpdatedParams(ServletUtil.getBaseUrl(req), ServletUtil
        .getOrderedParameterMap(req), extraKeys, extraValues, new String[] { "jsp" }, false);
    return res;
  }

  /**
   * Null is never external; any event that is an ExternalCalendarEvent or not a CalendarEvent
   * counts as external.
   */
  public static boolean isExternalEvent(CalendarEventInterface cei) {
    if (cei == null) {
      return false;
    }
    return cei instanceof ExternalCalendarEvent || !isCalendarEventInstance(cei);
  }

  /**
   * @return true if the instance is a CalendarEvent or a sub-class of CalendarEvent.
   */
  private static boolean isCalendarEventInstance(CalendarEventInterface cei) {
    if (cei == null) {
      return false;
    }

    try {
      // The type is resolved by name at runtime. A missing class or any exception yields false, so
      // every non-null event is then treated as external.
      final Class calendarClass = Channel.getChannel().getClass("generated.CalendarEvent");
      if (calendarClass == null) {
        return false;
      }
      return calendarClass.isAssignableFrom(cei.getClass());
    } catch (final Exception e) {
      return false;
    }
  }

  /**
   * Selects data only when it is a calendar event, the member is an attendee (read rights checked
   * only when requested), and the member is among the event's decliners.
   */
  public static class CalendarEventAttendeeDeclinedSelector implements DataSelector {

    final Member mbr;
    final boolean checkReadRight;

    public CalendarEventAttendeeDeclinedSelector(Member mbr) {
      this(mbr, false);
    }

    public CalendarEventAttendeeDeclinedSelector(Member mbr, boolean checkReadRight) {
      this.mbr = mbr;
      this.checkReadRight = checkReadRight;
    }

    @Override
    public boolean isSelected(Data d) {
      if (!(d instanceof CalendarEventInterface)) {
        return false;
      }
      CalendarEventInterface cei = (CalendarEventInterface) d;
      if (!cei.isAttendee(mbr, checkReadRight)) {
        return false;
      }
      Set<Member> decliners = CalendarUtil.getDeclinedAttendees(cei);
      if (Util.isEmpty(decliners)) {
        return false;
      }
      return decliners.contains(mbr);
    }
  }
}
