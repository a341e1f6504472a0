package generated;

import com.daldator.jcms.portlet.Portlet;

/**
 * The blog application portlet of the BlogPlugin; displayedList tells which posts it lists
 * (workspaceOnly or allWorkspace).
 */
public class PortletBlog extends Portlet {

  protected String displayedList;

  public PortletBlog() {
    super();
  }

  public PortletBlog(PortletBlog other) {
    super(other);
    this.displayedList = other.displayedList;
  }

  public String getDisplayedList() {
    return displayedList;
  }

  public void setDisplayedList(String displayedList) {
    this.displayedList = displayedList;
  }
}
