// Stand-in for the host's AbstractStatisticAgent (not in the repo): a statistics agent, run by
// AnalyticsManager for the site or for one workspace, that fills a report metric.
package com.daldator.jcms.analytics;

import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.workspace.Workspace;

public abstract class AbstractStatisticAgent {

  private Workspace workspace;

  public AbstractStatisticAgent() {
  }

  public AbstractStatisticAgent(AbstractStatisticAgent agent) {
    this.workspace = agent.workspace;
  }

  @Override
  public abstract AbstractStatisticAgent clone() throws CloneNotSupportedException;

  public abstract void startAnalyze(StatisticContext ctx);

  public abstract void doProcess(EventData event, StatisticContext ctx);

  /** Fills the metric at the end of the run; false when there is nothing to keep. */
  public abstract boolean endAnalyze(AbstractReportMetric metric, StatisticContext ctx);

  public abstract Class<? extends AbstractReportMetric> getReportMetricClass();

  /** The workspace the agent is limited to, or null for the whole site. */
  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  /** Whether the report of the agent is shown for the workspace (null: the site) and period. */
  public boolean isReportDisplayed(Workspace workspace, java.util.Date beginDate, java.util.Date endDate) {
    return true;
  }

  /** Counts one more element of the name in the map. */
  public void addElement(String name, java.util.Map<String, Integer> map) {
    map.merge(name, 1, Integer::sum);
  }
}
