// Stand-in for the host's IconManager (not in the repo): icon markup by name.
package com.daldator.jcms.ui;

public class IconManager {

  private static final IconManager instance = new IconManager();

  public static IconManager getInstance() {
    return instance;
  }

  public String getHtmlIcon(String name) {
    return "<span class=\"icon icon-" + name + "\"></span>";
  }

  /** The icon of the name with its alternative text, title and CSS classes. */
  public String getHtmlIcon(String name, String alt, String title, String cssClasses) {
    return com.daldator.util.HtmlUtil.getHtmlIcon("icon icon-" + name, alt, title, cssClasses);
  }
}
