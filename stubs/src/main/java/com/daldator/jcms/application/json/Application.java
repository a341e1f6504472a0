// Stand-in for the host's application launcher entry (not in the repo): an application, given by the id of
// the shortcut that opens it.
package com.daldator.jcms.application.json;

public class Application {

  private String shortcutId;

  public Application() {
  }

  public Application(String shortcutId) {
    this.shortcutId = shortcutId;
  }

  public String getShortcutId() {
    return shortcutId;
  }

  public void setShortcutId(String shortcutId) {
    this.shortcutId = shortcutId;
  }
}
