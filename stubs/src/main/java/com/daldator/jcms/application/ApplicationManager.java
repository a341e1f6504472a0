// Stand-in for the host's ApplicationManager (not in the repo): a member's applications are the stored
// shortcuts it can read, in one launcher tab ("applications").
package com.daldator.jcms.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.application.json.ApplicationLauncher;
import com.daldator.jcms.application.json.ApplicationLauncherTab;
import com.daldator.jcms.shortcut.AbstractShortcut;

import java.util.ArrayList;
import java.util.List;

public class ApplicationManager {

  private static final ApplicationManager instance = new ApplicationManager();

  public static ApplicationManager getInstance() {
    return instance;
  }

  public ApplicationLauncher getApplicationLauncher(Member member) {
    ApplicationLauncherTab tab = new ApplicationLauncherTab();
    tab.setName("applications");
    List<Application> apps = new ArrayList<Application>();
    for (AbstractShortcut shortcut : Channel.getChannel().getDataSet(AbstractShortcut.class)) {
      if (isApplicationInstalled(shortcut, member)) {
        apps.add(new Application(shortcut.getId()));
      }
    }
    tab.setApplications(apps);
    ApplicationLauncher launcher = new ApplicationLauncher();
    launcher.getTabs().add(tab);
    return launcher;
  }

  /** The member can read the shortcut. */
  public boolean isApplicationInstalled(AbstractShortcut shortcut, Member member) {
    return shortcut != null && shortcut.canBeReadBy(member);
  }
}
