// Stand-in for the host's JPortalApplicationManager (not in the repo): the portlet types offered as applications
// (property jportal.application-types, class names separated by blanks).
package com.daldator.jcms.jportal.application;

import com.daldator.jcms.Channel;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPortalApplicationManager {

  private static final JPortalApplicationManager instance = new JPortalApplicationManager();

  public static JPortalApplicationManager getInstance() {
    return instance;
  }

  public Set<ApplicationComponent> getApplicationComponents(String lang) {
    Set<ApplicationComponent> set = new LinkedHashSet<ApplicationComponent>();
    for (String name : Channel.getChannel().getStringArrayProperty("jportal.application-types", new String[0])) {
      try {
        set.add(new ApplicationComponent(Channel.getChannel().getClass(name)));
      } catch (ClassNotFoundException ex) {
        // an unknown type is not offered
      }
    }
    return set;
  }
}
