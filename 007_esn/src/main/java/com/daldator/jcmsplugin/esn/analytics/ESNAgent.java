package com.daldator.jcmsplugin.esn.analytics;

import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.ESNManager;
import com.daldator.jcmsplugin.esn.MemberActivity;
import com.daldator.jcmsplugin.esn.activity.MemberActivityFilter;
import com.daldator.util.Util;

import generated.MemberProfile;
import generated.MicroBlogging;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * Agent AnalyticsMetric which takes all data event from 1 working day and calculate some
 * interesting information :
 * <ul>
 * <li>For each activity, the number of activity's recording</li>
 * <li>For each activity's type, the top n.</li>
 * <li>The number of microblogging published</li>
 * </ul>
 * 
 */
public class ESNAgent extends AbstractStatisticAgent implements JcmsConstants {

  /** Analytics object metric context : profile count usage */
  public static final String ANALYTICS_PROFILE_COUNT_USAGE = "esn-profile-count-usage";

  private static final Logger logger = Logger.getLogger(ESNAgent.class);

  /** Activity count */
  private int activityCount;

  /** Top n activity type */
  private Map<String, Integer> activityTop = new HashMap<String, Integer>();

  /** Microblogging count */
  private int microbloggingCount;

  /** New account profile count */
  private int newAccountProfileCount;

  /** New contact profile account */
  private int newContactProfileCount;

  /**
   * Start analyze, but do not nothing for this agent.
   * 
   * @see com.daldator.jcms.analytics.AbstractStatisticAgent#startAnalyze(com.daldator.jcms.analytics.StatisticContext)
   */
  @Override
  public void startAnalyze(StatisticContext context) {
  }

  /**
   * {@inheritDoc}
   * 
   * @return <code>true</code> if the report for this metric is display, <code>false</code> otherwise.
   * @see AbstractStatisticAgent#isReportDisplayed(com.daldator.jcms.workspace.Workspace, Date, Date)
   */
  @Override
  public boolean isReportDisplayed(Workspace workspace, Date beginDate, Date endDate) {
    // Never display in workspace...
    return workspace == null;
  }

  /**
   * Process event : count created activities, microbloggings and member profiles.
   * 
   * @see AbstractStatisticAgent#doProcess(com.daldator.jcms.analytics.EventData,
   *      com.daldator.jcms.analytics.StatisticContext)
   */
  @Override
  public void doProcess(EventData data, StatisticContext context) {
    // Process event for activity
    doProcessActivity(data, context);
    // Process event for microblogging
    doProcessMicrobloggingCount(data, context);
    // Process event for New profile account
    doProcessProfileCount(data, context);
  }

  /**
   * Process activity count
   * 
   * @param data
   * @param context
   */
  private void doProcessActivity(EventData data, StatisticContext context) {
    // Accept only Data event
    if (!data.isCore()) {
      return;
    }

    // Accept only Create event
    if (!data.isCreate()) {
      return;
    }

    // Accept only MemberActivity
    if (!data.isInstanceOf(MemberActivity.class)) {
      return;
    }

    // Increment activity count
    activityCount++;

    // Get the activity property from recording activity object
    Query query = HibernateUtil.getSession()
        .createQuery("select activity.property from MemberActivity activity where activity.dataId = ?");
    // The event's object id is bound to the single positional parameter, so the query returns only
    // the MemberActivity recorded for this event.
    query.setString(0, data.getObjectId());
    List res = query.list();
    if (Util.notEmpty(res)) {
      // The first row is the property string. If no filter matches it, the
      // activity is still counted in activityCount but never appears in the top map.
      MemberActivityFilter dataFilter = MemberActivityFilter.getFromProp((String) res.get(0));
      if (dataFilter == null) {
        return;
      }

      // Add to top class
      addElement(dataFilter.getName(), activityTop);
    }
  }

  /**
   * Process microblogging count
   * 
   * @param data
   * @param context
   */
  private void doProcessMicrobloggingCount(EventData data, StatisticContext context) {

    // Accept only Data event
    if (!data.isCore()) {
      return;
    }

    // Accept only Create event
    if (!data.isCreate()) {
      return;
    }

    // Accept only MicroBlogging
    if (!data.isInstanceOf(MicroBlogging.class)) {
      return;
    }

    // Increment microblogging counter
    microbloggingCount++;

  }

  /**
   * Process Profile count
   * 
   * @param data event
   * @param context statistic context
   */
  private void doProcessProfileCount(EventData data, StatisticContext context) {
    // Don't process when analyze is done into workspace...
    if (getWorkspace() != null) {
      // Profile counts are only gathered for a site-wide analysis. This matches endAnalyze, which
      // fills nothing when a workspace is set.
      return;
    }
    // Accept only Data event
    if (!data.isCore()) {
      return;
    }

    // Accept only Create event
    if (!data.isCreate()) {
      return;
    }

    // Accept only MemberProfile
    if (!data.isInstanceOf(MemberProfile.class)) {
      return;
    }

    // Get profile account usage from current context
    int profileAccountUsage = Util.toInt(data.getContext().get(ANALYTICS_PROFILE_COUNT_USAGE), -1);
    // -1 marks a missing or non-numeric context value, and such a profile is counted in neither
    // counter.
    if (profileAccountUsage == -1) {
      // ignore if the analytics parameter cannot be found
      return;
    }

    // Increment analytics (0 means account profile usage)
    if (profileAccountUsage == 0) {
      // Only 0 counts as an account profile; every other value, including negative ones other than
      // -1, counts as a contact profile.
      newAccountProfileCount++;
    } else {
      newContactProfileCount++;
    }
  }

  /**
   * End analyze, fill the {@link ESNReportMetric} and persist data
   * 
   * @see com.daldator.jcms.analytics.AbstractStatisticAgent#endAnalyze(com.daldator.jcms.analytics.metric.AbstractReportMetric,
   *      com.daldator.jcms.analytics.StatisticContext)
   */
  @Override
  public boolean endAnalyze(AbstractReportMetric metrics, StatisticContext context) {
    // A workspace analysis leaves the metric untouched and reports false.
    if (getWorkspace() != null) {
      return false;
    }

    // Get the metric to remplis
    ESNReportMetric esnMetric = (ESNReportMetric) metrics;
    // Set activity count
    esnMetric.setActivityCount(activityCount);
    // Set top n activity
    esnMetric.getActivityTop().clear();
    // The map is cleared first so it ends up holding only this run's top 100 entries, sorted, with
    // no leftovers from earlier content.
    esnMetric.getActivityTop().putAll(AnalyticsManager.getInstance().getSortedTopMap(activityTop, 100));
    // Set microblogging count
    esnMetric.setMicrobloggingCount(microbloggingCount);
    // Set new profile creation count
    esnMetric.setNewAccountProfileCount(newAccountProfileCount);
    esnMetric.setNewContactProfileCount(newContactProfileCount);

    // The ratios come from ESNManager's current state rather than from the events, so they are
    // only set on scheduled runs. On other runs they keep whatever the metric already held.
    if (context.isScheduled()) {
      ESNManager esnManager = ESNManager.getInstance();
      // Set connection ratio
      esnMetric.setConnectionRatio(esnManager.getConnectionRatio());
      // Set profile completeness
      esnMetric.setProfileCompleteness(esnManager.getMemberProfileCompleteness());
      // Set follower ratio
      esnMetric.setFollowerRatio(esnManager.getFollowerRatio());
      // Set following ratio
      esnMetric.setFollowingRatio(esnManager.getFollowingRatio());
    }

    // The guard avoids building the toString output when trace logging is off.
    if (logger.isTraceEnabled()) {
      logger.trace(esnMetric.toString());
    }

    return true;
  }

  /**
   * Constructor
   */
  public ESNAgent() {
  }

  /**
   * Constructor with default agent.
   * 
   * @param defaultAgent
   */
  public ESNAgent(AbstractStatisticAgent defaultAgent) {
    super(defaultAgent);
  }

  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    // This must stay ESNReportMetric because endAnalyze casts the metric it receives to that
    // class.
    return ESNReportMetric.class;
  }

  @Override
  public AbstractStatisticAgent clone() {
    // The copy constructor only passes this agent to super, so the clone starts with zero counters
    // and an empty top map.
    return new ESNAgent(this);
  }

}
