// Stand-in for the host's StatisticContext (not in the repo): the context of one statistics run; scheduled or on demand.
package com.daldator.jcms.analytics;

public class StatisticContext {

  private final boolean scheduled;

  public StatisticContext(boolean scheduled) {
    this.scheduled = scheduled;
  }

  public boolean isScheduled() {
    return scheduled;
  }
}
