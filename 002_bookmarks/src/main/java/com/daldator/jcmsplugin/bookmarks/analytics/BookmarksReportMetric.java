package com.daldator.jcmsplugin.bookmarks.analytics;

import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;

/**
 * Report metric holding three maps of top counts, merged across aggregated metrics, and the latest
 * average number of bookmarks per member.
 */
public class BookmarksReportMetric extends AbstractReportMetric {

  private Map<String,Integer> bookmarksTypeTop  = new HashMap<>();

  private Map<String,Integer> bookmarksTotalTop = new HashMap<>();

  private Map<String,Integer> bookmarksPubTop = new HashMap<>();

  private double averageBookmarks;

  @Override
  public void initializeDBDataCollections() {
    // Forces any lazily loaded map to be read from the database, so it can be used once the
    // session is gone.
    Hibernate.initialize(bookmarksTypeTop);
    Hibernate.initialize(bookmarksTotalTop);
    Hibernate.initialize(bookmarksPubTop);
  }

  @Override
  public void aggregateUridData(AbstractReportMetric metric) {
    BookmarksReportMetric bookmarkReport = (BookmarksReportMetric) metric;

    // The average is a snapshot taken on scheduled runs only (0.0 otherwise), so the latest one
    // computed is kept.
    if (bookmarkReport.getAverageBookmarks() != 0.0) {
      averageBookmarks = bookmarkReport.getAverageBookmarks();
    }
    // Each of the three maps is merged by key with the matching map of the other metric.
    AnalyticsManager.aggregateKeyIntegerMap(bookmarksTypeTop, bookmarkReport.getBookmarksTypeTop());
    AnalyticsManager.aggregateKeyIntegerMap(bookmarksTotalTop, bookmarkReport.getBookmarksTotalTop());
    AnalyticsManager.aggregateKeyIntegerMap(bookmarksPubTop, bookmarkReport.getBookmarksPubTop());
  }

  @Override
  public void checkAbsoluteMetrics(List<AbstractReportMetric> metrics) {
    if (Util.isEmpty(metrics)) {
      return;
    }
  }

  /**
   * @return the bookmarksTypeTop
   */
  public Map<String, Integer> getBookmarksTypeTop() {
    return bookmarksTypeTop;
  }

  /**
   * @param bookmarksTypeTop the bookmarksTypeTop to set
   */
  public void setBookmarksTypeTop(Map<String, Integer> bookmarksTypeTop) {
    this.bookmarksTypeTop = bookmarksTypeTop;
  }

  /**
   * @return the bookmarksTotalTop
   */
  public Map<String, Integer> getBookmarksTotalTop() {
    return bookmarksTotalTop;
  }

  /**
   * @param bookmarksTotalTop the bookmarksTotalTop to set
   */
  public void setBookmarksTotalTop(Map<String, Integer> bookmarksTotalTop) {
    this.bookmarksTotalTop = bookmarksTotalTop;
  }

  /**
   * @return the averageBookmarks
   */
  public double getAverageBookmarks() {
    return averageBookmarks;
  }

  /**
   * @param averageBookmarks the averageBookmarks to set
   */
  public void setAverageBookmarks(double averageBookmarks) {
    this.averageBookmarks = averageBookmarks;
  }

  /**
   * @return the bookmarksPubTop
   */
  public Map<String, Integer> getBookmarksPubTop() {
    return bookmarksPubTop;
  }

  /**
   * @param bookmarksPubTop the bookmarksPubTop to set
   */
  public void setBookmarksPubTop(Map<String, Integer> bookmarksPubTop) {
    this.bookmarksPubTop = bookmarksPubTop;
  }

}
