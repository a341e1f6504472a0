/*
 * Tests of the space's admin, settings and mobile dashboard forms, the hook run after the
 * workspace wizard, the header action menu, portlet actions in a space JPortal, the analytics
 * metric and agent, and CSBuilder. Many form tests expect the write to fail with the licence
 * message, so they check both the false submit result and that the stored data stayed as it was.
 * Menu and portlet-action tests ask PolicyManager for the link items of a UILinkItemsContext after
 * page and any request attributes are set, so the items see that request state. Small helpers
 * build portlets, analytics events and mock requests, and dashboardSynced puts cs in dashboard
 * sync with the model workspace named by the properties.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Content;
import com.daldator.jcms.Member;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.policy.BasicWizardPolicyFilter;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.uicomponent.linkitems.AbstractUILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceWizardContext;
import com.daldator.jcms.test.MockHttpServletRequest;
import com.daldator.jcms.test.MockHttpServletResponse;
import com.daldator.jcmsplugin.collaborativespace.actionsmenu.AbstractCSMenuHomeFilter;
import com.daldator.jcmsplugin.collaborativespace.analytics.CSReportMetric;
import com.daldator.jcmsplugin.collaborativespace.builder.CSBuilder;
import com.daldator.jcmsplugin.collaborativespace.portal.PortalElementEdit;

import generated.CSRequest;
import generated.CollaborativeSpace;
import generated.JPortal;
import generated.PortletMyCollaborativeSpaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Removing an admin, settings, mobile dashboard, after the wizard, and the subpackage jobs
 * (action menu, portlet actions, analytics, CSBuilder).
 */
public class CSSubJobsATest extends CSTestBase {

  /**
   * Property key of the licence refusal message, resolved in English with glp wherever a test
   * compares it.
   */
  private static final String LICENCE = "jcmsplugin.collaborativespace.msg.edit.cslicense";

  private PortletMyCollaborativeSpaces portlet(Workspace workspace, Member author) {
    // Loads a portlet of the given workspace and author into the channel, so that handlers and
    // filters can find it.
    PortletMyCollaborativeSpaces p = new PortletMyCollaborativeSpaces();
    p.setWorkspace(workspace);
    p.setAuthor(author);
    channel.load(p);
    return p;
  }

  /** The space follows its model's dashboard. */
  private void dashboardSynced() {
    cs.setModel(channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws"));
    // Dashboard is the only sync mode set. The portlet-action tests switch it on after their first
    // checks to compare both states.
    cs.setSyncMode(new String[] { "dashboard" });
  }

  // ---- the admin, settings and mobile dashboard forms write the workspace or the space

  @Test
  public void removingASpaceAdminIsAWorkspaceWriteTheLicenceRefuses() throws Exception {
    // A second admin is added directly on ws. Removing that account through the handler is refused
    // by the licence, so it stays an admin.
    Member second = member("second", null);
    ws.addAdmin(second);
    page(admin, ws, "opRemoveAdmin", "true", "memberId", second.getId());
    assertFalse(submit(new CSEditAdministratorsHandler()));
    assertEquals(channel.glp("en", LICENCE), warning());
    assertTrue(ws.isAdmin(second));

    // A plain member trying to remove the admin is forbidden, which isForbidden reports apart from
    // the false submit result.
    page(member, ws, "opRemoveAdmin", "true", "memberId", admin.getId());
    CSEditAdministratorsHandler handler = new CSEditAdministratorsHandler();
    assertFalse(submit(handler));
    assertTrue(handler.isForbidden());
  }

  @Test
  public void savingTheSettingsIsAWriteOfTheSpaceTheLicenceRefuses() throws Exception {
    page(admin, ws, "id", cs.getId(), "opUpdate", "true", "headerBgColor", "#654321");
    // The edit-settings request flag is set as an attribute before submit. The write then fails
    // with the licence message and the header settings stay null.
    channel.getCurrentServletRequest().setAttribute(CSManager.EDIT_SETTINGS_REQUEST_FLAG, true);
    assertFalse(submit(new EditSettingsHandler()));
    assertEquals(channel.glp("en", LICENCE), warning());
    assertNull(cs.getHeaderSettings());
  }

  @Test
  public void aHeaderSettingNotPostedKeepsTheStoredOneAndAPostedEmptyOneClearsIt() throws Exception {
    cs.setHeaderSettings("{\"bgColor\":\"#123456\",\"tabsColor\":\"#111111\"}");
    // Only headerBgColor is posted, and it is empty: it clears that value. The unposted tabs color
    // keeps the stored #111111, and the repeat getter gives repeat though the stored JSON has
    // none.
    page(admin, ws, "id", cs.getId(), "headerBgColor", "");
    EditSettingsHandler handler = new EditSettingsHandler();
    submit(handler);
    assertEquals("", handler.getAvailableHeaderBgColor());
    assertEquals("#111111", handler.getAvailableHeaderTabsColor());
    assertEquals("repeat", handler.getAvailableHeaderRepeat());
  }

  @Test
  public void aMobilePortletIsAddedOnceChosenAmongTheWorkablePortletsOfItsType() throws Exception {
    // Without selectedPortlet, adding fails with the missing-portlet warning.
    page(admin, ws, "id", cs.getId(), "opAddPortlet", "true");
    assertFalse(submit(new EditCSJMobileSettingsHandler()));
    assertEquals(channel.glp("en", "jcmsplugin.collaborativespace.settings.lbl.jmobile-missing-portlet"), warning());

    // Three candidates of the same type are built: one in ws, one in ws with pstatus set to -100,
    // and one in the default workspace. Only the first is offered.
    PortletMyCollaborativeSpaces mine = portlet(ws, admin);
    PortletMyCollaborativeSpaces hidden = portlet(ws, admin);
    hidden.setPstatus(-100);
    PortletMyCollaborativeSpaces foreign = portlet(channel.getDefaultWorkspace(), channel.getDefaultAdmin());
    page(admin, ws, "id", cs.getId(), "opAddPortlet", "true", "selectedPortlet", mine.getId(), "selectedPortletType",
        "PortletMyCollaborativeSpaces");
    EditCSJMobileSettingsHandler handler = new EditCSJMobileSettingsHandler();
    assertTrue(submit(handler));
    // The choices are filled during submit for the posted type and leave out the portlet with the
    // other status and the one from another workspace.
    Set<?> choices = handler.getMobilePortletsForType();
    assertTrue(choices.contains(mine));
    assertFalse(choices.contains(hidden));
    assertFalse(choices.contains(foreign));
  }

  @Test
  public void savingTheMobilePortletsIsAWriteOfTheSpaceTheLicenceRefuses() throws Exception {
    PortletMyCollaborativeSpaces mine = portlet(ws, admin);
    page(admin, ws, "id", cs.getId(), "opUpdate", "true", "mobilePortlets", mine.getId());
    assertFalse(submit(new EditCSJMobileSettingsHandler()));
    assertEquals(channel.glp("en", LICENCE), warning());
    // The posted mobilePortlets are not stored when the licence refuses, so the array is null or
    // empty.
    assertTrue(cs.getMobilePortlets() == null || cs.getMobilePortlets().length == 0);
  }

  // ---- after the workspace wizard

  @Test
  public void afterTheWizardTheSharedPortletsOfTheModelMissingInTheSpaceAreCopied() {
    // The model holds three portlets. shared has behaviorCopy true, plain has none, and copied has
    // behaviorCopy ws and is already mapped to earlierCopy in ws.
    Workspace model = new Workspace();
    model.setModel(true);
    channel.load(model);
    PortletMyCollaborativeSpaces shared = portlet(model, admin);
    shared.setBehaviorCopy("true");
    PortletMyCollaborativeSpaces plain = portlet(model, admin);
    PortletMyCollaborativeSpaces copied = portlet(model, admin);
    copied.setBehaviorCopy("ws");
    PortletMyCollaborativeSpaces earlierCopy = portlet(ws, admin);

    WorkspaceWizardContext ctx = new WorkspaceWizardContext();
    ctx.setWSModel(model);
    ctx.setWorkspace(ws);
    ctx.setAuthor(admin);
    // Pre-mapping copied to earlierCopy lets the test check that the filters keep an existing
    // entry as it is.
    ctx.getPublicationMap().put(copied, earlierCopy);
    // the host's last step of the wizard: every wizard policy filter the descriptors declare
    for (BasicWizardPolicyFilter f : PolicyManager.getInstance().getPolicyFilters(BasicWizardPolicyFilter.class)) {
      f.afterWizard(ctx);
    }
    // Only shared gains a new entry, and its copy is stored in ws. plain gets no entry, and copied
    // still maps to earlierCopy.
    Object copy = ctx.getPublicationMap().get(shared);
    assertNotNull(copy);
    assertSame(ws, ((PortletMyCollaborativeSpaces) channel.getData(((PortletMyCollaborativeSpaces) copy).getId())).getWorkspace());
    assertFalse(ctx.getPublicationMap().containsKey(plain));
    assertSame(earlierCopy, ctx.getPublicationMap().get(copied));
  }

  // ---- the header action menu of a space

  private List<String> menu(Member logged, boolean home) {
    page(logged, ws);
    if (home) {
      // CSP_IS_HOME marks the request as the space home, which is what lets the home-only items
      // into the menu.
      channel.getCurrentServletRequest().setAttribute(AbstractCSMenuHomeFilter.CSP_IS_HOME, Boolean.TRUE);
    }
    channel.getCurrentServletRequest().setAttribute("currentCategory", rootCat);
    UILinkItemsContext ctx = new UILinkItemsContext("collaborative-space-actions", channel.getCurrentJcmsContext(), ws, cs, cs);
    List<String> names = new ArrayList<String>();
    for (UILinkItem item : PolicyManager.getInstance().getLinkItems("collaborative-space-actions", ctx)) {
      // Each name drops the CSActionMenuItem part of the class name, so Follow stands for
      // CSActionMenuItemFollow.
      names.add(item.getClass().getSimpleName().replace("CSActionMenuItem", ""));
    }
    return names;
  }

  private UILinkItem item(String name) {
    // item uses the current request left by the last page or menu call, with its member and
    // attributes. It returns null when no item of that name is offered.
    UILinkItemsContext ctx = new UILinkItemsContext("collaborative-space-actions", channel.getCurrentJcmsContext(), ws, cs, cs);
    for (UILinkItem item : PolicyManager.getInstance().getLinkItems("collaborative-space-actions", ctx)) {
      if (item.getClass().getSimpleName().equals("CSActionMenuItem" + name)) {
        return item;
      }
    }
    return null;
  }

  @Test
  public void theActionMenuOfTheSpaceHomeShowsItsAdminsEveryItemAndItsMembersTheirOwn() {
    // With the admin-ws/ ACL added, the admin on the home page gets all eleven items, listed in
    // alphabetical order, while the member gets only Favorite, Follow and Recommend.
    admin.getAclSet().add("admin-ws/");
    assertEquals(Arrays.asList("Administration", "Applications", "EditJPortal", "EditJPortalSimple", "Favorite", "Follow", "Help",
        "Members", "Params", "Recommend", "Usages"), menu(admin, true));
    assertEquals("work/workspace/adminWorkspace.jsp?ws=" + ws.getId(), item("Administration").getUrl());
    assertTrue(item("Members").getUrl().endsWith("jsp=plugins%2FCollaborativeSpacePlugin%2Fjsp%2Fmembers.jsp"));
    assertEquals(channel.glp("en", "jcmsplugin.collaborativespace.lbl.follow.action"), item("Follow").getLabel());
    assertEquals("plugins/CollaborativeSpacePlugin/jsp/follow.jsp", item("Follow").getUrl());

    assertEquals(Arrays.asList("Favorite", "Follow", "Recommend"), menu(member, true));
  }

  @Test
  public void homeOnlyItemsLeaveOtherPagesAndFollowAndFavoriteTurnIntoTheirUndo() {
    // Off the home page, the admin keeps five items and the member gets none.
    assertEquals(Arrays.asList("Applications", "Help", "Members", "Params", "Usages"), menu(admin, false));
    assertEquals(Collections.emptyList(), menu(member, false));

    // Once the member follows and has ws as a favourite, Follow turns into unfollow in a confirm
    // modal and Favorite offers removal.
    member.addGroup(followers);
    FavoriteWorkspaceManager.getInstance().add(member, ws);
    menu(member, true);
    UILinkItem follow = item("Follow");
    assertEquals(channel.glp("en", "jcmsplugin.collaborativespace.lbl.unfollow.action"), follow.getLabel());
    assertEquals("plugins/CollaborativeSpacePlugin/jsp/unfollow.jsp?ws=" + ws.getId(), follow.getUrl());
    assertEquals("modal confirm", follow.getLinkCss());
    assertEquals(channel.glp("en", "ui.com.btn.remove-favorite-ws"), item("Favorite").getLabel());

    // Setting the show-follow attribute to false hides Follow, and an admin signup policy hides
    // Recommend.
    channel.getCurrentServletRequest().setAttribute("collaborative-space-metas-show-follow", Boolean.FALSE);
    assertNull(item("Follow"));
    cs.setSignupPolicy("admin");
    assertNull(item("Recommend"));
  }

  @Test
  public void applicationsAndSimpleJPortalEditionLeaveASyncedSpace() {
    // Syncing tabs and dashboard with the model drops Applications and EditJPortalSimple and makes
    // EditJPortal a modal link.
    cs.setModel(channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws"));
    cs.setSyncMode(new String[] { "tabs", "dashboard" });
    List<String> names = menu(admin, true);
    assertFalse(names.contains("Applications"));
    assertFalse(names.contains("EditJPortalSimple"));
    assertEquals("modal", item("EditJPortal").getLinkCss());
  }

  // ---- portlet actions in a space's JPortal

  /** An item of the host's own portlet actions menu. */
  private static class HostItem extends AbstractUILinkItem {
    HostItem(UILinkItemsContext ctx) {
      super(ctx);
    }
  }

  @Test
  public void theSkinOfAPortletCannotBeEditedInASpaceFollowingItsModelsDashboard() {
    page(admin, ws);
    UILinkItemsContext editSkin = new UILinkItemsContext("edit-skin", channel.getCurrentJcmsContext(), ws, cs, null);
    UILinkItemsContext editPortlet = new UILinkItemsContext("edit", channel.getCurrentJcmsContext(), ws, cs, null);
    // A generic host item is accepted in the edit-skin context until the space follows its model's
    // dashboard. The edit context stays accepted either way.
    assertTrue(PolicyManager.getInstance().accept(editSkin, new HostItem(editSkin)));
    dashboardSynced();
    assertFalse(PolicyManager.getInstance().accept(editSkin, new HostItem(editSkin)));
    assertTrue(PolicyManager.getInstance().accept(editPortlet, new HostItem(editPortlet)));
  }

  @Test
  public void aPortletOfAnotherWorkspaceInTheSpaceJPortalIsEditedInAModal() {
    page(admin, ws);
    JPortal jportal = new JPortal();
    jportal.setWorkspace(ws);
    channel.load(jportal);
    PortletMyCollaborativeSpaces foreign = portlet(channel.getDefaultWorkspace(), channel.getDefaultAdmin());
    // The context's data is a default-workspace portlet inside a JPortal of ws. Exactly one
    // action, PortalElementEdit, is offered, and it points to the modal edit page with the jportal
    // id.
    UILinkItemsContext ctx = new UILinkItemsContext("portlet-actions", channel.getCurrentJcmsContext(), ws, jportal, foreign);
    List<UILinkItem> items = PolicyManager.getInstance().getLinkItems("portlet-actions", ctx);
    assertEquals(1, items.size());
    assertTrue(items.get(0) instanceof PortalElementEdit);
    assertTrue(items.get(0).getUrl().startsWith("plugins/CollaborativeSpacePlugin/jsp/portal/editPortletModal.jsp?"));
    assertTrue(items.get(0).getUrl().contains("jportal=" + jportal.getId()));

    // A portlet of ws itself gets no action in this context, and the foreign one gets none once
    // dashboard sync is on.
    PortletMyCollaborativeSpaces own = portlet(ws, admin);
    assertTrue(PolicyManager.getInstance().getLinkItems("portlet-actions",
        new UILinkItemsContext("portlet-actions", channel.getCurrentJcmsContext(), ws, jportal, own)).isEmpty());
    dashboardSynced();
    assertTrue(PolicyManager.getInstance().getLinkItems("portlet-actions", ctx).isEmpty());
  }

  // ---- analytics

  private static EventData event(Workspace workspace, boolean core) {
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("workspace", workspace.getId());
    // Each event gets a unique id from System.nanoTime. As the test below shows, its core flag and
    // the workspace id in its context decide whether it counts.
    return new EventData("create", Content.class.getName(), "c" + System.nanoTime(), core, context);
  }

  private static CSReportMetric csMetric(List<AbstractReportMetric> metrics) {
    // Returns the first CSReportMetric among the analysis results, or null if there is none.
    for (AbstractReportMetric m : metrics) {
      if (m instanceof CSReportMetric) {
        return (CSReportMetric) m;
      }
    }
    return null;
  }

  @Test
  public void theAgentCountsTheEventsOfEachSpaceAndAScheduledRunTheSpacesTops() throws Exception {
    // Of the four events, two are core events of ws, one is a non-core event of ws and one is a
    // core event of the default workspace. Only the two core events of ws count, giving 2 for cs
    // and a single activity entry.
    List<EventData> events = Arrays.asList(event(ws, true), event(ws, true), event(ws, false), event(channel.getDefaultWorkspace(), true));
    CSReportMetric metric = csMetric(AnalyticsManager.analyze(true, events));
    assertEquals(Integer.valueOf(2), metric.getActivityTop().get(cs.getId()));
    assertEquals(1, metric.getActivityTop().size());
    // The member top holds ws's member count under ws's id, and the access policy top counts at
    // least one public space.
    assertEquals(Integer.valueOf(ws.getMemberCount(true)), metric.getMemberTop().get(ws.getId()));
    assertTrue(metric.getAccessPolicyTop().get("public") >= 1);

    // With false as the first argument, the activity count is still 2, but the member top stays
    // empty.
    metric = csMetric(AnalyticsManager.analyze(false, events));
    assertEquals(Integer.valueOf(2), metric.getActivityTop().get(cs.getId()));
    assertTrue(metric.getMemberTop().isEmpty());
  }

  @Test
  public void theSpacesReportIsSiteWideAndAggregatesActivityWhileKeepingTheLatestTops() {
    CSReportMetric older = new CSReportMetric();
    older.getActivityTop().put("a", 2);
    older.getMemberTop().put("w", 3);
    CSReportMetric newer = new CSReportMetric();
    newer.getActivityTop().put("a", 5);
    newer.getMemberTop().put("w", 4);
    // Aggregating adds the activity counts, 2 + 5 = 7 for a. The member top instead takes the
    // newer value, so w becomes 4, not 3 or 7.
    older.aggregateUridData(newer);
    assertEquals(Integer.valueOf(7), older.getActivityTop().get("a"));
    assertEquals(Integer.valueOf(4), older.getMemberTop().get("w"));

    com.daldator.jcmsplugin.collaborativespace.analytics.CSAgent agent = new com.daldator.jcmsplugin.collaborativespace.analytics.CSAgent();
    // The report is displayed when no workspace is given and not when ws is, so it is site-wide
    // only.
    assertTrue(agent.isReportDisplayed(null, null, null));
    assertFalse(agent.isReportDisplayed(ws, null, null));
  }

  // ---- CSBuilder

  private static MockHttpServletRequest request() {
    // A mock request built from an empty parameter array. CSBuilder writes the create form's query
    // string into it.
    return new MockHttpServletRequest(PageMock.request(new String[0]));
  }

  @Test
  public void theBuilderDrivesTheCreateSpaceFormWithItsDefaultsWhichTheLicenceRefuses() {
    // The spaces are snapshotted before building so the last assert can show that the refused
    // build left no new space behind.
    Set<CollaborativeSpace> before = new TreeSet<CollaborativeSpace>(channel.getDataSet(CollaborativeSpace.class));
    MockHttpServletRequest request = request();
    try {
      new CSBuilder(request, new MockHttpServletResponse(PageMock.response())).build();
      fail("the licence refuses the space");
    } catch (IllegalArgumentException expected) {
      // The builder throws IllegalArgumentException naming the space. Before that, it has put the
      // default policies in the request and stored the licence warning in the session.
      assertTrue(expected.getMessage().startsWith("Cannot create space / request 'CS "));
    }
    assertEquals("accessPolicy=public&signupPolicy=free&notificationPolicy=no", request.getQueryString());
    assertTrue(((String) request.getSession().getAttribute("warningMsg")).contains(channel.glp("en", LICENCE)));
    assertEquals(before, new TreeSet<CollaborativeSpace>(channel.getDataSet(CollaborativeSpace.class)));
  }

  private void buildAsMember() {
    // The same build but authored by member, who may not create spaces, so the builder goes
    // through a CSRequest.
    new CSBuilder(request(), new MockHttpServletResponse(PageMock.response())).author(member).build();
  }

  @Test
  public void aMemberWhoMayNotCreateSpacesGetsARequestWhoseAcceptanceTheLicenceRefuses() {
    try {
      buildAsMember();
      fail("no workspace takes the request");
    } catch (IllegalStateException expected) {
      // With no workspace configured for CSRequest, the request cannot be retrieved.
      assertEquals("The CSRequest could not have been retrieved.", expected.getMessage());
    }
    // Giving ws the wfcsrequest workflow for CSRequest and naming ws in $id.CSRequest.workspace
    // lets the request be created. Its validation then fails on the licence, and the property is
    // cleared in finally.
    ws.setTypeWorkflow(CSRequest.class, WorkflowManager.getInstance().getWorkflow("wfcsrequest"));
    props("$id.CSRequest.workspace", ws.getId());
    try {
      buildAsMember();
      fail("the licence refuses the space");
    } catch (IllegalStateException expected) {
      assertEquals("Could not validate the CSRequest: " + channel.glp("en", LICENCE), expected.getMessage());
    } finally {
      props("$id.CSRequest.workspace", "");
    }
    // Exactly one CSRequest remains in ws: the one from the second build, since the first produced
    // none.
    assertEquals(1, ws.getPublicationSet(CSRequest.class).size());
  }
}
