// Stand-in for the host's ApplicationComponent (not in the repo): a portlet type offered as an application.
package com.daldator.jcms.jportal.application;

import com.daldator.jcms.Channel;

public class ApplicationComponent {

  private final Class<?> portletClass;

  public ApplicationComponent(Class<?> portletClass) {
    this.portletClass = portletClass;
  }

  public Class<?> getPortletClass() {
    return portletClass;
  }

  public String getLabel(String lang) {
    return Channel.getChannel().getTypeEntry(portletClass).getLabel(lang);
  }
}
