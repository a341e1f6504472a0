// Stand-in for the host's FaviconManager (not in the repo): the icon of an external site. The stand-in fetches
// nothing from remote sites, so it knows no icon.
package com.daldator.jcms;

public class FaviconManager {

  private static final FaviconManager instance = new FaviconManager();

  public static FaviconManager getInstance() {
    return instance;
  }

  /** The icon of the url's site; null when none is known. */
  public String getIcon(String url) {
    return null;
  }
}
