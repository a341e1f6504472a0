// Stand-in for the host's AbstractReportMetric (not in the repo): the figures a statistics agent leaves
// for one run, kept in the database (each metric class has its Hibernate mapping).
package com.daldator.jcms.analytics.metric;

import java.util.List;

public abstract class AbstractReportMetric {

  private String workspaceId;

  /** The workspace the figures are about, or null for the whole site. */
  public String getWorkspaceId() {
    return workspaceId;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }

  /** Loads the metric's lazy collections so they can be read once the session is gone. */
  public abstract void initializeDBDataCollections();

  /** Merges the figures of another metric of the same class into this one. */
  public abstract void aggregateUridData(AbstractReportMetric reportMetric);

  /** Takes from the earlier metrics (oldest first) the figures that are not summed. */
  public abstract void checkAbsoluteMetrics(List<AbstractReportMetric> reportMetrics);
}
