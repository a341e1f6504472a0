package com.daldator.jcmsplugin.esn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.activity.ActivityEntry;
import com.daldator.jcmsplugin.esn.activity.ActivityEntryPageResult;
import com.daldator.jcmsplugin.esn.activity.ActivityMicroBloggingHandler;
import com.daldator.jcmsplugin.esn.activity.EditMemberActivityFilterHandler;
import com.daldator.jcmsplugin.esn.activity.MemberActivityFilter;
import com.daldator.jcmsplugin.esn.activity.MemberActivityFilterConfig;
import com.daldator.jcmsplugin.esn.activity.MemberActivityHandler;
import com.daldator.jcmsplugin.esn.analytics.ESNAgent;
import com.daldator.jcmsplugin.esn.analytics.ESNReportMetric;
import com.daldator.util.Util;

import generated.CalendarEvent;
import generated.DBComment;
import generated.PortletMemberActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The rules and branches the activity wall, its forms and statistics rest on. */
public class ESNActivityRulesTest extends ESNActivityTestBase {

  /** A mode without its member or workspace gives an empty page; so does a member of no workspace. */
  @Test
  public void invalidWallIsEmpty() throws Exception {
    content(alice, ws, "One");
    PageMock.open(alice, "portletMemberActivityId", box("currentWS").getId());
    MemberActivityHandler handler = new MemberActivityHandler();
    PageMock.submit(handler);
    ActivityEntryPageResult page = handler.getActivityEntryPageResult();
    assertTrue(page.getActivityEntryList().isEmpty());
    assertFalse(page.hasNext());
    assertNull(page.getStartActivityDate());

    assertTrue(wall(alice, null, "activityMode", "MEMBER_ACTIVITIES").getActivityEntryList().isEmpty());
    Member loner = new Member();
    channel.load(loner);
    assertTrue(wall(loner, box("memberWS")).getActivityEntryList().isEmpty());
  }

  /** Followed members: the member's own and the followed members' activities; a member's: that member's; a workspace's: that workspace's. */
  @Test
  public void wallModes() throws Exception {
    Workspace other = workspace("Other");
    Content a = content(alice, ws, "A");
    Content b = content(bob, ws, "B");
    Content c = content(carol, other, "C");
    esn.followMember(bob, alice);
    assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(data(wall(alice, box("members")))));
    assertEquals(Arrays.asList(c), data(wall(alice, null, "activityMode", "MEMBER_ACTIVITIES", "activityMember", carol.getId())));
    assertEquals(Arrays.asList(c), data(wall(alice, null, "activityMode", "WORKSPACE_ACTIVITIES", "activityWorkspace", other.getId())));
  }

  /** The next page goes on from the last entry's creation: an entry touched since is not shown again. */
  @Test
  public void cursorIsCreationDate() throws Exception {
    MemberActivityManager manager = MemberActivityManager.getInstance();
    Content old = content(alice, ws, "Old");
    Thread.sleep(3);
    manager.saveActivity(MemberActivityManager.PROP_CONNECT_ACCOUNT, alice, bob, null);
    Content recent = content(alice, ws, "Recent");
    Thread.sleep(3);
    manager.saveActivity(MemberActivityManager.PROP_CONNECT_ACCOUNT, alice, bob, null);
    PortletMemberActivity box = box("members");
    ActivityEntryPageResult page = wall(alice, box, "pageSize", "2");
    assertEquals(Arrays.asList(recent, bob), data(page));
    page = wall(alice, box, "pageSize", "2", "startActivityDate", String.valueOf(page.getStartActivityDate().getTime()),
        "displayedActivityListContent", String.join(",", page.getDisplayedActivityDataIdSet()));
    assertEquals(Arrays.asList(old), data(page));
  }

  /** A data refused to the member stays hidden on its later activities too. */
  @Test
  public void refusedDataStaysHidden() throws Exception {
    Category secret = category("Secret", null);
    secret.setAuthorizedMemberSet(Collections.singleton(carol));
    MemberActivityManager manager = MemberActivityManager.getInstance();
    manager.saveActivity(MemberActivityManager.PROP_UPDATE, bob, secret, null, "one", false);
    Thread.sleep(3);
    manager.saveActivity(MemberActivityManager.PROP_UPDATE, bob, secret, null, "two", false);
    esn.followMember(bob, alice);
    assertTrue(wall(alice, box("members")).getActivityEntryList().isEmpty());
    esn.followMember(bob, carol);
    assertEquals(Arrays.asList(secret, secret), data(wall(carol, box("members"))));
  }

  /** Entries merge: a connection told by both sides is one entry; comments go under their publication, flagged as today's. */
  @Test
  public void entriesMerge() throws Exception {
    props("jcmsplugin.esn.activity.min-time", "0");
    esn.connectMember(alice, bob);
    MemberActivityManager.getInstance().saveActivity(MemberActivityManager.PROP_CONNECT_ACCOUNT, bob, alice, null);
    Content report = content(bob, ws, "Report");
    DBComment comment = new DBComment();
    comment.setTargetContent(report);
    comment.setAuthor(alice);
    comment.setDescription("Nice");
    comment.setWorkspace(ws);
    assertTrue(comment.checkAndPerformCreate(alice).isOK());

    List<ActivityEntry> entries = wall(alice, box("members")).getActivityEntryList();
    assertEquals(2, entries.size());
    assertEquals(report, entries.get(0).getActivityData());
    assertTrue(entries.get(0).hasTodayComments());
    assertEquals(MemberActivityManager.PROP_CONNECT_ACCOUNT, entries.get(1).getLastActivity().getProperty());
  }

  /** An event shows to its attendees, or when sign-up is free, or on a portlet showing all events. */
  @Test
  public void calendarEvents() throws Exception {
    CalendarEvent event = new CalendarEvent();
    event.setTitle("Party");
    event.setWorkspace(ws);
    event.setAuthor(bob);
    event.performCreate(bob);
    PortletMemberActivity box = box("currentWS");
    assertTrue(wall(alice, box).getActivityEntryList().isEmpty());
    event.addAttendee(alice);
    assertEquals(Arrays.asList(event), data(wall(alice, box)));
    assertTrue(wall(carol, box).getActivityEntryList().isEmpty());
    box.setDisplayAllEvent(true);
    assertEquals(Arrays.asList(event), data(wall(carol, box)));
  }

  /** The filters string: names, ws_<id>, exclude-ws, unknown parts left out; kept workspaces replace the mode's. */
  @Test
  public void filterString() throws Exception {
    MemberActivityFilterConfig conf = MemberActivityManager.getInstance().parseActivityFilter("create bogus ws_" + ws.getId() + " ws_none exclude-ws");
    assertEquals(EnumSet.of(MemberActivityFilter.CREATE), conf.getFilterActivitySet());
    assertEquals(Collections.singleton(ws), conf.getFilterWSSet());
    assertTrue(conf.isExcludeWS());
    assertTrue(MemberActivityHandler.isMicroBloggingOnly("create update upload"));
    assertFalse(MemberActivityHandler.isMicroBloggingOnly("create update upload microBlogging"));
    assertFalse(MemberActivityHandler.isMicroBloggingOnly(null));

    Workspace other = workspace("Other");
    Content here = content(alice, ws, "Here");
    Content there = content(alice, other, "There");
    assertEquals(Arrays.asList(there), data(wall(alice, box("members"), "filters", "ws_" + other.getId())));
    // several workspaces left out: none of them shows
    Workspace third = workspace("Third");
    content(alice, third, "Elsewhere");
    assertEquals(Arrays.asList(here), data(wall(alice, box("members"), "filters",
        "ws_" + other.getId() + " ws_" + third.getId() + " exclude-ws")));
  }

  /** Who deletes an activity: its author, admins, the workspace's admins; nobody while writes are off; a status's only with the status. */
  @Test
  public void deleteRights() throws Exception {
    MemberActivityManager manager = MemberActivityManager.getInstance();
    Content report = content(bob, ws, "Report");
    MemberActivity activity = activities(bob, MemberActivityManager.PROP_CREATE_PUBLICATION, report).get(0);
    assertFalse(manager.canDeleteActivity(alice, activity));
    assertTrue(manager.canDeleteActivity(channel.getDefaultAdmin(), activity));
    ws.addAdmin(carol);
    assertTrue(manager.canDeleteActivity(carol, activity));
    props("channel.data-write-enabled", "false");
    assertFalse(manager.canDeleteActivity(bob, activity));
    post(bob, MemberActivityHandler.class, "opDeleteActivity", "true", "activityId", activity.getId());
    assertNotNull(channel.getData(activity.getId()));
    props("channel.data-write-enabled", "true");

    // a comment's activity: its author, not another member
    DBComment comment = new DBComment();
    comment.setTargetContent(report);
    comment.setAuthor(bob);
    comment.setDescription("Nice");
    comment.setWorkspace(ws);
    assertTrue(comment.checkAndPerformCreate(bob).isOK());
    MemberActivity commentActivity = activities(bob, MemberActivityManager.PROP_CREATE_DBCOMMENT, comment).get(0);
    assertFalse(manager.canDeleteActivity(alice, commentActivity));
    assertTrue(manager.canDeleteActivity(bob, commentActivity));

    esn.updateMemberStatus(alice, "Hello", ws);
    AbstractMicroBlogging status = esn.getMemberStatus(alice, alice);
    MemberActivity statusActivity = activities(alice, MemberActivityManager.PROP_CREATE_MICROBLOGGING).get(0);
    manager.deleteActivity(statusActivity, alice);
    assertNotNull(channel.getData(statusActivity.getId()));
    // nobody logged: the status stays
    PageMock.open(null, "opDeleteMicroBlogging", "true", "microBloggingId", status.getId());
    assertFalse(PageMock.submit(new MemberActivityHandler()));
    assertNotNull(channel.getData(status.getId()));
  }

  /** The post form: without an op it is the upload form's own action; links must be http(s). */
  @Test
  public void postFormRules() throws Exception {
    PageMock.open(alice, "microbloggingText", "Hi");
    assertFalse(PageMock.submit(new ActivityMicroBloggingHandler()));
    assertNull(esn.getMemberStatus(alice, alice));
    assertTrue(ActivityMicroBloggingHandler.isValidHttpUrl("https://example.org/a"));
    assertFalse(ActivityMicroBloggingHandler.isValidHttpUrl("ftp://example.org/a"));
  }

  /** The wizard: a filters string wins over the form's choices; no step without a logged member; exclude-ws only with workspaces. */
  @Test
  public void filterWizardRules() throws Exception {
    EditMemberActivityFilterHandler wizard = post(alice, EditMemberActivityFilterHandler.class, "opFinish", "true", "formStep", "1",
        "filters", "lock ws_" + ws.getId(), "activity_create", "false");
    assertEquals("lock ws_" + ws.getId() + " ", wizard.getAvailableFilters());
    wizard = post(alice, EditMemberActivityFilterHandler.class, "opFinish", "true", "formStep", "1", "excludeWS", "true");
    assertEquals("", wizard.getAvailableFilters());
    wizard = post(null, EditMemberActivityFilterHandler.class, "opNext", "true", "formStep", "0");
    assertEquals(0, wizard.getFormStep());
  }

  /** An update leaving the workspace as it was moves nothing; the purge does nothing when disabled. */
  @Test
  public void moveAndPurgeRules() throws Exception {
    Content report = content(alice, ws, "Report");
    Content copy = (Content) report.getUpdateInstance();
    copy.setTitle("Report 2");
    copy.performUpdate(alice);
    for (MemberActivity activity : HibernateUtil.query(MemberActivity.class, "dataId", report.getId())) {
      assertEquals(ws, activity.getWorkspace());
    }

    props("jcmsplugin.esn.activity.purge.enabled", "false");
    MemberActivity old = aged(MemberActivityManager.PROP_UPDATE, 100);
    channel.getAlarmManager(MemberActivityManager.PURGE_ALARM).ringAll();
    assertNotNull(channel.getData(old.getId()));
  }

  /** Statistics: nothing kept for a workspace; a contact's profile counted apart, one without usage not at all; unscheduled runs leave the ratios. */
  @Test
  public void statisticsRules() throws Exception {
    ESNAgent agent = new ESNAgent();
    agent.setWorkspace(ws);
    assertNull(AnalyticsManager.run(agent, new StatisticContext(true), null));
    assertFalse(new ESNAgent().isReportDisplayed(ws, null, null));

    esn.connectMember(alice, bob);
    String profile = generated.MemberProfile.class.getName();
    List<EventData> events = Arrays.asList(new EventData("create", profile, "p1", true, Util.getHashMap(ESNAgent.ANALYTICS_PROFILE_COUNT_USAGE, "1")),
        new EventData("create", profile, "p2", true, null), new EventData("create", profile, "p3", false, Util.getHashMap(ESNAgent.ANALYTICS_PROFILE_COUNT_USAGE, "0")));
    ESNReportMetric metric = (ESNReportMetric) AnalyticsManager.run(new ESNAgent(), new StatisticContext(false), events);
    assertEquals(1, metric.getNewContactProfileCount());
    assertEquals(0, metric.getNewAccountProfileCount());
    assertEquals(0.0, metric.getConnectionRatio(), 0.0);

    // a day's metrics aggregated: counts summed, tops merged, ratios the last ones; a missing connection ratio backfilled
    ESNReportMetric day = new ESNReportMetric();
    day.setActivityCount(2);
    day.getActivityTop().put("create", 2);
    ESNReportMetric next = new ESNReportMetric();
    next.setActivityCount(3);
    next.getActivityTop().put("create", 1);
    next.setFollowerRatio(0.5);
    day.aggregateUridData(next);
    assertEquals(5, day.getActivityCount());
    assertEquals(Integer.valueOf(3), day.getActivityTop().get("create"));
    assertEquals(0.5, day.getFollowerRatio(), 0.0);
    next.setConnectionRatio(0.25);
    day.checkAbsoluteMetrics(Arrays.asList(metric, next));
    assertEquals(0.25, day.getConnectionRatio(), 0.0);
  }
}
