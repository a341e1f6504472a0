// Stand-in for the calendar plug-in's PortletCalendar type (the plug-in is not in the repo): the agenda
// portlet, whose day view starts at an hour.
package generated;


public class PortletCalendar extends AbstractPortletSkinable {

  protected int dayStartHour = 8;

  public PortletCalendar() {
  }

  public PortletCalendar(PortletCalendar other) {
    super(other);
    this.dayStartHour = other.dayStartHour;
  }

  public int getDayStartHour() {
    return dayStartHour;
  }

  public void setDayStartHour(int dayStartHour) {
    this.dayStartHour = dayStartHour;
  }
}
