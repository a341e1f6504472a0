/*
 * Counts bookmark creation events per object id during an analytics pass and, at the end, writes
 * the top 100 of those counts into a BookmarksReportMetric. doProcess drops events that are not
 * core, come from bots or whose class cannot be resolved, then hands the rest to
 * doProcessBookmarksTopTen, which increments bookmarksTypeTop. endAnalyze fills only metrics
 * without a workspace id. On scheduled runs it also queries the database for bookmark counts per
 * author and per "jcms:" url, and for the member average. The maps are instance state shared
 * between the per-event steps and the final step.
 */
package com.daldator.jcmsplugin.bookmarks.analytics;

import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcmsplugin.bookmarks.Bookmark;
import com.daldator.jcmsplugin.bookmarks.BookmarkManager;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class BookmarksAgent extends AbstractStatisticAgent implements JcmsConstants {

  private static final Logger logger = Logger.getLogger(BookmarksAgent.class);

  /**
   * Stays null until a scheduled endAnalyze assigns it.
   */
  private Map<String, Integer> bookmarksTotalTop = null;

  /**
   * Maps an event object id to the number of create events this instance has seen for it;
   * startAnalyze does not reset it.
   */
  private Map<String, Integer> bookmarksTypeTop = new HashMap<>();

  private Map<String, Integer> bookmarksPubTop  = new HashMap<>();

  public BookmarksAgent() {
    super();
  }

  /**
   * clone uses this constructor, so the new agent's maps start empty because the field
   * initializers run here.
   */
  public BookmarksAgent(AbstractStatisticAgent _sa) {
    super(_sa);
  }

  @Override
  public AbstractStatisticAgent clone() {
    return new BookmarksAgent(this);
  }

  @Override
  public void startAnalyze(StatisticContext context) {

  }

  @Override
  public void doProcess(EventData data, StatisticContext context) {
    // Test data type
    if (!data.isCore()) {
      if (logger.isTraceEnabled()) logger.trace("data is ignored because type '" + data.getType() + "' is not a compatible type.");
      return;
    }
    // A missing isBot value counts as not a bot because of the false default.
    if (Util.toBoolean(data.getContext().get("isBot"), false)) {
      if (logger.isTraceEnabled()) logger.trace("data is ignored because type '" + data.getType() + "' is not a compatible type.");
      return;
    }
    Class<?> dataClass = data.getRealObjectClass();
    if (dataClass == null) {
      logger.debug(data.getObjectClass() + " is not a valid class, it will not be count.");
      return;
    }

    doProcessBookmarksTopTen(data, context);
  }

  private void doProcessBookmarksTopTen(EventData data, StatisticContext context) {

    // Only creation events count; three create events for object id "x" give bookmarksTypeTop
    // {"x"=3}.
    if (!data.isCreate()) {return;}

    Class<?> dataClass = data.getRealObjectClass();
    if (dataClass == null || !Bookmark.class.isAssignableFrom(dataClass)) {return;}

    String objectId = data.getObjectId();
    if (Util.isEmpty(objectId)) {return;}

    if (bookmarksTypeTop.containsKey(objectId)) {
      bookmarksTypeTop.put(objectId, new Integer(1 + bookmarksTypeTop.get(objectId)));
    } else {
      bookmarksTypeTop.put(objectId, 1);
    }

  }

  @Override
  public boolean endAnalyze(AbstractReportMetric metric, StatisticContext context) {
    // Metrics tied to a workspace are left untouched, and false is returned for them.
    if (Util.notEmpty(metric.getWorkspaceId())) {
      return false;
    }

    BookmarksReportMetric bookmarkReportMetric = (BookmarksReportMetric) metric;

    Map<String, Integer> destination = bookmarkReportMetric.getBookmarksTypeTop();
    // Clearing first means the metric holds only this run's top 100 and not leftovers from earlier
    // content.
    destination.clear();
    destination.putAll(AnalyticsManager.getInstance().getSortedTopMap(bookmarksTypeTop, 100));

    // The average and the two database tops are computed only on scheduled runs; otherwise the
    // average stays 0.0, which aggregateUridData skips.
    if (context.isScheduled()) {
      bookmarkReportMetric.setAverageBookmarks(BookmarkManager.getInstance().getAverageMembersBookmarks());

      bookmarksTotalTop = getBookmarksTotalTopMap(context);
      destination = bookmarkReportMetric.getBookmarksTotalTop();
      destination.clear();
      destination.putAll(AnalyticsManager.getInstance().getSortedTopMap(bookmarksTotalTop, 100));

      bookmarksPubTop = getBookmarksPubTopMap(context);
      destination = bookmarkReportMetric.getBookmarksPubTop();
      destination.clear();
      destination.putAll(AnalyticsManager.getInstance().getSortedTopMap(bookmarksPubTop, 100));
    }

    if (logger.isTraceEnabled()) logger.trace(bookmarkReportMetric.toString());
    return true;
  }

  private Map<String, Integer> getBookmarksPubTopMap(StatisticContext context) {

    // sum(1) counts the rows per url. Ordering by it descending with a limit of 100 keeps the 100
    // most bookmarked urls. The HashMap below loses that order, so endAnalyze sorts again.
    String hql = "select bookmark.url, sum(1) from Bookmark bookmark where bookmark.url like 'jcms:%' group by bookmark.url order by sum(1) desc";
    Query query = HibernateUtil.getSession().createQuery(hql);
    query.setMaxResults(100);
    List<Object[]> bookmarksPub = query.list();

    Map<String, Integer> ordered = new HashMap<>();
    if (Util.notEmpty(bookmarksPub)) {
      for (Object[] tuple : bookmarksPub) {
        String url = (String) tuple[0];
        // A null or unconvertible count is stored as 0.
        Integer sum = Util.toInteger(tuple[1], 0);
        ordered.put(url, sum);
      }
    }

    return ordered;
  }

  private Map<String, Integer> getBookmarksTotalTopMap(StatisticContext context) {

    // Same as the url query but grouped by author, with bookmarks that have no author excluded.
    String hql = "select bookmark.authorId, sum(1) from Bookmark bookmark where bookmark.authorId is not null group by bookmark.authorId order by sum(1) desc";
    Query query = HibernateUtil.getSession().createQuery(hql);
    query.setMaxResults(100);
    List<Object[]> members = query.list();

    Map<String, Integer> ordered = new HashMap<>();
    if (Util.notEmpty(members)) {
      for (Object[] tuple : members) {
        String authorId = (String) tuple[0];
        Integer sum = Util.toInteger(tuple[1], 0);
        ordered.put(authorId, sum);
      }
    }

    return ordered;
  }

  /**
   * endAnalyze casts its metric to this class, so the two must match.
   */
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return BookmarksReportMetric.class;
  }
}
