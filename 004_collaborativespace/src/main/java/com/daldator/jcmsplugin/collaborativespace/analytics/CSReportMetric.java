/*
 * A persisted report metric that holds four string-to-count rankings for collaborative spaces,
 * which CSAgent clears and refills through the getters. During aggregation, the typology,
 * access-policy and member rankings are taken over from the other metric, because CSAgent builds
 * them as current snapshots. Activity counts are merged into this metric's own map through
 * AnalyticsManager. initializeDBDataCollections makes Hibernate load all four maps.
 */
package com.daldator.jcmsplugin.collaborativespace.analytics;

import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Report metric for the collaborative spaces
 */
public class CSReportMetric extends AbstractReportMetric {

  private Map<String, Integer> typologyTop;
  private Map<String, Integer> accessPolicyTop;
  private Map<String, Integer> memberTop;
  private Map<String, Integer> activityTop;

  public CSReportMetric() {
    super();
    // Empty maps mean a newly built metric never hands a null map to CSAgent, which calls clear
    // and putAll on them directly.
    typologyTop = new HashMap<String, Integer>();
    accessPolicyTop = new HashMap<String, Integer>();
    memberTop = new HashMap<String, Integer>();
    activityTop = new HashMap<String, Integer>();
  }

  public void aggregateUridData(AbstractReportMetric rm) {
    CSReportMetric other = (CSReportMetric) rm;
    // Assignment shares the other metric's map instances, so a later change to either metric shows
    // in both, and the last metric aggregated wins.
    typologyTop = other.getTypologyTop();
    accessPolicyTop = other.getAccessPolicyTop();
    memberTop = other.getMemberTop();
    // Activity is merged into this metric's own map rather than replaced, so counts from several
    // metrics build up in one place.
    AnalyticsManager.aggregateKeyIntegerMap(activityTop, other.getActivityTop());

  }

  public void checkAbsoluteMetrics(List<AbstractReportMetric> reportMetricsUrid) {
    // nothing to do
  }

  public Map<String, Integer> getTypologyTop() {
    return typologyTop;
  }

  public void setTypologyTop(Map<String, Integer> typologyTop) {
    this.typologyTop = typologyTop;
  }

  public Map<String, Integer> getAccessPolicyTop() {
    return accessPolicyTop;
  }

  public void setAccessPolicyTop(Map<String, Integer> accessPolicyTop) {
    this.accessPolicyTop = accessPolicyTop;
  }

  public Map<String, Integer> getMemberTop() {
    return memberTop;
  }

  public void setMemberTop(Map<String, Integer> memberTop) {
    this.memberTop = memberTop;
  }

  public Map<String, Integer> getActivityTop() {
    return activityTop;
  }

  public void setActivityTop(Map<String, Integer> activityTop) {
    this.activityTop = activityTop;
  }

  public void initializeDBDataCollections() {
    // Force loading of the persisted collections
    Hibernate.initialize(activityTop);
    Hibernate.initialize(typologyTop);
    Hibernate.initialize(accessPolicyTop);
    Hibernate.initialize(memberTop);
  }

}
