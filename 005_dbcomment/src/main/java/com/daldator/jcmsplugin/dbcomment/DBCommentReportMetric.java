/*
 * Keeps a string-to-string map for a comment report and fills it from other metrics. When loading
 * from the database, the map is forced to load. When merging, and when checking the list of
 * metrics, the map is filled only while it is still empty, taken from another metric.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Report metric data about comments.
 */
public class DBCommentReportMetric extends AbstractReportMetric {
  
  /**
   * Most commented publication
   */
  Map<String, String> pubCommentTop = new HashMap<String, String>();

  public Map<String, String> getPubCommentTop() {
    return pubCommentTop;
  }

  public void setPubCommentTop(Map<String, String> pubCommentTop) {
    this.pubCommentTop = pubCommentTop;
  }
  
  
  @Override
  public void initializeDBDataCollections() {
    // Hibernate loads the lazy map now, so it can be read after the session closes.
    Hibernate.initialize(pubCommentTop);  
  }

  @Override
  public void aggregateUridData(AbstractReportMetric reportMetric) {
    // Only an empty map is filled, so the first non-empty source wins and later ones are ignored;
    // any other metric type fails the cast.
    if(Util.isEmpty(this.pubCommentTop)) {
      this.pubCommentTop.putAll(((DBCommentReportMetric) reportMetric).getPubCommentTop());
    }
  }
  
  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> reportMetrics) {
    if(Util.isEmpty(reportMetrics)) {
      return;
    }
    // The last element counts as the most recent; a last element of another type leaves the map
    // unchanged.
    AbstractReportMetric lastReportMetric = reportMetrics.get(reportMetrics.size() -1);
    if(!(lastReportMetric instanceof DBCommentReportMetric)) {
      return;
    }
    DBCommentReportMetric mostRecentReportMetric = (DBCommentReportMetric) lastReportMetric;
    if(Util.isEmpty(this.pubCommentTop)) {
      // This shares the other metric's map object rather than copying its entries.
      this.pubCommentTop = mostRecentReportMetric.getPubCommentTop();
    }
  }

}
