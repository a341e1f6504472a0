package generated;

import com.daldator.jcms.portlet.Portlet;

/**
 * The bookmarks portlet: shows the member's bookmarks; external links may open in a new window.
 */
public class PortletBookmarks extends Portlet {

  private boolean openLinksInNewWindow;

  public PortletBookmarks() {
    super();
  }

  public PortletBookmarks(PortletBookmarks other) {
    super(other);
    this.openLinksInNewWindow = other.openLinksInNewWindow;
  }

  public boolean getOpenLinksInNewWindow() {
    return openLinksInNewWindow;
  }

  public void setOpenLinksInNewWindow(boolean openLinksInNewWindow) {
    this.openLinksInNewWindow = openLinksInNewWindow;
  }
}
