// Stand-in for the host's RecentHistoryEntry (not in the repo): a data a member visited and when.
package com.daldator.jcms.recenthistory;

import java.util.Date;

public class RecentHistoryEntry {

  private final String dataId;
  private final Date accessTime;

  public RecentHistoryEntry(String dataId, Date accessTime) {
    this.dataId = dataId;
    this.accessTime = accessTime;
  }

  public String getDataId() {
    return dataId;
  }

  public Date getAccessTime() {
    return accessTime;
  }
}
