/*
 * Keeps the two settings a member activity portlet carries: a mode string and a flag for showing
 * every calendar event. Plain accessors set and read them, and the copy constructor copies both
 * after the base Portlet's copy.
 */
package generated;

import com.daldator.jcms.portlet.Portlet;

/**
 * The activity wall portlet (type PortletMemberActivity of ESNPlugin): which activities it shows.
 */
public class PortletMemberActivity extends Portlet {

  protected String activityMode;
  /**
   * When true, the wall shows a calendar event to any member, not only to its attendees.
   */
  protected boolean displayAllEvent;

  public PortletMemberActivity() {
  }

  /**
   * Each field added to this class must be copied here as well, or copies made through this
   * constructor lose it.
   */
  public PortletMemberActivity(PortletMemberActivity other) {
    super(other);
    this.activityMode = other.activityMode;
    this.displayAllEvent = other.displayAllEvent;
  }

  public String getActivityMode() {
    return activityMode;
  }

  public void setActivityMode(String activityMode) {
    this.activityMode = activityMode;
  }

  public boolean getDisplayAllEvent() {
    return displayAllEvent;
  }

  public void setDisplayAllEvent(boolean displayAllEvent) {
    this.displayAllEvent = displayAllEvent;
  }
}
