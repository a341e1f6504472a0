// Stand-in for the host's application launcher tab (not in the repo): a named list of applications.
package com.daldator.jcms.application.json;

import java.util.ArrayList;
import java.util.List;

public class ApplicationLauncherTab {

  private String name;
  private List<Application> applications = new ArrayList<Application>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Application> getApplications() {
    return applications;
  }

  public void setApplications(List<Application> applications) {
    this.applications = applications;
  }
}
