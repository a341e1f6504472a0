/*
 * Statistic agent that fills the comment report metric with a ranking of the most commented
 * publications. No per-event work is done, since startAnalyze and doProcess are empty. All work
 * happens in endAnalyze, which acts only on scheduled runs: it queries comment counts grouped by
 * target, resolves each target to its title, and writes the sorted top 100 in serialized form into
 * the metric's map. The ranking from the last scheduled run is also kept in a field on the agent.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.ContentTopValue;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class AnalyticsAgent extends AbstractStatisticAgent {

  private Logger logger = Logger.getLogger(AnalyticsAgent.class);

  private Map<String, ContentTopValue> pubCommentedTop = null;

  public AnalyticsAgent() {
    super();
  }

  public AnalyticsAgent(AnalyticsAgent agent) {
    super(agent);
  }

  @Override
  public AbstractStatisticAgent clone() throws CloneNotSupportedException {
    return new AnalyticsAgent(this);
  }

  @Override
  public void startAnalyze(StatisticContext ctx) {
  }

  @Override
  public void doProcess(EventData event, StatisticContext ctx) {
  }

  @Override
  public boolean endAnalyze(AbstractReportMetric metric, StatisticContext ctx) {

    // The cast relies on the framework passing a metric of the type returned by
    // getReportMetricClass.
    DBCommentReportMetric dbCommentMetric = (DBCommentReportMetric) metric;

    // Main metric is only updated in schedule mode
    if (ctx.isScheduled()) {

      // Commented publications top
      pubCommentedTop = getPubCommentTopMap(ctx);
      Map<String, String> pubCommentTop = dbCommentMetric.getPubCommentTop();
      // Clearing before putAll replaces the previous ranking rather than merging into it, so
      // publications that left the top do not linger.
      pubCommentTop.clear();
      pubCommentTop.putAll(AnalyticsManager.getSerializedContentTopMap(AnalyticsManager.getSortedContentTopMap(pubCommentedTop, 100)));

    }

    if (logger.isTraceEnabled()) {
      logger.trace(dbCommentMetric.toString());
    }

    return true;
  }

  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return DBCommentReportMetric.class;
  }

  /**
   * Counts comments with pstatus 0 per target id, restricted to the agent's workspace when one is
   * set, ordered by count descending and capped at 100 rows. Each row is an Object array holding
   * the target id and a Long count. Rows whose id no longer resolves to a publication are skipped,
   * so the map can hold fewer than 100 entries. Example: the row ["abc", 7L] becomes abc mapped to
   * that publication's title and 7.
   */
  private Map<String, ContentTopValue> getPubCommentTopMap(StatisticContext ctx) {
    // The named parameter is added to the query text only when a workspace exists, which is why
    // setString below is guarded by the same test.
    String wsCondition = (getWorkspace() == null ? "" : " and comment.workspaceId = :workspaceId");
    String queryStr = "select comment.targetContentId, count(*) from DBComment comment where (comment.pstatus = 0 ) " + wsCondition + " group by comment." + "targetContentId" + " order by count(*) desc";

    Query query = HibernateUtil.getSession().createQuery(queryStr);
    if (getWorkspace() != null) {
      query.setString("workspaceId", getWorkspace().getId());
    }
    query.setMaxResults(100);
    List<?> pubCoomentedList = query.list();

    Map<String, ContentTopValue> commentedMap = new HashMap<String, ContentTopValue>();
    if (Util.notEmpty(pubCoomentedList)) {
      for (Object obj : pubCoomentedList) {
        String pubId = (String)((Object[]) obj)[0];
        Publication pub = Channel.getChannel().getPublication(pubId);
        if (pub != null) {
          String pubName = pub.getTitle();
          commentedMap.put(pubId, new ContentTopValue(pubName, ((Long)((Object[]) obj)[1]).intValue()));
        }
      }
    }

    return commentedMap;
  }

}
