// Stand-in for the host's PublicationFollowerManager (not in the repo): makes members follow publications.
package com.daldator.jcms.publicationfollower;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

public class PublicationFollowerManager {

  private static final PublicationFollowerManager instance = new PublicationFollowerManager();

  public static PublicationFollowerManager getInstance() {
    return instance;
  }

  public void addFollower(Publication pub, Member member) {
    if (pub != null) {
      pub.addFollower(member);
    }
  }
}
