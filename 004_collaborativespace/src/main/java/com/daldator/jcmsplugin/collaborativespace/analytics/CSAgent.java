/*
 * Fills a CSReportMetric with four rankings of collaborative spaces, and only for the site-wide
 * report, where no workspace is set. While events are processed, each core publication event whose
 * context names a workspace with a collaborative space increments that space's counter in
 * activityTop. At endAnalyze the counters are copied into the metric's activity ranking. On
 * scheduled runs, three more rankings are rebuilt from current channel data: spaces per typology
 * category, spaces per access policy, and members per workspace. Each map is passed to
 * getSortedTopMap with a limit of 100.
 */
package com.daldator.jcmsplugin.collaborativespace.analytics;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Publication;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * Analytics agent for the collaborative spaces.
 *
 */
public class CSAgent extends AbstractStatisticAgent implements JcmsConstants {

  private static final Logger logger = Logger.getLogger(CSAgent.class);

  private Channel channel = Channel.getChannel();
  /**
   * Per-space event counters that build up across doProcess calls on this agent instance, keyed by
   * space id, with the count in the first int slot.
   */
  private ObjectIntTreeMap activityTop = new ObjectIntTreeMap();
  private CSManager csMgr = CSManager.getInstance();

  public CSAgent() {
  }

  public CSAgent(AbstractStatisticAgent agt) {
    super(agt);
  }

  @Override
  public AbstractStatisticAgent clone() {
    return new CSAgent(this);
  }

  @Override
  public void startAnalyze(StatisticContext context) {

  }

  @Override
  public boolean isReportDisplayed(Workspace ws, Date start, Date end) {
    // The report is shown only for the global view, which matches the agent skipping collection
    // and ending early whenever a workspace is set.
    return (ws == null);
  }

  @Override
  public void doProcess(EventData data, StatisticContext context) {
    doProcessActivity(data, context);
  }

  private void doProcessActivity(EventData data, StatisticContext context) {
    // Workspace-scoped runs, non-core events and events that are not about a Publication are
    // skipped, so only site-wide publication activity is counted.
    if (getWorkspace() != null)
      return;
    if (!data.isCore())
      return;

    if (!data.isInstanceOf(Publication.class))
      return;

    String wsId = (String) data.getContext().get("workspace");
    if (Util.isEmpty(wsId)) {
      return;
    }

    // Workspaces without a collaborative space are ignored. For example, three events in space A's
    // workspace and one event elsewhere give A a count of 3.
    Workspace currentWS = channel.getWorkspace(wsId);
    CollaborativeSpace cs = csMgr.getCollaborativeSpace(currentWS);
    if (cs == null) {
      return;
    }
    activityTop.inc(cs.getId());

  }

  @Override
  public boolean endAnalyze(AbstractReportMetric reportMetric, StatisticContext context) {

    // A workspace-scoped agent returns false without touching the metric.
    if (this.getWorkspace() != null)
      return false;

    CSReportMetric csRM = (CSReportMetric) reportMetric;

    // When no activity was seen, the metric's existing activity ranking is kept as it is rather
    // than cleared.
    if (!activityTop.isEmpty()) {
      // ObjectIntTreeMap
      Map<String, Integer> inputMap = new HashMap<String, Integer>();
      // ObjectIntTreeMap stores each count as an int array, so the first slot is unwrapped into a
      // plain map for ranking.
      for (Entry<String, int[]> elem : activityTop.entrySet()) {
        inputMap.put(elem.getKey(), elem.getValue()[0]);
      }
      csRM.getActivityTop().clear();
      csRM.getActivityTop().putAll(AnalyticsManager.getInstance().getSortedTopMap(inputMap, 100));
    }

    // These three rankings come from the whole channel rather than from events, so they are
    // refreshed only on scheduled runs and otherwise keep their earlier values.
    if (context.isScheduled()) {

      csRM.getTypologyTop().clear();
      csRM.getTypologyTop().putAll(AnalyticsManager.getInstance().getSortedTopMap(getTypologyTop(), 100));

      csRM.getAccessPolicyTop().clear();
      csRM.getAccessPolicyTop().putAll(AnalyticsManager.getInstance().getSortedTopMap(getAccessPolicyTop(), 100));

      csRM.getMemberTop().clear();
      csRM.getMemberTop().putAll(AnalyticsManager.getInstance().getSortedTopMap(getMemberTop(), 100));
    }

    if (logger.isTraceEnabled())
      logger.trace(csRM.toString());

    return true;
  }

  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return CSReportMetric.class;
  }

  private Map<String, Integer> getTypologyTop() {
    Map<String, Integer> typoTop = new HashMap<String, Integer>();
    Category typologyCat = csMgr.getTypologyRoot();
    if (typologyCat == null) {
      return typoTop;
    }
    // Categories that hold no collaborative space are left out of the ranking.
    for (Category cat : typologyCat.getDescendantSet()) {
      int nbCS = Util.getSize(cat.getPublicationSet(CollaborativeSpace.class));
      if (nbCS != 0) {
        typoTop.put(cat.getId(), nbCS);
      }
    }

    return typoTop;
  }

  private Map<String, Integer> getAccessPolicyTop() {
    ObjectIntTreeMap accessPolicyTmp = new ObjectIntTreeMap();
    // Spaces with an empty access policy are not counted. For example, two spaces with policy X
    // and one with none give {X=2}.
    for (CollaborativeSpace cs : channel.getDataSet(CollaborativeSpace.class)) {
      String accessPolicy = cs.getAccessPolicy();
      if (Util.notEmpty(accessPolicy)) {
        accessPolicyTmp.inc(accessPolicy);
      }
    }
    Map<String, Integer> accessPolicy = new HashMap<String, Integer>();
    for (Entry<String, int[]> access : accessPolicyTmp.entrySet()) {
      String k = access.getKey();
      int[] v = access.getValue();
      accessPolicy.put(k, new Integer(v[0]));
    }
    return accessPolicy;
  }

  private Map<String, Integer> getMemberTop() {
    Map<String, Integer> map = new HashMap<String, Integer>();
    for (CollaborativeSpace cs : channel.<CollaborativeSpace> getDataSet(CollaborativeSpace.class)) {
      int membersNumber = cs.getWorkspace().getMemberCount(true);
      // Unlike the other rankings, which use space or category ids, this one is keyed by workspace
      // id.
      map.put(cs.getWorkspace().getId(), membersNumber);
    }
    return map;
  }
}
