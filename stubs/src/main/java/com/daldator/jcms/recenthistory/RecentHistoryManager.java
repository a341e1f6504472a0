// Stand-in for the host's RecentHistoryManager (not in the repo): whether the recent history is kept
// (property channel.recent-history.enabled).
package com.daldator.jcms.recenthistory;

import com.daldator.jcms.Channel;

public class RecentHistoryManager {

  private static final RecentHistoryManager instance = new RecentHistoryManager();

  public static RecentHistoryManager getInstance() {
    return instance;
  }

  public boolean isRecentHistoryEnabled() {
    return Channel.getChannel().getBooleanProperty("channel.recent-history.enabled", true);
  }
}
