// Stand-in for the host's BasicAlertChannel (not in the repo): the base of the plug-ins' alert channels.
package com.daldator.jcms.alert;

import com.daldator.jcms.Member;

public abstract class BasicAlertChannel implements AlertChannel {

  public String getIcon() {
    return null;
  }

  public boolean isAvailable(Member member) {
    return true;
  }

  public boolean saveAlert() {
    return false;
  }
}
