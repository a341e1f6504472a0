/*
 * Records what members do (publishing, commenting, connecting, locking, joining workspaces,
 * editing profiles) as persisted MemberActivity entries, and purges and picks JSPs for them later.
 * trackMemberActivity is the entry point: it runs a chain of early exits (tracking off, no or
 * contact operator, context flags, invisible publications) and then hands the data to a
 * type-specific trackActivity overload, which picks a property key and message. Every path ends in
 * saveActivity. saveActivity drops non-tracked properties, resolves a workspace for publications,
 * and either refreshes the author's last activity on the same data when isSameActivity says it
 * repeats within minTime, or creates a new one. All settings come from channel properties, loaded
 * when the single shared instance is built and reloaded on every property change.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.StrongLock;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.calendar.AbstractCalendarEvent;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.jcms.vote.Vote;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.dbcomment.AbstractDBComment;
import com.daldator.jcmsplugin.esn.activity.ActivityDisplayMode;
import com.daldator.jcmsplugin.esn.activity.ActivityEntry;
import com.daldator.jcmsplugin.esn.activity.MemberActivityFilter;
import com.daldator.jcmsplugin.esn.activity.MemberActivityFilterConfig;
import com.daldator.jcmsplugin.esn.activity.MemberActivityPurgeAlarmListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import generated.MemberCategories;
import generated.MemberEducation;
import generated.MemberJob;
import generated.MemberProfile;
import generated.WebPage;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Contains all the methods in order to track Member Activity.
 */
public class MemberActivityManager implements JPropertiesListener, ESNConstants, DBConstants, JcmsConstants {

  /**
   * Boolean, default true in initProperties; when false trackMemberActivity returns before
   * recording anything, including the activity cleanup done for deleted publications.
   */
  private static final String PROP_ENABLED                       = "jcmsplugin.esn.activity.enabled";

  /**
   * Window in minutes, default 12 * 60, stored as milliseconds in minTime; isSameActivity only
   * merges a new activity into a last one younger than this.
   */
  private static final String PROP_MIN_TIME                      = "jcmsplugin.esn.activity.min-time";

  /**
   * Prefix of creation properties; getDataIcon appends the class simple name plus ".icon" to it,
   * and isSameActivity treats any last property starting with it as matched by a following
   * PROP_UPDATE.
   */
  public static final String  PROP_CREATE                        = "jcmsplugin.esn.activity.create";

  public static final String  PROP_DELETE                        = "jcmsplugin.esn.activity.delete";

  public static final String  PROP_UPDATE                        = "jcmsplugin.esn.activity.update";

  /**
   * Recorded when a silent write on a publication attaches it to exactly one new workspace.
   */
  public static final String  PROP_UPDATE_SHARE_WS               = "jcmsplugin.esn.activity.update-share-ws";

  public static final String  PROP_CREATE_PUBLICATION            = "jcmsplugin.esn.activity.create.Publication";

  /**
   * Recorded when an update changes a publication's pstatus, with the workflow state label in the
   * operator's language as message.
   */
  public static final String  PROP_UPDATE_PSTATUS                = "jcmsplugin.esn.activity.update-pstatus";

  public static final String  PROP_UNLOCK                        = "jcmsplugin.esn.activity.unlock";

  public static final String  PROP_LOCK                          = "jcmsplugin.esn.activity.lock";

  public static final String  PROP_VOTE                          = "jcmsplugin.esn.activity.vote";

  public static final String  PROP_CREATE_EVENT                  = "jcmsplugin.esn.activity.create.CalendarEvent";

  public static final String  PROP_UPDATE_EVENT                  = "jcmsplugin.esn.activity.update.CalendarEvent";

  public static final String  PROP_CREATE_REVIEW                 = "jcmsplugin.esn.activity.create.Review";

  public static final String  PROP_CREATE_FILEDOCUMENT           = "jcmsplugin.esn.activity.create.FileDocument";

  public static final String  PROP_CREATE_DBCOMMENT              = "jcmsplugin.esn.activity.create.DBComment";

  public static final String  PROP_CREATE_MICROBLOGGING          = "jcmsplugin.esn.activity.create.MicroBlogging";

  public static final String  PROP_CREATE_WEBPAGE                = "jcmsplugin.esn.activity.create.WebPage";

  public static final String  PROP_UNZIP                         = "jcmsplugin.esn.activity.unzip";

  public static final String  PROP_CONNECT                       = "jcmsplugin.esn.activity.connect";

  public static final String  PROP_CONNECT_ACCOUNT               = "jcmsplugin.esn.activity.connect-account";

  public static final String  PROP_PROFILE                       = "jcmsplugin.esn.activity.profile";

  public static final String  PROP_PROFILE_CATEGORIES            = "jcmsplugin.esn.activity.profile.categories";

  public static final String  PROP_PROFILE_CATEGORIES_ADD        = "jcmsplugin.esn.activity.profile.categories.add";

  /**
   * Recorded when a profile gains categories but none of them is readable through
   * canBeReadBy(null, false, true); it carries no message.
   */
  public static final String  PROP_PROFILE_CATEGORIES_ADD_EMPTY = "jcmsplugin.esn.activity.profile.categories.add-empty";

  public static final String  PROP_PROFILE_LINK                  = "jcmsplugin.esn.activity.profile.link";

  public static final String  PROP_PROFILE_EDUCATION             = "jcmsplugin.esn.activity.profile.education";

  public static final String  PROP_PROFILE_JOB                   = "jcmsplugin.esn.activity.profile.job";

  public static final String  PROP_PROFILE_STATUS                = "jcmsplugin.esn.activity.profile.status";

  /**
   * Recorded, with the contact as data, when a MemberInfo authored by a contact is saved.
   */
  public static final String  PROP_CONTACT_PROFILE               = "jcmsplugin.esn.activity.contact.profile";

  public static final String  PROP_CONTACT_NOTE                  = "jcmsplugin.esn.activity.contact.note";

  public static final String  PROP_WS                            = "jcmsplugin.esn.activity.ws";

  /**
   * Space-separated tokens, each either a MemberActivityFilter name or a raw property key;
   * saveActivity returns null for any property they resolve to.
   */
  public static final String  MEMBER_ACTIVITY_NON_TRACKED_PROP       = "jcmsplugin.esn.activity.nontracked";
  public static final String  MEMBER_ACTIVITY_NON_TRACKED_PROP_DELIM = " ";
  
  /**
   * Key name only; nothing in this class reads this property.
   */
  public static final String MEMBER_ACTIVITY_DISPLAY_ALL_EVENT_PROP = "jcmsplugin.esn.activity.display-all-event";

  /**
   * Global retention in days, default 90, turned into milliseconds by initPurge.
   */
  public static final String PURGE_ACTIVITY_RETENTION_PROP       = "jcmsplugin.esn.activity.purge-retention";

  public static final String PURGE_ACTIVITY_ENABLED_PROP         = "jcmsplugin.esn.activity.purge.enabled";

  /**
   * Per-property retention: the text after this prefix is an activity property and the value its
   * retention in days, e.g. prefix + PROP_VOTE set to 30 purges vote activities after 30 days and
   * removes them from the global purge.
   */
  public static final String PURGE_ACTIVITY_OTHER_RETENTION_PREFIX_PROP = "jcmsplugin.esn.activity.other-purge-retention.";

  /**
   * Cron expression for the purge alarm; the alarm manager itself is looked up by the PURGE_ALARM
   * name.
   */
  public static final String PURGE_SCHEDULE_PROP                 = "jcmsplugin.esn.activity.purge-schedule";
  public static final String PURGE_ALARM                         = "MemberActivityPurge";

  /**
   * Default 100; only exposed through getScrollFetchSize.
   */
  public static final String SCROLL_FETCH_SIZE_PROP              = "jcmsplugin.esn.activity.scroll-fetch-size";

  /**
   * MemberActivity field names used both in HibernateUtil queries and in the purge HQL, so they
   * must match the mapping.
   */
  public static final String HIBERNATE_MAPPING_MEMBER_ACTIVITY_PROPERTY = "property";
  public static final String HIBERNATE_MAPPING_MEMBER_ACTIVITY_DBDATAID = "dataId";
  public static final String HIBERNATE_MAPPING_MEMBER_ACTIVITY_AUTHORID = "authorId";

  /**
   * Context key: when true, trackMemberActivity records nothing for that call. It is set when
   * deleting the microblogging data behind a deleted activity, so that nested delete is not
   * tracked.
   */
  public static final String CTX_SKIP_ACTIVITY = "jcmsplugin.esn.activity.skip";

  /** Activity filter prefix, followed by the ID of the workspace */
  public static final String WS_PARAM_PREFIX = "ws_";

  /** Activity filter token enabling the workspace exclusion */
  public static final String EXCLUDE_WS = "exclude-ws";

  /** When creating publications attached to 
   * publication(s) in a Workspace (thus in their root Workspace), get the target workspace for this/these activities in (one of)
   * the Workspace(s) the publication is attached to rather than in the root Workspace.
   * Default: true */
  private static final String TARGET_WORKSPACE_ATTTACHED_WS_RESOLUTION_FLAG_PROP = "jcmsplugin.esn.activity.target-workspace.attached-ws-resolution";

  private static final Logger logger = Logger.getLogger(MemberActivityManager.class);

  /**
   * Captured once, since only the singleton is ever built; all settings are read through it.
   */
  private Channel channel = Channel.getChannel();

  /**
   * Volatile is not used for these scalars; they are rewritten in place by propertiesChange.
   */
  private boolean enabled;
  private boolean purgeEnabled;
  /**
   * Milliseconds; e.g. the default 720 minutes gives 43,200,000.
   */
  private long minTime;
  /**
   * Property keys filtered out by both saveActivity variants; rebuilt by
   * initNonTrackedMemberActivityPropertySet.
   */
  private Set<String> nonTrackedMemberActivityPropertySet = new HashSet<String>();

  /**
   * Milliseconds; 90 days gives 7,776,000,000.
   */
  private long activityRetentionDuration;
  /**
   * Activity property to retention in milliseconds; its keys are also the exclusion list of the
   * global purge.
   */
  private Map<String, Long> otherActivityRetentionDuration = new HashMap<String, Long>();

  private int scrollFetchSize;

  /**
   * Property or class simple name to JSP path; replaced as a whole by initProperties, and volatile
   * so other threads see the new map once assigned.
   */
  private volatile Map<String, String> activityJspMapping = new HashMap<String, String>();
  private volatile Map<String, String> activityBodyJspMapping = new HashMap<String, String>();
  
  /**
   * Media templates for webpages, by URL template: "jsp" and "regex" entries.
   */
  Map<String, Map<String, String>> webpageAbstractTemplateMap = new HashMap<String, Map<String, String>> ();

  /**
   * Built at class initialization, so the constructor reads every setting and registers the
   * properties listener at that moment.
   */
  private static final MemberActivityManager SINGLETON = new MemberActivityManager();

  private MemberActivityManager() {
    init();
  }

  /**
   * Reads retention settings and reschedules the purge. Retention is integer days times 86,400,000
   * ms, e.g. 90 days becomes 7,776,000,000 ms; each per-property key is stored stripped of its
   * prefix. All alarms of the PURGE_ALARM manager are removed before one is added, so calling this
   * again after a property change does not stack alarms.
   */
  private void initPurge() {
    activityRetentionDuration = channel.getIntegerProperty(MemberActivityManager.PURGE_ACTIVITY_RETENTION_PROP, 90) * 86400000L;
    purgeEnabled = channel.getBooleanProperty(MemberActivityManager.PURGE_ACTIVITY_ENABLED_PROP, true);
    for (Map.Entry<String, String> entry : channel.getProperties(MemberActivityManager.PURGE_ACTIVITY_OTHER_RETENTION_PREFIX_PROP).entrySet()) {
      String key = org.apache.commons.lang.StringUtils.substringAfter(entry.getKey(), MemberActivityManager.PURGE_ACTIVITY_OTHER_RETENTION_PREFIX_PROP);
      // Util.toInt gets 90 as fallback, so the per-property value uses the same default as the
      // global retention.
      Long value = Util.toInt(entry.getValue(), 90) * 86400000L;
      this.otherActivityRetentionDuration.put(key, value);
    }
    activityRetentionDuration = channel.getIntegerProperty(MemberActivityManager.PURGE_ACTIVITY_RETENTION_PROP, 90) * 86400000L;

    String cronExpression = channel.getProperty(MemberActivityManager.PURGE_SCHEDULE_PROP, "00 5 * * * *"); // Default: every day at 5:00AM
    AlarmManager am = channel.getAlarmManager(PURGE_ALARM);
    // Clearing first also means that if adding the new entry throws, no purge alarm is left
    // scheduled; the error is only logged.
    am.removeAllAlarms();
    MemberActivityPurgeAlarmListener listener = new MemberActivityPurgeAlarmListener();
    try {
      am.addAlarm(new AlarmEntry(cronExpression, listener));
    } catch (Exception e) {
      logger.error(e);
    }

    logger.info("Initialize MemberActivity purge. Next purge: " + am.getNextAlarm());
  }

  /**
   * Single shared instance; the constructor is private.
   */
  public static MemberActivityManager getInstance() {
    return SINGLETON;
  }

  /**
   * Loaders run before the listener is registered; propertiesChange later reruns the same four
   * loaders.
   */
  private void init() {
    initProperties();
    initPurge();
    initNonTrackedMemberActivityPropertySet();
    initWebPageMediaTemplates();
    channel.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties p) {
    initProperties();
    initPurge();
    initNonTrackedMemberActivityPropertySet();
    initWebPageMediaTemplates();
  }

  /**
   * Builds each JSP map in a local variable and assigns it at the end, so readers see either the
   * old or the complete new map. Keys after the prefixes are either an activity property or a data
   * class simple name, matching the two lookups in getActivityJspPath and getActivityBodyJspPath.
   * The data-mapping prefix is read second, so for the same key its value overwrites the plain
   * mapping.
   */
  private void initProperties() {
    enabled = channel.getBooleanProperty(PROP_ENABLED, true);
    // Value read in minutes and multiplied by 60,000; the default 720 minutes becomes 43,200,000
    // ms.
    minTime = channel.getIntegerProperty(PROP_MIN_TIME, 12 * 60) * 60000L;

    if (logger.isDebugEnabled()) {
      logger.debug("minimumTime: " + DateUtil.formatDuration(minTime));
    }

    this.scrollFetchSize = channel.getIntegerProperty(MemberActivityManager.SCROLL_FETCH_SIZE_PROP, 100);

    // Include a custom property for JSP rendering management: all property with a custom JSP are listed here
    Map<String, String> jspMapping = new HashMap<String, String>();
    String forwardJSPPrefix = "jcmsplugin.esn.activity.jsp-mapping.";
    for (Map.Entry<String, String> entry : channel.getProperties(forwardJSPPrefix).entrySet()) {
      String key = org.apache.commons.lang.StringUtils.substringAfter(entry.getKey(), forwardJSPPrefix);
      jspMapping.put(key, entry.getValue());
    }

    forwardJSPPrefix = "jcmsplugin.esn.activity.jsp-data-mapping.";
    for (Map.Entry<String, String> entry : channel.getProperties(forwardJSPPrefix).entrySet()) {
      String key = org.apache.commons.lang.StringUtils.substringAfter(entry.getKey(), forwardJSPPrefix);
      jspMapping.put(key, entry.getValue());
    }
    this.activityJspMapping = jspMapping;

    // Optionally publish a property for providing custom JSP, when needed, for the activity body
    Map<String, String> bodyJspMapping = new HashMap<String, String>();
    String forwardBodyJSPPrefix = "jcmsplugin.esn.activity.body.jsp-mapping.";
    for (Map.Entry<String, String> entry : channel.getProperties(forwardBodyJSPPrefix).entrySet()) {
      String key = org.apache.commons.lang.StringUtils.substringAfter(entry.getKey(), forwardBodyJSPPrefix);
      bodyJspMapping.put(key, entry.getValue());
    }

    forwardJSPPrefix = "jcmsplugin.esn.activity.body.jsp-data-mapping.";
    for (Map.Entry<String, String> entry : channel.getProperties(forwardJSPPrefix).entrySet()) {
      String key = org.apache.commons.lang.StringUtils.substringAfter(entry.getKey(), forwardJSPPrefix);
      bodyJspMapping.put(key, entry.getValue());
    }
    this.activityBodyJspMapping = bodyJspMapping;
  }

  /**
   * An empty property leaves an immutable empty set. Otherwise each token that
   * MemberActivityFilter.getFromString recognizes adds all of that filter's properties; any other
   * non-empty token is added as a literal property key, e.g. "jcmsplugin.esn.activity.vote".
   */
  private void initNonTrackedMemberActivityPropertySet() {
    List<String> nonTrackedMemberActivityProps = Util.splitToList(channel.getProperty(MEMBER_ACTIVITY_NON_TRACKED_PROP, ""), MEMBER_ACTIVITY_NON_TRACKED_PROP_DELIM);
    if (Util.isEmpty(nonTrackedMemberActivityProps)) {
      this.nonTrackedMemberActivityPropertySet = Collections.emptySet();
      return;
    }

    this.nonTrackedMemberActivityPropertySet = new HashSet<String>();
    for (String str : nonTrackedMemberActivityProps) {
      MemberActivityFilter propertyGroupOptional = MemberActivityFilter.getFromString(str);
      if (propertyGroupOptional != null) {
        this.nonTrackedMemberActivityPropertySet.addAll(Util.getArrayList(propertyGroupOptional.getProps()));
      } else if (Util.notEmpty(str)) {
        this.nonTrackedMemberActivityPropertySet.add(str);
      }
    }
  }

  /**
   * Reads space-separated template keys from jcmsplugin.esn.activity.embedded-media. For each key
   * whose "<key>.enabled" is true it stores its ".jsp" and ".regex" values under the part of the
   * key after "media.template.default.URL.". Entries are put into the existing map rather than a
   * fresh one.
   */
  private void initWebPageMediaTemplates() {
    for (String key : org.apache.commons.lang.StringUtils.split(Channel.getChannel().getProperty("jcmsplugin.esn.activity.embedded-media"), " ")) {
      if (Channel.getChannel().getBooleanProperty(key + ".enabled", false)) {
        String jsp = Channel.getChannel().getProperty(key + ".jsp");
        String regex = Channel.getChannel().getProperty(key + ".regex");
        Map<String, String> param = new HashMap<String, String>();
        param.put("jsp", jsp);
        param.put("regex", regex);
        this.webpageAbstractTemplateMap.put(org.apache.commons.lang.StringUtils.substringAfter(key, "media.template.default.URL.") , param);
      }
    }
  }

  /**
   * Returns the internal map itself, not a copy.
   */
  public Map<String, Map<String, String>> getWebpageAbstractTemplateMap() {
    return webpageAbstractTemplateMap;
  }

  public boolean isActivityTrackingEnabled() {
    return this.enabled;
  }

  public boolean isPurgeEnabled() {
    return this.purgeEnabled;
  }

  public int getScrollFetchSize() {
    return this.scrollFetchSize;
  }

  /**
   * Publications look up PROP_CREATE + "." + simple class name + ".icon", e.g.
   * "jcmsplugin.esn.activity.create.FileDocument.icon", falling back to the generic Publication
   * create icon. Accounts, other members, workspaces and profiles each use their own ".icon"
   * property. The account test comes before the plain Member test so accounts get the
   * connect-account icon. Null data gives null; any other type gives the empty string.
   */
  public String getDataIcon(Data data) {
    if (data == null) {
      return null;
    }
    String dataIcon = "";

    if (data instanceof Publication) {
      String dataIconKey = MemberActivityManager.PROP_CREATE + '.' + data.getClass().getSimpleName() + ".icon";
      dataIcon = channel.getProperty(dataIconKey, channel.getProperty(MemberActivityManager.PROP_CREATE_PUBLICATION + ".icon"));
    } else if (data instanceof Member && ((Member) data).isAccount()) {
      dataIcon = channel.getProperty(MemberActivityManager.PROP_CONNECT_ACCOUNT + ".icon");
    } else if (data instanceof Member) {
      dataIcon = channel.getProperty(MemberActivityManager.PROP_CONNECT + ".icon");
    } else if (data instanceof Workspace) {
      dataIcon = channel.getProperty(MemberActivityManager.PROP_WS + ".icon");
    } else if (data instanceof MemberProfile) {
      dataIcon = channel.getProperty(MemberActivityManager.PROP_PROFILE + ".icon");
    }

    return dataIcon;
  }

  /**
   * An icon value starting with "ss_sprite" is a CSS class placed on the s.gif placeholder image;
   * any other value is used as the image src.
   */
  public String getDataHTMLIcon(Data data) {
    if (data == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(512);
    String dataIcon = getDataIcon(data);
    if (dataIcon.startsWith("ss_sprite")) {
      sb.append("<img src=\"s.gif\"  class=\"icon ").append(dataIcon).append("\"/>");
    } else {
      sb.append("<img src=\"").append(dataIcon).append("\" class=\"icon\" alt=\"\" title=\"").append("\"/>");
    }

    return sb.toString();
  }

  /**
   * @param memberActivity
   * @return the content targeted by the DBComment linked to the activity, or null if the activity is not linked to a DBComment.
   */
  public Data getDBCommentMemberActivityData(MemberActivity memberActivity) {
    if (memberActivity == null) {
      return null;
    }
    // Only activities whose data is a DBComment resolve to a target content.
    if (!(memberActivity.getData() instanceof AbstractDBComment)) {
      return null;
    }
    return ((AbstractDBComment) memberActivity.getData()).getTargetContent();
  }

  /**
   * @param operation 0: create, 1: update, 2: delete
   */
  public void trackMemberActivity(Data data, int operation, Member operator, Map<?, ?> context) {
    // Check order matters: a publication delete purges its activities before the operator and
    // context checks, so the purge also happens for anonymous or contact operators, silent writes
    // and batch jobs. After the filters, types are tested from most to least specific. Any
    // exception is caught and logged as a warning, so it never reaches the caller.
    try {
      if (logger.isTraceEnabled()) {
        logger.trace(
            MessageFormat.format("trackMemberActivity: data: {0}, member:{1}, context: {2}", JcmsUtil.dataToString(data), JcmsUtil.dataToString(operator), context));
        // Casting to Object first lets the instanceof compile however Alert relates to Data; the
        // same pattern is used for ReaderTracker, StrongLock and Vote below.
        if ((Object) data instanceof Alert) {
          Alert alert = (Alert) (Object) data;
          logger.trace(MessageFormat.format("trackMemberActivity: data is an alert:\n"
              + "\t\tdescription (short if any): {0},\n" + "\t\tdomain: {1},\n" + "\t\tname: {2},\n" + "\t\trecipientId: {3}",
              Util.getString(alert.getShortDescription(), alert.getDescription()), alert.getDomain(), alert.getName(), alert.getRecipientId()));
        }
      }
      // Only operation 0 counts as creation; 1 is update, 2 is delete.
      boolean isCreateOperation = operation == 0 ? true : false;

      if (!this.enabled) {
        return;
      }

      if (data instanceof Publication && operation == 2) {
        // Removes every activity whose dataId is the deleted publication.
        HibernateUtil.deleteQuery(MemberActivity.class, MemberActivityManager.HIBERNATE_MAPPING_MEMBER_ACTIVITY_DBDATAID, data.getId());
      }

      // No operator: nothing to track
      if (operator == null) {
        return;
      }

      // Don't track operations made by a contact
      if (operator.isContact()) {
        return;
      }

      // Deleting an activity whose data is a microblogging entry also deletes that entry, passing
      // CTX_SKIP_ACTIVITY so the nested call records nothing. The deleted activity itself is not
      // tracked, because activities return just below.
      if (data instanceof MemberActivity && operation == 2) {
        MemberActivity activity = (MemberActivity) data;
        if (activity.getData() != null && activity.getData() instanceof AbstractMicroBlogging) {
          Map<String, Boolean> innerContext = new HashMap<String, Boolean>();
          innerContext.put(CTX_SKIP_ACTIVITY, true);
          activity.getData().performDelete(operator, innerContext);
        }
      }

      // We should not handle routines that track reading
      if ((Object) data instanceof ReaderTracker) {
        return;
      }

      // Activities about activities are never recorded.
      if (data instanceof MemberActivity) {
        return;
      }

      // Context flags that suppress tracking follow: batch operation, silent write, upload
      // attachment, WebDAV and explicit skip.
      if (Util.toBoolean(context.get("isBatchOperation"), false)) {
        return;
      }

      // A silent update of a publication with a known previous version records
      // PROP_UPDATE_SHARE_WS only when exactly one workspace was added. E.g. attached {A} becoming
      // {A, B} leaves {B} and records B, while adding two at once records nothing. Every other
      // silent write returns untracked.
      if (Util.toBoolean(context.get("isSilentWrite"), false)) {
        if (data instanceof Publication && operation == 1) {
          // When publications are shared, add an activity (share new workspace)
          Publication publication = (Publication) data;
          Publication previous = context == null ? null : (Publication) context.get("Data.previous");
          if (previous != null) {
            @SuppressWarnings("unchecked")
            Set<Workspace> wsDiff = Util.subSet(publication.getAttachWorkspaceSet(), previous.getAttachWorkspaceSet());

            if (wsDiff != null && wsDiff.size() == 1) {
              // Merge check is off, so each share records its own activity.
              this.saveActivity(PROP_UPDATE_SHARE_WS, operator, data, (Workspace) Util.getFirst(wsDiff), null, false);
            }
            return;
          }

        }
        return;
      }

      boolean docUploadAttachmentCreation = Util.toBoolean(context.get("docUploadAttachment"), false);
      if (docUploadAttachmentCreation) {
        return;
      }

      if (Util.toBoolean(context.get("webdav"), false)) {
        return;
      }

      if (Util.toBoolean(context.get(CTX_SKIP_ACTIVITY), false)) {
        return;
      }

      // Don't handle MemberConnection requests that should not be tracked
      if (data instanceof MemberConnectionRequest) {
        return;
      }

      // Deal with specific MemberActivity log
      if (data instanceof MemberInfo && data.getAuthor() != null) {
        if (data.getAuthor().isContact()) {
          this.saveActivity(PROP_CONTACT_PROFILE, operator, data.getAuthor(), null);
        }
      }

      // Notes are only tracked on creation; other operations on them stop here.
      if (data instanceof MemberNote) {
        if (isCreateOperation) {
          trackActivity((MemberNote) data);
        }
        return;
      }

      // MemberData is tracked for every operation.
      if (data instanceof MemberData) {
        trackActivity((MemberData) data);
        return;
      }

      // Profile creation returns untracked; updates record PROP_PROFILE for the author.
      if (data instanceof MemberProfile) {
        if (isCreateOperation) {
          // Profile creation is not tracked
          return;
        }
        trackActivity((MemberProfile) data);
        return;
      }

      // Message is "title - organization", e.g. title "Analyst" and organization "Sales Dept" give
      // "Analyst - Sales Dept"; education uses the training center the same way.
      if (isCreateOperation && data instanceof MemberJob) {
        MemberJob mj = (MemberJob) data;
        trackActivity(data, PROP_PROFILE_JOB, mj.getTitle() + " - " + mj.getOrganization());
        return;
      }

      if (isCreateOperation && data instanceof MemberEducation) {
        MemberEducation me = (MemberEducation) data;
        trackActivity(data, PROP_PROFILE_EDUCATION, me.getTitle() + " - " + me.getTrainingCenter());
        return;
      }

      // The stored message is HTML, so the URL is encoded as an attribute and the title as text;
      // only creation is tracked.
      if (data instanceof MemberLink) {
        if (operation == 0) {
          MemberLink ml = (MemberLink) data;
          trackActivity(data, PROP_PROFILE_LINK, "<a href='" + HttpUtil.encodeForHTMLAttribute(ml.getUrl()) + "'>" + HttpUtil.encodeForHTML(ml.getTitle()) + "</a>");
        }
        return;
      }

      if (data instanceof MemberCategories) {
        trackActivity((MemberCategories) data, operation, operator, context);
        return;
      }

      // Every Member reaching this point, account or contact, goes to the group and workspace
      // tracker.
      if (data instanceof Member) {
        trackActivity((Member) data, operation, operator, context);
        return;
      }

      if ((Object) data instanceof StrongLock) {
        trackActivity((StrongLock) (Object) data, operation, operator, context);
        return;
      }

      if ((Object) data instanceof Vote) {
        trackActivity((Vote) (Object) data, operation, operator, context);
        return;
      }

      // Only Content and UserContent continue; from here the data is handled as a Publication.
      if (!(data instanceof Content || data instanceof UserContent)) {
        return;
      }

      Publication publication = (Publication) data;

      // Publications not in a visible state record nothing; their later move to visible is caught
      // as an update by the Publication overload.
      if (!publication.isInVisibleState()) {
        return;
      }

      // Specific publication types are tested before the generic Content and UserContent
      // overloads, which would otherwise catch them.
      if (data instanceof CalendarEventInterface) {
        trackActivity((AbstractCalendarEvent) data, operation, operator, context);
        return;
      }

      if (data instanceof FileDocument) {
        trackActivity((FileDocument) data, operation, operator, context);
        return;
      }

      if (data instanceof AbstractDBComment) {
        trackActivity((AbstractDBComment) data, operation, operator, context);
        return;
      }

      if (data instanceof AbstractMicroBlogging) {
        trackActivity((AbstractMicroBlogging) data, operation, operator, context);
        return;
      }

      if (data instanceof WebPage) {
        trackActivity((WebPage) data, operation, operator, context);
        return;
      }

      if (data instanceof Content) {
        trackActivity((Content) data, operation, operator, context);
        return;
      }

      if (data instanceof UserContent) {
        trackActivity((UserContent) data, operation, operator, context);
        return;
      }
    } catch (Exception e) {
      logger.warn("An exception occured while tracking activity for data " + data, e);
    }
  }

  // ------------------------------------------------
  // Track Methods
  // ------------------------------------------------
  /**
   * Votes are not tracked.
   */
  private void trackActivity(Vote vote, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation == 0) {
      return;
    }
  }

  /**
   * Records an activity with no data, attributed to the data's author rather than the operator,
   * with the message as its only detail; an empty message or a contact author records nothing.
   */
  private void trackActivity(Data data, String propertyKey, String messageKey) {
    if (Util.isEmpty(messageKey)) {
      return; // If no message, should be a member activity to discard
    }
    // Prevent adding activity for contact, even if he is the author
    if (data.getAuthor().isContact()) {
      return;
    }
    this.saveActivity(propertyKey, data.getAuthor(), null, messageKey);
  }

  /**
   * Same as above with an explicit author and without the contact check.
   */
  private void trackActivity(Data data, Member author, String propertyKey, String messageKey) {
    if (Util.isEmpty(messageKey)) {
      return; // If no message, should be a member activity to discard
    }
    this.saveActivity(propertyKey, author, null, messageKey);
  }

  /**
   * Records PROP_PROFILE for the profile author, with no data and no message; contact authors are
   * skipped.
   */
  private void trackActivity(MemberProfile mp) {
    // Prevent adding activity for contact
    if (mp.getAuthor().isContact()) {
      return;
    }
    this.saveActivity(PROP_PROFILE, mp.getAuthor(), null, null);
  }

  /**
   * Records one activity per connection id in the data's set that is not in ESNManager's
   * connection ids for the author. It uses PROP_CONNECT when the other member is a contact and
   * PROP_CONNECT_ACCOUNT otherwise. Ids that do not resolve to a member are skipped.
   */
  @SuppressWarnings("unchecked")
  private void trackActivity(MemberData mc) {
    Member author = mc.getAuthor();
    Set<String> connections = Util.subSet(mc.getConnectionSet(), ESNManager.getInstance().getConnectionIdSet(author));
    if (Util.isEmpty(connections)) {
      return;
    }
    for (String memberConnectionId : connections) {
      Member member = channel.getMember(memberConnectionId);
      if (member == null) {
        continue;
      }
      this.saveActivity(member.isContact() ? PROP_CONNECT : PROP_CONNECT_ACCOUNT, author, member, null);
    }
  }

  /**
   * Only notes about a contact are tracked; the note author is the activity author and the contact
   * is the data.
   */
  private void trackActivity(MemberNote mn) {
    Member member = mn.getMember();
    if (member == null || !member.isContact()) {
      return;
    }
    this.saveActivity(PROP_CONTACT_NOTE, mn.getAuthor(), member, null);
  }

  /**
   * On creation, collects categories with no read rights at all and records their names, joined by
   * ", " in the operator's language; if every category has read rights nothing is recorded. On
   * update, keeps only categories added since the previous version and splits them by
   * canBeReadBy(null, false, true). E.g. previous {A}, now {A, B, C}, with B readable and C not,
   * records PROP_PROFILE_CATEGORIES_ADD with message "B".
   */
  @SuppressWarnings("unchecked")
  private void trackActivity(MemberCategories mc, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation == 0) {
      Set<Category> hiddenCategories = new HashSet<Category>();
      for (Category category : mc.getCategorySet()) {
        if (category.hasAnyReadRights()) {
          continue;
        }
        hiddenCategories.add(category);
      }
      if (Util.isEmpty(hiddenCategories)) {
        return;
      }
      trackActivity(mc, PROP_PROFILE_CATEGORIES, JcmsUtil.join(hiddenCategories, ", ", operator.getLanguage()));
      return;
    }
    // Check new categories and create an activity:
    // with 2 possible messages: no new accessible category OR new accessible categories (XXX, YYY)
    MemberCategories previous = (MemberCategories) context.get("Data.previous");
    if (previous == null) {
      return;
    }
    Set<Category> newCategories = Util.subSet(mc.getCategorySet(), previous.getCategorySet());
    if (Util.isEmpty(newCategories)) {
      return;
    }
    Set<Category> accessibleCategories = new HashSet<Category>();
    for (Category category : newCategories) {
      if (category.canBeReadBy(null, false, true)) {
        accessibleCategories.add(category);
      }
    }
    if (Util.isEmpty(accessibleCategories)) {
      trackActivity(mc, PROP_PROFILE_CATEGORIES_ADD_EMPTY);
      return;
    }
    trackActivity(mc, PROP_PROFILE_CATEGORIES_ADD, JcmsUtil.join(accessibleCategories, ", ", operator.getLanguage()));
  }

  /**
   * Records with no data and no message, attributed to the categories' author.
   */
  private void trackActivity(MemberCategories mc, String propertyKey) {
    this.saveActivity(propertyKey, mc.getAuthor(), null, null);
  }

  /**
   * Lock on creation and unlock on deletion, with the locked data as activity data; updates record
   * nothing and merging is off, so each lock event is kept.
   */
  private void trackActivity(StrongLock sl, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation == 0) {
      this.saveActivity(PROP_LOCK, operator, sl.getData(), null, false);
    }
    if (operation == 2) {
      this.saveActivity(PROP_UNLOCK, operator, sl.getData(), null, false);
    }
  }

  /**
   * Creation and update use event-specific properties with merging; any other operation falls back
   * to the Publication overload, which records deletes.
   */
  private void trackActivity(AbstractCalendarEvent cev, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation == 0) {
      this.saveActivity(PROP_CREATE_EVENT, operator, cev, null);
      return;
    }
    if (operation == 1) {
      this.saveActivity(PROP_UPDATE_EVENT, operator, cev, null);
      return;
    }
    trackActivity((Publication) cev, operation, operator, context);
  }

  /**
   * Only creation is tracked, and never merged with an earlier activity.
   */
  private void trackActivity(AbstractDBComment dbComment, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation != 0) {
      return;
    }
    this.saveActivity(PROP_CREATE_DBCOMMENT, operator, dbComment, null, false);
    return;

  }

  /**
   * On creation, files produced by unzipping are skipped because the zip upload carries the
   * activity. A zip upload with the unzipUploadedFiles request flag records PROP_UNZIP instead of
   * a plain creation. Updates and deletes go to the Publication overload.
   */
  private void trackActivity(FileDocument doc, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation == 0) {
      // If this is part of the unzipping operation, don't trace this activity because
      // this is handled by the zip activity
      if (context != null && context.get("FileDocument.Unzipping") != null) {
        return;
      }
      // Check for auto unzip action
      HttpServletRequest request = channel.getCurrentServletRequest();
      if (request != null) {
        if ("application/zip".equals(doc.getContentType())) {
          if (HttpUtil.getBooleanParameter(request, "unzipUploadedFiles", false)) {
            this.saveActivity(PROP_UNZIP, operator, doc, null);
            return;
          }
        }
      }
      this.saveActivity(PROP_CREATE_FILEDOCUMENT, operator, doc, null);
      return;
    }
    trackActivity((Publication) doc, operation, operator, context);
  }

  /**
   * Only creation is tracked, with merging off; other operations record nothing.
   */
  private void trackActivity(AbstractMicroBlogging microBlogging, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation == 0) {
      this.saveActivity(PROP_CREATE_MICROBLOGGING, operator, microBlogging, null, false);
      return;
    }
    return;
  }

  /**
   * Message is the localized PROP_CREATE_WEBPAGE text built from the operator's full name and an
   * opening anchor to the page's display URL; saveActivity still truncates it.
   */
  private void trackActivity(WebPage wp, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (operation == 0) {
      String msg = JcmsUtil.glp(operator.getLanguage(), PROP_CREATE_WEBPAGE, new Object[] { operator.getFullName(),
              "<a href=\"" + wp.getDisplayUrl(operator.getLocale()) + "\">" });
      this.saveActivity(PROP_CREATE_WEBPAGE, operator, wp, msg, false);
      return;
    }
    trackActivity((Publication) wp, operation, operator, context);
  }

  /**
   * Operation 0 records a creation. Operation 1 records a creation by the author when the previous
   * version was invisible and this one is visible; otherwise PROP_UPDATE_PSTATUS if pstatus
   * changed, else PROP_UPDATE. Operations 2 and 3 record PROP_DELETE with "title (type label)" as
   * message, e.g. "Report (Article)". Any other value records nothing.
   */
  private void trackActivity(Publication publication, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    String property, message = null;
    switch (operation) {
      case 0:
        property = PROP_CREATE_PUBLICATION;
        break;
      case 1:
        property = PROP_UPDATE;
        // Context may be null here, unlike in trackMemberActivity, so the previous version is read
        // defensively.
        Publication jcmsContextPrevious = context == null ? null : (Publication) context.get("Data.previous");
        boolean publicationWFValidation = jcmsContextPrevious != null && !jcmsContextPrevious.isInVisibleState() && publication.isInVisibleState();
        if (publicationWFValidation) {
          // Publication has become visible: track it as a creation by its author
          this.saveActivity(PROP_CREATE_PUBLICATION, publication.getAuthor(), publication, null);
          return;
        }
        if (jcmsContextPrevious != null && jcmsContextPrevious.getPstatus() != publication.getPstatus()) {
          this.saveActivity(PROP_UPDATE_PSTATUS, operator, publication, publication.getWFStateLabel(operator.getLanguage()));
          return;
        }
        break;
      case 2:
      case 3:
        property = PROP_DELETE;
        message = HttpUtil.encodeForHTML(publication.getTitle()) + " (" + publication.getTypeLabel(null) + ")";
        break;
      default:
        return;
    }
    this.saveActivity(property, operator, publication, message);
  }

  /**
   * Tracks workspace joins for members that have groups, only when the operator is an account. On
   * creation, records one PROP_WS per distinct collaborative workspace among the member's groups,
   * with the member as author and the workspace as both data and workspace. On update, only groups
   * added since the previous version count, and workspaces already reached through old groups are
   * skipped. E.g. old {G1 in W1}, new {G1, G2 in W1, G3 in W2} records W2 only, and only if W2 is
   * collaborative.
   */
  @SuppressWarnings("unchecked")
  private void trackActivity(Member data, int operation, Member operator, @SuppressWarnings("rawtypes") Map context) {
    if (Util.isEmpty(data.getGroups())) {
      return;
    }

    if (!operator.isAccount()) {
      return;
    }

    if (operation != 1 && operation != 0) {
      return;
    }

    // on user creation: check if associated workspaces are collaboratives
    if (operation == 0) {
      // get unique workspace linked to the new member and add a "[PROP_WS] join workspace" activity
      Set<Group> groups = Util.getHashSet(data.getGroups());
      // check each group to get linked workspaces
      Set<Workspace> alreadySeenWs = new HashSet<Workspace>();
      for (Group group : groups) {
        Workspace ws = group.getWorkspace();
        if (ws == null) {
          continue;
        }
        // each workspace is tracked only once
        if (alreadySeenWs.contains(ws)) {
          continue;
        }
        // Marked seen before the collaborative test, so a non-collaborative workspace is not
        // tested again for other groups.
        alreadySeenWs.add(ws);

        if (!ws.isCollaborativeSpace()) {
          continue;
        }
        this.saveActivity(PROP_WS, data, ws, ws, null, true);
      }
    }

    if (operation == 1) {
      Member previous = (Member) context.get("Data.previous");
      if (previous == null) {
        return;
      }

      HashSet<Group> newGroups = Util.getHashSet(data.getGroups());
      Set<Group> oldGroups = Util.getHashSet(previous.getGroups());

      // get group differences between new and old member version
      Set<Group> diffGroups = Util.subSet(newGroups, oldGroups);
      if (Util.isEmpty(diffGroups)) {
        return;
      }

      // get all previous workspaces
      Set<Workspace> previousWS = new HashSet<Workspace>();
      if (Util.notEmpty(oldGroups)) {
        for (Group group : oldGroups) {
          if (group.getWorkspace() != null) {
            previousWS.add(group.getWorkspace());
          }
        }
      }

      // a new workspace has been associated to the user: add a "[PROP_WS] join workspace" member activity
      Set<Workspace> alreadySeenWs = new HashSet<Workspace>();
      // avoid adding duplicate activity when member is already in the workspace
      alreadySeenWs.addAll(previousWS);

      for (Group group : diffGroups) {
        Workspace ws = group.getWorkspace();
        if (ws == null) {
          continue;
        }
        // each workspace is tracked only once
        if (alreadySeenWs.contains(ws)) {
          continue;
        }
        alreadySeenWs.add(ws);

        // only track collaborative workspaces
        if (!ws.isCollaborativeSpace()) {
          continue;
        }
        this.saveActivity(PROP_WS, data, ws, ws, null, true);
      }
    }
  }

  // ------------------------------------------------
  // Save a MemberActivity (creates or updates it)
  // ------------------------------------------------
  /**
   * Save a MemberActivity. <br>
   * If the new MemberActivity is similar to the last activity of the same
   * author/data/property. <br>
   * <b>It will update the last instead of creating a new MemberActivity.</b>
   *
   * @param property
   *          The property of the activity (ie: the property 'jcmsplugin.esn.activity.create.IntranetMedia')
   * @param author
   *          The author of the activity
   * @param data
   *          The data linked to the activity
   * @param message
   *          The message associated to the activity, can be null. In such case, the dataName is used
   */
  public MemberActivity saveActivity(String property, Member author, Data data, String message) {
    // Merging with the author's last activity on the same data is on by default.
    return this.saveActivity(property, author, data, message, true);
  }
  /**
   * @param checkSameMemberActivity Boolean indicating whether or not activity comparison that may update existing activity instead of creating a new one should be applied
   * @see MemberActivityManager#saveActivity(String, Member, Data, String) Same as this method with an additional parameter checkSameMemberActivity
   */
  public MemberActivity saveActivity(String property, Member author, Data data, String message, boolean checkSameMemberActivity) {

    // Skip non tracked memberActivity
    if (this.nonTrackedMemberActivityPropertySet.contains(property)) {
      return null;
    }

    // Only publications get a workspace; other or null data is saved with a null workspace.
    Workspace sourceWorkspace = null;
    if (data != null && data instanceof Publication) {
      sourceWorkspace = getCurrentTargetWorkspace((Publication) data);
    }
    return saveActivity(property, author, data, sourceWorkspace, message, checkSameMemberActivity);
  }

  /**
   * Starts from the publication's own workspace; for a TreeNode whose parent is a Publication, the
   * parent becomes the target and its workspace the result. That result is returned when there is
   * no current JCMS context or request, or when the target has no attached workspaces. If the flag
   * is off, the publication's own workspace is returned even for a child. Otherwise the current
   * context or request workspace wins when it is the publication's own workspace or one of the
   * target's attached ones. E.g. a publication in W1 attached to W2 and created while viewing W2
   * goes to W2; viewed from W3 it stays in W1.
   */
  private static Workspace getCurrentTargetWorkspace(Publication data) {
    if (data == null) {
      return null;
    }
    Workspace defaultTargetWorkspace = data.getWorkspace();
    Workspace result = defaultTargetWorkspace;
    // if the data is a child TreeNode, then the target workspace depends on the parent data
    Publication target = data;
    Publication parentData = null;

    if (data instanceof TreeNode) {
      TreeNode child = (TreeNode) data;
      TreeNode pn = child.getTreeParent();
      if (pn instanceof Publication) {
        Publication parent = (Publication) pn;
        target = parent;
        parentData = parent;
        result = target.getWorkspace();
      }
    }

    Channel chan = Channel.getChannel();
    if (chan == null) {
      return result;
    }

    JcmsContext localJCMSContext = chan.getCurrentJcmsContext();
    
    HttpServletRequest request = chan.getCurrentServletRequest();

    // no context to resolve the workspace from
    if (localJCMSContext == null && request == null) {
      return result;
    }

    Workspace attachedWS = null;

    if (!target.getHasAttachWS()) {
      return result;
    }

    if (!chan.getBooleanProperty(TARGET_WORKSPACE_ATTTACHED_WS_RESOLUTION_FLAG_PROP, true)) {
      return defaultTargetWorkspace;
    }

    // get the workspace used to display the current page
    Workspace ctxWorkspace = null;

    // A JCMS context takes precedence over the request when both exist.
    if (localJCMSContext != null) {
      ctxWorkspace = localJCMSContext.getWorkspace();
    } else if (request != null) {
      ctxWorkspace = Workspace.getRequestWorkspace(request);
    }

    // accept the context workspace if it is the root workspace or one of the attached workspaces
    if (ctxWorkspace != null) {
      // Compared with the publication's own workspace, not the parent's, while the attached set
      // comes from the target.
      if (JcmsUtil.isSameId(ctxWorkspace, defaultTargetWorkspace)) {
        attachedWS = ctxWorkspace;
      } else {

        Set<Workspace> attachedSet = target.getAttachWorkspaceSet();

        if (attachedSet != null && attachedSet.contains(ctxWorkspace)) {
          attachedWS = ctxWorkspace;
        }
      }
    }

    if (attachedWS != null) {
      result = attachedWS;
    }

    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format("getCurrentTargetWorkspace: resolved to: {0} for publication {1}, with parent publication: {2} and publication''s workspace: {3}",
          JcmsUtil.dataToString(result),
          JcmsUtil.dataToString(target),
          JcmsUtil.dataToString(parentData),
          JcmsUtil.dataToString(defaultTargetWorkspace)));
    }
    return result;
  }

  /**
   * <b>Complete Alternative</b> <br>
   *
   * @param property
   *          The property of the activity (ie: the property 'jcmsplugin.esn.activity.create.IntranetMedia')
   * @param author
   *          The author of the activity
   * @param data
   *          The data linked to the activity
   * @param ws
   *          The workspace related to the activity
   * @param message
   *          The message associated to the activity, can be null. In such case, the dataName is used
   * @param checkSameMemberActivity Boolean indicating whether or not activity comparison that may update existing activity instead of creating a new one should be applied
   * @see MemberActivityManager#saveActivity(String, Member, Data, String, boolean)
   */
  public MemberActivity saveActivity(String property, Member author, Data data, Workspace ws, String message, boolean checkSameMemberActivity) {

    // Skip non tracked memberActivity
    if (this.nonTrackedMemberActivityPropertySet.contains(property)) {
      return null;
    }

    try {
      // A null message falls back to the data name in the default language, then goes through
      // Util.truncate with a limit of 249 and "(...)" as marker.
      String msg = message;
      if (data != null && msg == null) {
        msg = data.getDataName(null); // default language
      }
      msg = Util.truncate(msg, 249, "(...)");

      // Built before the merge check because isSameActivity reads the candidate's property, data
      // and message; it is only persisted if no merge happens.
      MemberActivity activity = new MemberActivity();
      activity.setProperty(property);
      activity.setAuthor(author);
      activity.setData(data);
      activity.setMessage(msg);
      activity.setWorkspace(ws);
      activity.setAuthor(author);

      // Besides the fields, the trace shows the call stack with JDK, test runner, javax,
      // IncludeTag and native frames dropped. org.apache frames are dropped except generated JSP
      // classes under org.apache.jsp, so mostly application frames remain.
      if (logger.isTraceEnabled()) {
        String logPrefix = getLoggerPrefix();
        logger.trace(MessageFormat.format("{0}saveActivity: save a new activity with:", logPrefix));
        logger.trace(MessageFormat.format("{0}\tprop: {1}", logPrefix, property));
        logger.trace(MessageFormat.format("{0}\tmbr: {1}", logPrefix, JcmsUtil.dataToString(author)));
        logger.trace(MessageFormat.format("{0}\tdata: {1}", logPrefix, JcmsUtil.dataToString(data)));
        logger.trace(MessageFormat.format("{0}\tws: {1}", logPrefix, JcmsUtil.dataToString(ws)));
        logger.trace(MessageFormat.format("{0}\tmessage: {1}", logPrefix, message));
        logger.trace(MessageFormat.format("{0}\tcheckSameActivity: {1}", logPrefix, checkSameMemberActivity));
        logger.trace(MessageFormat.format("{0}\t->activity: {1}", logPrefix, activity));
        Thread thread = Thread.currentThread();
        StackTraceElement[] stack = thread != null ? thread.getStackTrace() : null;
        if (stack != null) {
          logger.trace(MessageFormat.format("{0}saveActivity: called with stacktrace:", logPrefix));
          Util.getArrayList(stack).stream()
          .filter(st -> {
            String idx = st.toString();
            if (idx.startsWith("java.base/")) { return false; }
            if (idx.startsWith("org.junit.")) { return false; }
            if (idx.startsWith("org.eclipse.jdt.")) { return false; }
            if (idx.startsWith("junit.framework.")) { return false; }
            if (idx.startsWith("org.apache.")) { // but for tomcat
              if (idx.startsWith("org.apache.jsp.")) { // but still for jsp
                return true;
              } else {
                return false;
              }
            }
            if (idx.startsWith("javax.")) { return false; }
            if (idx.startsWith("com.daldator.jcms.taglib.IncludeTag")) { return false; }
            if (st.isNativeMethod()) { return false; }
            return true;
          })
          .forEach(st -> logger.trace(MessageFormat.format("{0}saveActivity: {1}", logPrefix, st)));
        }
      }

      // Check if the activity is identical to the last of the same data/author
      if (checkSameMemberActivity) {
        // For null author or data the list lookup returns null instead of querying.
        MemberActivity last = (MemberActivity) Util.getFirst(getAuthorDataActivityList(author, data));
        boolean sameActivity = isSameActivity(last, activity);
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format("{0}saveActivity: are new and last activities the same? {1} (last: {2}, new: {3})", getLoggerPrefix(), sameActivity, JcmsUtil.dataToString(last), JcmsUtil.dataToString(activity)));
        }
        // On a merge only performUpdate runs on the last activity; the candidate's message and
        // workspace are not copied onto it, and the candidate is never persisted.
        if (sameActivity) {
          last.performUpdate(author);
          if (logger.isTraceEnabled()) {
            logger.trace(MessageFormat.format("{0}saveActivity: return the last (and updated) activity ({1}) (it is the same than the new to save)", getLoggerPrefix(), JcmsUtil.dataToString(last)));
          }
          return last;
        }
      }

      // No merge or merging disabled: the candidate is persisted as a new activity.
      activity.performCreate(author);
      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format("{0}saveActivity: return a freshly created activity: {1}", getLoggerPrefix(), JcmsUtil.dataToString(activity)));
      }

      return activity;
    } catch (Exception e) {
      // Failures are logged and the method returns null, the same result a non-tracked property
      // gives.
      logger.warn("An exception occured while saving MemberActivity", e);
    }

    return null;
  }

  /**
   * Request attribute caching the log prefix, so every trace line of one request shares the same
   * id.
   */
  private static final String LOG_PREFIX_REQUEST_ATTR = MemberActivityManager.class.getSimpleName() + ".request.log-prefix";

  /**
   * Log prefix identifying the request, computed once and stored as a request attribute.
   */
  private static String getLoggerPrefix(HttpServletRequest request) {
    if (request == null) {
      // Outside a request, for example during the scheduled purge, trace lines have no prefix.
      return "";
    }
    String pf = Util.getString(request.getAttribute(LOG_PREFIX_REQUEST_ATTR), null);
    if (Util.notEmpty(pf)) {
      return pf;
    }
    // Prefix format is "[id] [request class simple name@hashCode] ", e.g. "[id]
    // [HttpRequest@12345] ".
    String id = ServletUtil.generateUniqueDOMId(request, MemberActivityManager.class.getSimpleName());
    String result = MessageFormat.format("[{0}] [{1}@{2}] ", id, request.getClass().getSimpleName(), String.valueOf(request.hashCode()));
    request.setAttribute(LOG_PREFIX_REQUEST_ATTR, result);
    return result;
  }

  private static String getLoggerPrefix() {
    return getLoggerPrefix(Channel.getChannel().getCurrentServletRequest());
  }

  /**
   * False when the wiki plugin is not registered or its class cannot be loaded; otherwise true for
   * WikiPage and its subclasses.
   */
  public boolean isWikiPage(Publication pub) {
    boolean wikiPluginActive = PluginManager.getPluginManager().getPlugin("WikiPlugin") != null;
    if (!wikiPluginActive) return false;
    try {
      Class<?> wikiClass = Channel.getChannel().getClass("generated.WikiPage"); // looked up by name since the wiki plugin may not be present
      return wikiClass.isAssignableFrom(pub.getClass());
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Check if the candidate activity is similar to the last activity on a data, for an author
   *
   * @param lastActivity
   * @param candidate
   * @return true if the candidate is considered the same as the last activity
   */
  private boolean isSameActivity(MemberActivity lastActivity, MemberActivity candidate) {
    // Rules in order: no last activity or one older than minTime gives a new activity. With data,
    // the data ids must match; equal properties merge, and so do two cross-property cases. Without
    // data, both property and message must match.
    if (lastActivity == null) {
      return false;
    }
    // E.g. with minTime at 43,200,000 ms, a last activity created 13 hours ago (46,800,000 ms) is
    // too old and a new activity is made.
    if ((System.currentTimeMillis() - lastActivity.getCdate().getTime()) > minTime) {
      return false;
    }
    String lastActivityProperty = lastActivity.getProperty();
    String newActivityProperty = candidate.getProperty();

    Data newData = candidate.getData();

    // if new is data activity:
    if (newData != null) {
      Data lastData = lastActivity.getData();
      if (lastData == null) {
        return false;
      }
      if (!Util.isSameContent(newData.getId(), lastData.getId())) {
        return false;
      }
      if (!Util.isSameContent(newActivityProperty, lastActivityProperty)) {
        // Exception for publication: just compare if the lastProperty is update and the new property is create
        if (PROP_UPDATE.equals(newActivityProperty) && org.apache.commons.lang.StringUtils.startsWith(lastActivityProperty, PROP_CREATE)) {
          return true;
        }
        // Exception for contact profile
        if ((PROP_CONTACT_PROFILE.equals(newActivityProperty) || PROP_PROFILE.equals(newActivityProperty)) && PROP_CONNECT.equals(lastActivityProperty)) {
          return true;
        }
        return false;
      }

      return true;
    }

    // Activity without data: compare property and message
    if (!Util.isSameContent(newActivityProperty, lastActivityProperty)) {
      return false;
    }
    if (!Util.isSameContent(candidate.getMessage(), lastActivity.getMessage())) {
      return false;
    }

    return true;
  }

  public MemberActivity getFirstMemberActivity(String dataId) {
    if (Util.isEmpty(dataId)) {
      return null;
    }
    // Only publication ids resolve; any other id returns null.
    Data data = channel.getPublication(dataId);
    if (data == null) {
      return null;
    }
    // Ordered by cdate ascending, so the first element is the oldest activity on that publication.
    List<MemberActivity> memberActivityList = HibernateUtil.query(MemberActivity.class, HIBERNATE_MAPPING_MEMBER_ACTIVITY_DBDATAID, data.getId(), "cdate" + " asc");
    return (MemberActivity) Util.getFirst(memberActivityList);
  }

  /**
   * Delete an activity for the given member.
   *
   * @param activityId
   * @param author
   */
  public void deleteActivity(String activityId, Member author) {
    // Unknown ids are ignored without error.
    MemberActivity activity = (MemberActivity) channel.getData(MemberActivity.class, activityId);
    if (activity == null) {
      return;
    }
    deleteActivity(activity, author);
  }

  public void deleteActivity(MemberActivity activity, Member author) {
    if (activity == null || author == null) {
      return;
    }
    // Microblogging activities are never deleted through this method; a refusal by
    // canDeleteActivity is also silent.
    if (activity.isMicroBloggingActivity() || !canDeleteActivity(author, activity)) {
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format("{0}deleteActivity: delete {1} by {2}",
          getLoggerPrefix(), JcmsUtil.dataToString(activity), JcmsUtil.dataToString(author)));
    }

    activity.performDelete(author);
  }

  /**
   * Space-separated tokens: "exclude-ws" sets the exclusion flag, "ws_<id>" adds that workspace
   * when it exists, and anything else is tried as a MemberActivityFilter name. Unrecognized tokens
   * and unknown workspace ids are dropped. A null or empty filter returns the default config.
   * Items are added to the sets returned by the config getters, so those must be the config's own
   * sets.
   */
  public MemberActivityFilterConfig parseActivityFilter(String activityFilter) {
    MemberActivityFilterConfig conf = new MemberActivityFilterConfig();

    String[] split = Util.split(activityFilter, " ");

    if (split == null) {
      return conf;
    }

    Set<Workspace> filterWSSet = conf.getFilterWSSet();
    Set<MemberActivityFilter> filterActivitySet = conf.getFilterActivitySet();
    for (String currentFilter : split) {
      if (currentFilter.equals(EXCLUDE_WS)) {
        conf.setExcludeWS(true);
      } else if (currentFilter.startsWith(WS_PARAM_PREFIX)) { // Look for a workspace filter
        String wsId = currentFilter.substring(WS_PARAM_PREFIX.length());
        Workspace ws = channel.getWorkspace(wsId);
        if (ws != null) {
          filterWSSet.add(ws);
        }
      } else {
        MemberActivityFilter activityProperty = MemberActivityFilter.getFromString(currentFilter);
        if (activityProperty != null) {
          filterActivitySet.add(activityProperty);
        }
      }
    }
    return conf;
  }

  /**
   * Grants in order: none when data writes are disabled, even for admins; the author of a
   * DBComment activity; a global admin; an admin of the activity's workspace; the activity's
   * author.
   */
  public boolean canDeleteActivity(Member member, MemberActivity activity) {
    if (member == null || activity == null) {
      return false;
    }
    if (!this.channel.isDataWriteEnabled()) {
      return false;
    }
    if (activity.isDBCommentActivity() && JcmsUtil.isSameId(member, activity.getAuthor())) {
      return true;
    }
    if (member.isAdmin()) {
      return true;
    }
    if (activity.getWorkspace() != null && member.isAdmin(activity.getWorkspace())) {
      return true;
    }

    // The author can delete his own activity
    if (JcmsUtil.isSameId(member, activity.getAuthor())) {
      return true;
    }
    return false;
  }

  /**
   * Only runs on the node the channel reports as main leader and when purge is enabled; global
   * retention first, then per-property retentions.
   */
  public void purgeActivities() {
    if (!this.channel.isMainLeader()) {
      return;
    }
    if (!this.isPurgeEnabled()) {
      return;
    }
    purgeGlobalActivities();
    purgeOtherActivities();
  }

  /**
   * Deletes activities created up to now minus the global retention, e.g. now minus 7,776,000,000
   * ms for 90 days. Properties with their own retention are excluded from this delete, so only
   * purgeOtherActivities removes them. The count only decides whether to run the delete and is
   * logged.
   */
  private void purgeGlobalActivities() {
    Date limitDate = new Date(System.currentTimeMillis() - activityRetentionDuration);
    Criterion crit1 = Restrictions.lt("cdate", limitDate);
    int activitiesCount = HibernateUtil.queryCount(MemberActivity.class, crit1);
    if (activitiesCount < 1) {
      return;
    }
    logger.info("Purging " + activitiesCount + " activity(ies) after " + limitDate);
    StringBuilder hql = new StringBuilder();
    hql.append("delete from ").append(MemberActivity.class.getName()).append(" where ");
    hql.append("(");
    hql.append("cdate").append(" <= :activityDateLimit)");
    if (Util.notEmpty(this.otherActivityRetentionDuration)) {
      hql.append(" AND ").append(HIBERNATE_MAPPING_MEMBER_ACTIVITY_PROPERTY).append(" not in (:operators)");
    }
    Query query = HibernateUtil.getSession().createQuery(hql.toString());
    if (Util.notEmpty(this.otherActivityRetentionDuration)) {
      query.setParameterList("operators", otherActivityRetentionDuration.keySet());
    }
    query.setParameter("activityDateLimit", limitDate);
    HibernateUtil.execUpdate(query);
  }

  /**
   * For each property with its own retention, deletes that property's activities older than its
   * limit, e.g. 30 days gives now minus 2,592,000,000 ms.
   */
  private void purgeOtherActivities() {
    if (Util.isEmpty(this.otherActivityRetentionDuration)) {
      return;
    }
    for (String operator : this.otherActivityRetentionDuration.keySet()) {
      Date limitDate = new Date(System.currentTimeMillis() - otherActivityRetentionDuration.get(operator));
      Criterion crit1 = Restrictions.lt("cdate", limitDate);
      int activitiesCount = HibernateUtil.queryCount(MemberActivity.class, crit1);
      if (activitiesCount < 1) {
        continue;
      }
      logger.info("Purging " + activitiesCount + " activity(ies) after " + limitDate + " for property " + operator);
      StringBuilder hql = new StringBuilder();
      hql.append("delete from ").append(MemberActivity.class.getName()).append(" where ");
      hql.append("(");
      hql.append("cdate").append(" <= :activityDateLimit)");
      hql.append(" AND ").append(HIBERNATE_MAPPING_MEMBER_ACTIVITY_PROPERTY).append(" = :property");
      Query query = HibernateUtil.getSession().createQuery(hql.toString());
      query.setParameter("activityDateLimit", limitDate);
      query.setParameter("property", operator);
      HibernateUtil.execUpdate(query);
    }
  }

  /**
   * Wraps the data in a new ActivityEntry; no activities are loaded.
   */
  public ActivityEntry getDataActivityEntry(Data data, Member member) {
    if (data == null) {
      return null;
    }
    ActivityEntry activityEntry = new ActivityEntry();
    activityEntry.setActivityData(data);
    return activityEntry;
  }
  
  /**
   * Returns null only for null data; no activity gives an immutable empty list.
   */
  public List<MemberActivity> getDataActivityList(Data data, Member member, String resPrefix) {
    if (data == null) {
      return null;
    }
    List<MemberActivity> activityList = this.getDataActivityList(data);
    if (Util.isEmpty(activityList)) {
      return Collections.emptyList();
    }

    return activityList;
  }
  
  /**
   * All activities whose dataId matches, whatever their author.
   */
  private List<MemberActivity> getDataActivityList(Data data) {
    if (data == null) {
      return null;
    }
    List<MemberActivity> activityList = HibernateUtil.query(MemberActivity.class, HIBERNATE_MAPPING_MEMBER_ACTIVITY_DBDATAID, data.getId());
    if (Util.isEmpty(activityList)) {
      return Collections.emptyList();
    }

    return activityList;
  }

  /**
   * Returns null for a null author or data, which saveActivity hands to Util.getFirst; otherwise
   * it matches dataId and authorId together.
   */
  private List<MemberActivity> getAuthorDataActivityList(Member author, Data data) {

    if (data == null) {
      return null;
    }
    if (author == null) {
      return null;
    }

    List<MemberActivity> activityList = HibernateUtil.query(MemberActivity.class, new String[] { HIBERNATE_MAPPING_MEMBER_ACTIVITY_DBDATAID, HIBERNATE_MAPPING_MEMBER_ACTIVITY_AUTHORID }, new String[] { data.getId(), author.getId() });
    if (Util.isEmpty(activityList)) {
      return Collections.emptyList();
    }

    return activityList;
  }

  /**
   * Lookup order: the last activity's property, then the activity data's simple class name, e.g.
   * "FileDocument", then a default chosen by display mode. DEFAULT gets the row JSP and every
   * other mode the card JSP.
   */
  public String getActivityJspPath(ActivityEntry activityEntry, ActivityDisplayMode displayMode) {
    String jspPath = this.activityJspMapping.get(activityEntry.getLastActivity().getProperty());
    if (Util.notEmpty(jspPath)) {
      return jspPath;
    }

    // Check on class
    Data activityData = activityEntry.getActivityData();
    if (activityData != null) {
      jspPath = this.activityJspMapping.get(activityData.getClass().getSimpleName());
      if (Util.notEmpty(jspPath)) {
        return jspPath;
      }
    }

    // Default
    return displayMode == ActivityDisplayMode.DEFAULT ? "plugins/ESNPlugin/jsp/common/doActivityRow.jsp" : "plugins/ESNPlugin/jsp/common/activity/doActivityCardRow.jsp";
  }

  /**
   * @param activityEntry
   * @return The JSP to render the body of the activity, or null if no custom JSP is defined.
   */
  public String getActivityBodyJspPath(ActivityEntry activityEntry) {
    // Same lookup order as getActivityJspPath, but with no default: null means the standard body
    // rendering is used.
    String jspPath = this.activityBodyJspMapping.get(activityEntry.getLastActivity().getProperty());
    if (Util.notEmpty(jspPath)) {
      return jspPath;
    }

    // Check on class
    Data activityData = activityEntry.getActivityData();
    if (activityData != null) {

      jspPath = this.activityBodyJspMapping.get(activityData.getClass().getSimpleName());
      if (Util.notEmpty(jspPath)) {
        return jspPath;
      }

    }
    return null;

  }

}
