package com.daldator.jcmsplugin.esn.analytics;

import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Analytics report
 * <ul>
 * <li>For each activity, the number of activity's recording</li>
 * <li>For each activity's type, the top n.</li>
 * <li>The number of microblogging published</li>
 * <li>The number of new account profile</li>
 * <li>The number of new contact profile</li>
 * <li>The connection ratio (accepted / total)</li>
 * <li>The profile completeness</li>
 * <li>The followers ratio</li>
 * <li>The following ratio</li>
 * </ul>
 */
public class ESNReportMetric extends AbstractReportMetric {

  /** New account profile count */
  private int newAccountProfileCount;

  /** New contact profile count */
  private int newContactProfileCount;

  /** Profile completeness */
  private double profileCompleteness;

  /** Average connection ratio */
  private double connectionRatio;

  /** Average followers ratio */
  private double followerRatio;

  /** Average following ratio */
  private double followingRatio;

  /** Activity count */
  private int activityCount;

  /** Top n activity type */
  private Map<String, Integer> activityTop = new HashMap<String, Integer>();

  /** Microblogging count */
  private int microbloggingCount;

  /**
   * Aggregate the analytics agent.
   * 
   * @see AbstractReportMetric#aggregateUridData(com.daldator.jcms.analytics.metric.AbstractReportMetric)
   */
  @Override
  public void aggregateUridData(AbstractReportMetric other) {
    // The other metric must be an ESNReportMetric, or this cast throws ClassCastException.
    ESNReportMetric otherESN = (ESNReportMetric) other;
    // Counts are additive across aggregated metrics, so they are summed.
    newAccountProfileCount += otherESN.getNewAccountProfileCount();
    newContactProfileCount += otherESN.getNewContactProfileCount();
    activityCount += otherESN.getActivityCount();
    microbloggingCount += otherESN.getMicrobloggingCount();
    // Activity type counts are merged key by key into this metric's map.
    AnalyticsManager.aggregateKeyIntegerMap(activityTop, otherESN.getActivityTop());
    // Ratios and completeness are snapshots, not sums. Each aggregation overwrites them, so the
    // result holds the values of the last metric aggregated.
    connectionRatio = otherESN.getConnectionRatio();
    followerRatio = otherESN.getFollowerRatio();
    followingRatio = otherESN.getFollowingRatio();
    profileCompleteness = otherESN.getProfileCompleteness();
  }

  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> metricsList) {
    // An empty list leaves every value unchanged.
    if (Util.isEmpty(metricsList)) {
      return;
    }

    // Only the connection ratio is backfilled from the last metric in the list. 0.0 is read as
    // "not computed", which is what an unscheduled run leaves behind; a genuine ratio of 0.0 is
    // therefore also replaced.
    double latestConnectionRatio = ((ESNReportMetric) Util.getLast(metricsList)).getConnectionRatio();
    if (getConnectionRatio() == 0.0 && latestConnectionRatio != 0.0) {
      setConnectionRatio(latestConnectionRatio);
    }
  }

  /**
   * @return the newAccountProfileCount
   */
  public int getNewAccountProfileCount() {
    return newAccountProfileCount;
  }

  /**
   * @param newAccountProfileCount the newAccountProfileCount to set
   */
  public void setNewAccountProfileCount(int newAccountProfileCount) {
    this.newAccountProfileCount = newAccountProfileCount;
  }

  /**
   * @return the newContactProfileCount
   */
  public int getNewContactProfileCount() {
    return newContactProfileCount;
  }

  /**
   * @param newContactProfileCount the newContactProfileCount to set
   */
  public void setNewContactProfileCount(int newContactProfileCount) {
    this.newContactProfileCount = newContactProfileCount;
  }

  /**
   * @return the profileCompleteness
   */
  public double getProfileCompleteness() {
    return profileCompleteness;
  }

  /**
   * @param profileCompleteness the profileCompleteness to set
   */
  public void setProfileCompleteness(double profileCompleteness) {
    this.profileCompleteness = profileCompleteness;
  }

  /**
   * @return the connectionRatio
   */
  public double getConnectionRatio() {
    return connectionRatio;
  }

  /**
   * @param connectionRatio the connectionRatio to set
   */
  public void setConnectionRatio(double connectionRatio) {
    this.connectionRatio = connectionRatio;
  }

  /**
   * @return the followerRatio
   */
  public double getFollowerRatio() {
    return followerRatio;
  }

  /**
   * @param followerRatio the followerRatio to set
   */
  public void setFollowerRatio(double followerRatio) {
    this.followerRatio = followerRatio;
  }

  /**
   * @return the followingRatio
   */
  public double getFollowingRatio() {
    return followingRatio;
  }

  /**
   * @param followingRatio the followingRatio to set
   */
  public void setFollowingRatio(double followingRatio) {
    this.followingRatio = followingRatio;
  }

  /**
   * @return the activityCount
   */
  public int getActivityCount() {
    return activityCount;
  }

  /**
   * @param activityCount the activityCount to set
   */
  public void setActivityCount(int activityCount) {
    this.activityCount = activityCount;
  }

  /**
   * @return the microbloggingCount
   */
  public int getMicrobloggingCount() {
    return microbloggingCount;
  }

  /**
   * @param microbloggingCount the microbloggingCount to set
   */
  public void setMicrobloggingCount(int microbloggingCount) {
    this.microbloggingCount = microbloggingCount;
  }

  /**
   * @return the activityTop
   */
  public Map<String, Integer> getActivityTop() {
    return activityTop;
  }

  /**
   * @param activityTop the activityTop to set
   */
  public void setActivityTop(Map<String, Integer> activityTop) {
    this.activityTop = activityTop;
  }

  @Override
  public void initializeDBDataCollections() {
    // The map is forced to load so it can still be read after the Hibernate session closes.
    Hibernate.initialize(activityTop);
  }

}
