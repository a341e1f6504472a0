// Stand-in for the host's MentionManager (not in the repo): whether member mentions are on (property mention.enabled).
package com.daldator.jcms.mention;

import com.daldator.jcms.Channel;

public class MentionManager {

  private static final MentionManager instance = new MentionManager();

  public static MentionManager getInstance() {
    return instance;
  }

  public boolean isMentionEnabled() {
    return Channel.getChannel().getBooleanProperty("mention.enabled", true);
  }
}
