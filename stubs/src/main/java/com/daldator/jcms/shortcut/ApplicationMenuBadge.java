// Stand-in for the host's ApplicationMenuBadge (not in the repo): the badge of an application (a count at an
// alert level).
package com.daldator.jcms.shortcut;

import com.daldator.jcms.alert.Alert;

public class ApplicationMenuBadge {

  private int badgeCount;
  private Alert.Level badgeLevel;

  public int getBadgeCount() {
    return badgeCount;
  }

  public void setBadgeCount(int badgeCount) {
    this.badgeCount = badgeCount;
  }

  public Alert.Level getBadgeLevel() {
    return badgeLevel;
  }

  public void setBadgeLevel(Alert.Level badgeLevel) {
    this.badgeLevel = badgeLevel;
  }
}
