// Stand-in for the host's AnalyticsManager (not in the repo): runs the statistics agents the descriptors
// declare (start, each event, end into a new report metric, kept in the database) and turns content tops
// into sorted and serialized maps.
package com.daldator.jcms.analytics;

import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


public class AnalyticsManager {

  private static final AnalyticsManager instance = new AnalyticsManager();

  public static AnalyticsManager getInstance() {
    return instance;
  }

  /** The entries with the highest counts first, at most max of them. */
  public Map<String, Integer> getSortedTopMap(Map<String, Integer> map, int max) {
    List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
    entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
    Map<String, Integer> sorted = new LinkedHashMap<String, Integer>();
    for (Map.Entry<String, Integer> e : entries.subList(0, Math.min(max, entries.size()))) {
      sorted.put(e.getKey(), e.getValue());
    }
    return sorted;
  }

  /** Adds the counts of the second map into the first, key by key. */
  public static void aggregateKeyIntegerMap(Map<String, Integer> into, Map<String, Integer> from) {
    for (Map.Entry<String, Integer> e : from.entrySet()) {
      into.merge(e.getKey(), e.getValue(), Integer::sum);
    }
  }

  /** Runs every declared agent for the whole site; returns the metrics kept. */
  public static List<AbstractReportMetric> analyze(boolean scheduled, List<EventData> events) throws Exception {
    List<AbstractReportMetric> metrics = new ArrayList<AbstractReportMetric>();
    for (Object agent : PluginManager.getPluginManager().getComponents("statisticagent")) {
      AbstractReportMetric metric = run(((AbstractStatisticAgent) agent).clone(), new StatisticContext(scheduled), events);
      if (metric != null) {
        metrics.add(metric);
      }
    }
    return metrics;
  }

  /** One run of an agent: a new metric of its class, start, each event, end; the metric is saved when end accepts it. */
  public static AbstractReportMetric run(AbstractStatisticAgent agent, StatisticContext ctx, List<EventData> events) throws Exception {
    AbstractReportMetric metric = agent.getReportMetricClass().getDeclaredConstructor().newInstance();
    metric.setWorkspaceId(agent.getWorkspace() == null ? null : agent.getWorkspace().getId());
    agent.startAnalyze(ctx);
    for (EventData event : events == null ? Collections.<EventData>emptyList() : events) {
      agent.doProcess(event, ctx);
    }
    if (!agent.endAnalyze(metric, ctx)) {
      return null;
    }
    HibernateUtil.inTransaction(s -> s.save(metric));
    return metric;
  }

  /** The entries with the highest counts first, at most max of them. */
  public static Map<String, ContentTopValue> getSortedContentTopMap(Map<String, ContentTopValue> map, int max) {
    List<Map.Entry<String, ContentTopValue>> entries = new ArrayList<Map.Entry<String, ContentTopValue>>(map.entrySet());
    entries.sort((a, b) -> Integer.compare(b.getValue().getCount(), a.getValue().getCount()));
    Map<String, ContentTopValue> sorted = new LinkedHashMap<String, ContentTopValue>();
    for (Map.Entry<String, ContentTopValue> e : entries.subList(0, Math.min(max, entries.size()))) {
      sorted.put(e.getKey(), e.getValue());
    }
    return sorted;
  }

  /** Each value as "count|name", in the map's order. */
  public static Map<String, String> getSerializedContentTopMap(Map<String, ContentTopValue> map) {
    Map<String, String> serialized = new LinkedHashMap<String, String>();
    for (Map.Entry<String, ContentTopValue> e : map.entrySet()) {
      serialized.put(e.getKey(), e.getValue().getCount() + "|" + e.getValue().getName());
    }
    return serialized;
  }

  private static final ThreadLocal<Map<String, Object>> customContext = ThreadLocal.withInitial(LinkedHashMap::new);

  /** Values the current thread's writes add to the analytics event they log (event context). */
  public Map<String, Object> getThreadLocalCustomContextMap() {
    return customContext.get();
  }
}
