// Stand-in for the host's application launcher (not in the repo): the tabs of applications a member sees.
package com.daldator.jcms.application.json;

import java.util.ArrayList;
import java.util.List;

public class ApplicationLauncher {

  private List<ApplicationLauncherTab> tabs = new ArrayList<ApplicationLauncherTab>();

  public List<ApplicationLauncherTab> getTabs() {
    return tabs;
  }

  public void setTabs(List<ApplicationLauncherTab> tabs) {
    this.tabs = tabs;
  }
}
