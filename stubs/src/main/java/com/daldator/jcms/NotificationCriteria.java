// Stand-in for the host's NotificationCriteria (not in the repo): a query, a period and the kind of change a notification reports.
package com.daldator.jcms;

public class NotificationCriteria extends Data {

  protected String query;
  protected int periodType;
  protected int mutationType;

  public NotificationCriteria() {
  }

  public NotificationCriteria(NotificationCriteria other) {
    super(other);
    query = other.query;
    periodType = other.periodType;
    mutationType = other.mutationType;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public int getPeriodType() {
    return periodType;
  }

  public void setPeriodType(int periodType) {
    this.periodType = periodType;
  }

  public int getMutationType() {
    return mutationType;
  }

  public void setMutationType(int mutationType) {
    this.mutationType = mutationType;
  }
}
