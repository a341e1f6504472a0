/*
 * Drives the activity wall, its delete and post forms, the filter wizard, workspace moves, the
 * purge alarm, listener registration and the analytics metric through the host's page and form
 * mocks, then checks what the store holds afterwards. Contents, workspaces, boxes and activities
 * come from helpers of the activity test base, on top of the fixture members alice, bob, carol and
 * the workspace ws. A wall is read by posting request parameters to a portlet box. A later page
 * reuses the cursor date and the displayed ids that the earlier page returned.
 */
package com.daldator.jcmsplugin.esn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.activity.ActivityEntry;
import com.daldator.jcmsplugin.esn.activity.ActivityEntryPageResult;
import com.daldator.jcmsplugin.esn.activity.ActivityMicroBloggingHandler;
import com.daldator.jcmsplugin.esn.activity.EditMemberActivityFilterHandler;
import com.daldator.jcmsplugin.esn.activity.MemberActivityDataListener;
import com.daldator.jcmsplugin.esn.activity.MemberActivityHandler;
import com.daldator.jcmsplugin.esn.activity.MemberActivityListener;
import com.daldator.jcmsplugin.esn.analytics.ESNReportMetric;
import com.daldator.util.Util;

import generated.PortletMemberActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** One test a job of the activity wall and statistics, played as the host plays it. */
public class ESNSubJobsATest extends ESNActivityTestBase {

  @Test
  public void activityWall() throws Exception {
    // Four contents are created in the order one, two, secret, three. Secret is then restricted to
    // bob, so alice's wall skips it even though it is newer than two.
    Content one = content(alice, ws, "One");
    Content two = content(bob, ws, "Two");
    Content secret = content(bob, ws, "Secret");
    secret.setAuthorizedMemberSet(new HashSet<>(Arrays.asList(bob)));
    Content three = content(alice, ws, "Three");
    PortletMemberActivity box = box("currentWS");

    // newest first, the unreadable one left out, one page of two
    ActivityEntryPageResult page = wall(alice, box, "pageSize", "2");
    // With a page size of 2, the newest readable entries, three and two, fill the page, and
    // hasNext reports that more remain.
    assertEquals(Arrays.asList(three, two), data(page));
    assertTrue(page.hasNext());

    // the next page goes on from the cursor, without the entries shown
    page = wall(alice, box, "pageSize", "2", "startActivityDate", String.valueOf(page.getStartActivityDate().getTime()),
        "displayedActivityListContent", String.join(",", page.getDisplayedActivityDataIdSet()));
    // Three and two are excluded by the cursor and the displayed ids, so one is the last entry and
    // no further page follows.
    assertEquals(Arrays.asList(one), data(page));
    assertFalse(page.hasNext());

    // the creations filtered out: nothing left
    assertTrue(wall(alice, box, "filters", "create").getActivityEntryList().isEmpty());
  }

  /**
   * Deletion is checked in the store: after alice's refused post the activity is still found by
   * id, and after bob's post it is gone and his wall is empty.
   */
  @Test
  public void deleteFromWall() throws Exception {
    PortletMemberActivity box = box("currentWS");
    Content report = content(bob, ws, "Report");
    MemberActivity activity = activities(bob, MemberActivityManager.PROP_CREATE_PUBLICATION, report).get(0);
    assertEquals(Arrays.asList(report), data(wall(bob, box)));
    // alice has no right on bob's activity
    post(alice, MemberActivityHandler.class, "opDeleteActivity", "true", "activityId", activity.getId());
    assertNotNull(channel.getData(activity.getId()));
    post(bob, MemberActivityHandler.class, "opDeleteActivity", "true", "activityId", activity.getId());
    assertNull(channel.getData(activity.getId()));
    assertTrue(wall(bob, box).getActivityEntryList().isEmpty());

    // a status: refused to another member, deleted by its author with its activity
    esn.updateMemberStatus(alice, "Hello", ws);
    AbstractMicroBlogging status = esn.getMemberStatus(alice, alice);
    // The status is deleted through request parameters submitted by hand, so the submit result can
    // be checked; bob's attempt leaves the status stored.
    PageMock.open(bob, "opDeleteMicroBlogging", "true", "microBloggingId", status.getId());
    PageMock.submit(new MemberActivityHandler());
    assertNotNull(channel.getData(status.getId()));
    PageMock.open(alice, "opDeleteMicroBlogging", "true", "microBloggingId", status.getId());
    assertTrue(PageMock.submit(new MemberActivityHandler()));
    assertNull(channel.getData(status.getId()));
    // Deleting the status also removes its create-microblogging activity, so the lookup by that
    // property comes back empty.
    assertTrue(activities(alice, MemberActivityManager.PROP_CREATE_MICROBLOGGING).isEmpty());
  }

  @Test
  public void postOnWall() throws Exception {
    // The text is stored sanitized, so it is compared with what the form handler's sanitize
    // returns for the same input, not with a fixed string. The title starts with the author's
    // friendly name and a dash.
    post(alice, ActivityMicroBloggingHandler.class, "opCreateMicroBlogging", "true", "microbloggingText", "Hi <b>all</b>",
        "microBloggingWorkspace", ws.getId());
    AbstractMicroBlogging status = esn.getMemberStatus(alice, alice);
    assertEquals(ws, status.getWorkspace());
    assertEquals(alice, status.getAuthor());
    assertTrue(status.getTitle().startsWith(alice.getFriendlyName() + " - "));
    assertEquals(JcmsFormHandler.sanitize(null, "Hi <b>all</b>"), status.getText());
    // no workspace chosen: the statuses' workspace
    post(bob, ActivityMicroBloggingHandler.class, "opCreateMicroBlogging", "true", "microbloggingText", "Yo");
    assertEquals(channel.getDefaultWorkspace(), esn.getMemberStatus(bob, bob).getWorkspace());

    // a file uploaded: a document of alice in the page's workspace
    File file = File.createTempFile("notes", ".txt");
    // The upload info is stored under the request attribute prefix plus the form field name, which
    // ties it to the microBloggingFiles parameter of the page.
    DocUploadInfo upload = new DocUploadInfo();
    upload.doUpload(file, "text/plain", true, true);
    PageMock.open(alice, "opUpload", "true", "microBloggingFiles", file.getName()).setWorkspace(ws);
    channel.getCurrentServletRequest().setAttribute(DocUploadInfo.ATTRIBUTE_PREFIX + "microBloggingFiles", upload);
    assertTrue(PageMock.submit(new ActivityMicroBloggingHandler()));
    // The created document is reached through alice's file-document activity, and its file must
    // exist on disk under the channel's real path.
    FileDocument doc = (FileDocument) Util.getFirst(activities(alice, MemberActivityManager.PROP_CREATE_FILEDOCUMENT)).getData();
    assertEquals(ws, doc.getWorkspace());
    assertEquals(alice, doc.getAuthor());
    assertTrue(new File(channel.getRealPath(doc.getFilename())).exists());

    // the form tabs, in index order, the one the page may not publish left out
    PortletMemberActivity box = box("currentWS");
    // Only the box id is posted, so the tabs come from that portlet's configuration.
    ActivityMicroBloggingHandler form = post(alice, ActivityMicroBloggingHandler.class, "box", box.getId());
    String tabs = form.getIncludedTabsHtml("en");
    // Index order shows up as Message appearing before Files in the HTML, and exactly one tab is
    // rendered with the active class.
    assertTrue(tabs.contains(">Message<") && tabs.indexOf(">Message<") < tabs.indexOf(">Files<"));
    assertTrue(tabs.contains("<li class=\"active\" ><a"));
    assertEquals("plugins/ESNPlugin/jsp/activity/doMessage.jsp", form.getFormItemHandlerJspPath());
    // Setting the file can-publish request attribute to false drops the Files tab from the next
    // rendering of the same form.
    channel.getCurrentServletRequest().setAttribute("jcmsplugin.esn.activity.can-publish.file", Boolean.FALSE);
    assertFalse(form.getIncludedTabsHtml("en").contains(">Files<"));
  }

  @Test
  public void filterWizard() throws Exception {
    // opNext at step 0 moves to step 1 and carries the chosen value forward as a hidden field;
    // opFinish at step 1 adds the workspace and the exclusion.
    EditMemberActivityFilterHandler wizard = post(alice, EditMemberActivityFilterHandler.class, "opNext", "true", "formStep", "0",
        "activity_create", "false");
    assertEquals(1, wizard.getFormStep());
    assertTrue(wizard.getFormStepHiddenFields().contains("name=\"activity_create\" value=\"false\""));
    wizard = post(alice, EditMemberActivityFilterHandler.class, "opFinish", "true", "formStep", "1", "activity_create", "false",
        "filterWS", ws.getId(), "excludeWS", "true");
    String filters = wizard.getAvailableFilters();
    // The filter string is space-separated tokens, each followed by a space: create, ws_ plus the
    // workspace id, and exclude-ws.
    assertEquals("create ws_" + ws.getId() + " exclude-ws ", filters);

    // the wall reads it back: no creation, nothing of the excluded workspace
    Workspace other = workspace("Other");
    content(alice, ws, "Here");
    Content there = content(alice, other, "There");
    Content copy = (Content) there.getUpdateInstance();
    copy.setTitle("There 2");
    // Min-time is set to 0 just before the update, so an update made right after the creation is
    // expected to be recorded as its own activity.
    props("jcmsplugin.esn.activity.min-time", "0");
    copy.performUpdate(alice);
    // Creations are filtered out and ws is excluded. That removes the Here creation and the There
    // creation, and leaves only the update of There in Other.
    List<ActivityEntry> entries = wall(alice, box("members"), "filters", filters).getActivityEntryList();
    assertEquals(1, entries.size());
    assertEquals(MemberActivityManager.PROP_UPDATE, entries.get(0).getLastActivity().getProperty());
  }

  @Test
  public void trackAndMove() throws Exception {
    // The activity first records ws. After a copy moved to Other is saved, every activity with the
    // content's data id must report Other.
    Content report = content(alice, ws, "Report");
    assertEquals(ws, activities(alice, MemberActivityManager.PROP_CREATE_PUBLICATION, report).get(0).getWorkspace());
    Workspace other = workspace("Other");
    Content copy = (Content) report.getUpdateInstance();
    copy.setWorkspace(other);
    copy.performUpdate(alice);
    List<MemberActivity> moved = HibernateUtil.query(MemberActivity.class, "dataId", report.getId());
    // The non-empty check keeps the loop below from passing with nothing to check.
    assertFalse(moved.isEmpty());
    for (MemberActivity activity : moved) {
      assertEquals(other, activity.getWorkspace());
    }
  }

  @Test
  public void purgeAlarm() throws Exception {
    // Only update activities get a retention of 10 here, while connect activities keep their
    // default. An update aged 20 is past its retention and is purged; of the connects, the one
    // aged 20 stays and the one aged 100 goes.
    props("jcmsplugin.esn.activity.other-purge-retention." + MemberActivityManager.PROP_UPDATE, "10");
    MemberActivity update = aged(MemberActivityManager.PROP_UPDATE, 20);
    MemberActivity connect = aged(MemberActivityManager.PROP_CONNECT, 20);
    MemberActivity old = aged(MemberActivityManager.PROP_CONNECT, 100);
    channel.getAlarmManager(MemberActivityManager.PURGE_ALARM).ringAll();
    assertNull(channel.getData(update.getId()));
    assertNotNull(channel.getData(connect.getId()));
    assertNull(channel.getData(old.getId()));
  }

  /** The activity listeners add nothing to their bases: the host calls them on every activity written. */
  @Test
  public void activityListeners() throws Exception {
    // Registration is checked in two places: the database listener map pairs a
    // MemberActivityListener with MemberActivity, and the store's class listeners for
    // MemberActivity include a MemberActivityDataListener.
    assertTrue(HibernateUtil.getDBListeners().entrySet().stream().anyMatch(
        e -> e.getKey() instanceof MemberActivityListener && Arrays.asList(e.getValue()).contains(MemberActivity.class)));
    assertTrue(channel.getStore().getStoreClassListeners(false).get(MemberActivity.class).stream()
        .anyMatch(l -> l instanceof MemberActivityDataListener));
  }

  @Test
  public void statistics() throws Exception {
    // Carol's profile is fetched with true, and the analytics thread-local context is copied right
    // away, so the profile event carries that context as it stood then.
    esn.getMemberProfile(carol, true);
    Map<String, Object> profileContext = new HashMap<>(AnalyticsManager.getInstance().getThreadLocalCustomContextMap());
    esn.updateMemberStatus(alice, "Hello", ws);
    AbstractMicroBlogging status = esn.getMemberStatus(alice, alice);
    MemberActivity activity = activities(alice, MemberActivityManager.PROP_CREATE_MICROBLOGGING).get(0);
    esn.connectMember(alice, bob);
    // There are four events: the creations of the activity, the status and carol's profile, plus
    // an update of the activity. Only one activity and one microblogging are counted from them.
    List<EventData> events = Arrays.asList(event(activity, null), event(status, null), event(esn.getMemberProfile(carol), profileContext),
        new EventData("update", MemberActivity.class.getName(), activity.getId(), true, null));

    ESNReportMetric metric = null;
    for (AbstractReportMetric m : AnalyticsManager.analyze(true, events)) {
      // The last ESNReportMetric among the analyzed metrics is kept, and the others are ignored.
      metric = m instanceof ESNReportMetric ? (ESNReportMetric) m : metric;
    }
    assertEquals(1, metric.getActivityCount());
    // the activity's property is looked up by the event's object id among the activities' data ids: none here
    assertEquals(Collections.emptyMap(), metric.getActivityTop());
    assertEquals(1, metric.getMicrobloggingCount());
    // Carol is an account member, so her profile counts as a new account profile and no contact
    // profile is counted.
    assertEquals(1, metric.getNewAccountProfileCount());
    assertEquals(0, metric.getNewContactProfileCount());
    // The ratios must equal the ESN service's current values exactly; the connection of alice and
    // bob keeps the connection ratio above zero.
    assertEquals(esn.getConnectionRatio(), metric.getConnectionRatio(), 0.0);
    assertTrue(metric.getConnectionRatio() > 0);
    assertEquals(esn.getFollowingRatio(), metric.getFollowingRatio(), 0.0);
  }

  /**
   * Builds a create event for any data, keyed by its runtime class name and id, with an optional
   * custom context.
   */
  private static EventData event(Data data, Map<String, Object> context) {
    return new EventData("create", data.getClass().getName(), data.getId(), true, context);
  }
}
