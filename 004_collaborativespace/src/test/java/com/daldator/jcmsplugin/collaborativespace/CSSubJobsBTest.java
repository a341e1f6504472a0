/*
 * Exercises the collaborative space plug-in against the space each test gets from CSTestBase. It
 * covers per-space overrides of portlets shared from another workspace, and application lists,
 * sync modes and mobile portlets inherited from a model space. It also covers the wizard copy
 * remapping applications, model migration and the services title fallback. Most tests load
 * fixtures into the channel, open a mock page with page(), run a form handler through submit(),
 * then assert its boolean result and the stored state. Where an update of the space is refused,
 * tests expect the licence message and check that nothing was written.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.policy.BasicWizardPolicyFilter;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.EditPortletSkinableHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.WorkspaceWizardContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.jmobile.CSMobileDashboardUtils;
import com.daldator.jcmsplugin.collaborativespace.migration.CSMigrationChannelListener;
import com.daldator.jcmsplugin.collaborativespace.migration.CSMigrationHandler;
import com.daldator.jcmsplugin.collaborativespace.migration.CSMigrationManager;
import com.daldator.jcmsplugin.collaborativespace.portal.CSJPortalUtils;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceApplicationsResolver;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceMobileDashboardResolver;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceServicesHandler;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceSyncMode;
import com.daldator.jcmsplugin.collaborativespace.portal.EditCSApplicationHandler;
import com.daldator.jcmsplugin.collaborativespace.portal.EditCSPortletHandler;
import com.daldator.jcmsplugin.collaborativespace.portal.override.CSPortletOverrideUtils;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneService;

import generated.CollaborativeSpace;
import generated.JPortal;
import generated.PortletQueryForeach;
import generated.PortletSearch;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Portlet overrides, sync modes, applications, wizard copy, mobile dashboard, model migration, services title. */
public class CSSubJobsBTest extends CSTestBase {

  /**
   * Shared with CSDisplayJobsTest so both suites tag application portlets with the same ability;
   * MOBILE is the ability the add form gives when activateOnJMobile is set.
   */
  static final String APPLICATION = CSDisplayJobsTest.APPLICATION;
  static final String MOBILE = "portlet.ability.jcmsplugin-smartphone.application";
  /**
   * Property key of the refusal message; tests compare channel.glp("en", LICENCE) with the status
   * a refused update returns.
   */
  static final String LICENCE = "jcmsplugin.collaborativespace.msg.edit.cslicense";

  /** A portlet shared from another workspace. */
  PortletQueryForeach shared() {
    // The portlet belongs to a workspace other than ws, which is what makes it shared for cs; its
    // display title "Latest news" is the baseline later assertions check stays untouched.
    Workspace other = new Workspace();
    other.setTitle("Shared");
    channel.load(other);
    PortletQueryForeach portlet = new PortletQueryForeach();
    portlet.setTitle("News");
    portlet.setDisplayTitle("Latest news");
    portlet.setWorkspace(other);
    channel.load(portlet);
    return portlet;
  }

  @Test
  public void editingASharedPortletForTheSpaceIsACheckedUpdateTheLicenceRefuses() throws Exception {
    PortletQueryForeach news = shared();
    // The request names the portlet, the space's JPortal and opUpdateUI with new displayTitle and
    // skin values, so the handler saves them as an override for the space rather than on the
    // portlet.
    page(admin, ws, "editedPortlet", news.getId(), "jportal", CSJPortalUtils.getJPortal(cs).getId(), "opUpdateUI", "true",
        "displayTitle", "Team news", "skin", "collaborativeSpace.noskin");
    assertFalse(submit(new EditCSPortletHandler()));
    // Calling saveCSPortletOverride directly shows the failure is the licence refusal; afterwards
    // no override key exists and the portlet keeps its own title and null skin.
    assertEquals(channel.glp("en", LICENCE),
        CSPortletOverrideUtils.saveCSPortletOverride(cs, news, new HashMap<String, Object>(Collections.singletonMap("skin", "x")), admin).getMessage("en"));
    assertNull(cs.getExtraData("portletOverride_" + news.getId()));
    assertEquals("Latest news", news.getDisplayTitle());
    assertNull(news.getSkin());
  }

  @Test
  public void overridesOfASpaceAreReadBackAndTheirCacheClearedOnUpdate() throws Exception {
    PortletQueryForeach news = shared();
    // Overrides are JSON in the space's extra data under "portletOverride_" plus the portlet id:
    // displayTitle is a language map and skin a plain string.
    cs.setExtraData("portletOverride_" + news.getId(), "{\"displayTitle\":{\"en\":\"Team news\"},\"skin\":\"collaborativeSpace.noskin\"}");
    TypeFieldEntry displayTitle = channel.getTypeFieldEntry(PortletQueryForeach.class, "displayTitle");
    assertEquals(Collections.singletonMap("en", "Team news"), CSPortletOverrideUtils.getFieldValue(displayTitle, news, cs, member));
    page(admin, ws, "editedPortlet", news.getId());
    // The edit form of the shared portlet shows the override title, not the portlet's own "Latest
    // news".
    EditCSPortletHandler editor = new EditCSPortletHandler();
    submit(editor);
    assertEquals(Collections.singletonMap("en", "Team news"), editor.getDisplayTitleML());

    // Rewriting the extra data alone does not change the read value, which stays "Team news" until
    // performUpdate on the space clears the cached overrides; then "Other" is read. A portlet with
    // no stored key gives null.
    cs.setExtraData("portletOverride_" + news.getId(), "{\"displayTitle\":{\"en\":\"Other\"}}");
    assertEquals("Team news", ((Map<?, ?>) CSPortletOverrideUtils.getCSPortletOVerrideValues(cs, news).get("displayTitle")).get("en"));
    ((CollaborativeSpace) cs.getUpdateInstance()).performUpdate(channel.getDefaultAdmin());
    assertEquals("Other", ((Map<?, ?>) CSPortletOverrideUtils.getCSPortletOVerrideValues(cs, news).get("displayTitle")).get("en"));
    assertNull(CSPortletOverrideUtils.getCSPortletOVerrideValues(cs, shared()));
  }

  @Test
  public void anInlineEditOfASharedPortletIsNotStoredInThePortlet() {
    PortletQueryForeach news = shared();
    // The csOverride parameters mark this as an inline edit for the space: the portlet update
    // still reports OK, but its title is not changed and no override is stored.
    page(admin, ws, "csOverride", "true", "collaborativeSpace", cs.getId(), "field", "displayTitle", "displayTitle", "Inline news");
    PortletQueryForeach inline = (PortletQueryForeach) news.getUpdateInstance();
    inline.setDisplayTitle("Inline news");
    assertTrue(inline.checkAndPerformUpdate(channel.getDefaultAdmin()).isOK());
    assertEquals("Latest news", news.getDisplayTitle());
    assertNull(cs.getExtraData("portletOverride_" + news.getId()));

    // Contrast case: a portlet that belongs to ws itself is updated in place by the same inline
    // edit.
    PortletQueryForeach own = new PortletQueryForeach();
    own.setWorkspace(ws);
    channel.load(own);
    PortletQueryForeach ownInline = (PortletQueryForeach) own.getUpdateInstance();
    ownInline.setDisplayTitle("Inline own");
    assertTrue(ownInline.checkAndPerformUpdate(admin).isOK());
    assertEquals("Inline own", own.getDisplayTitle());
  }

  @Test
  public void anApplicationOfTheSpaceIsUpdatedThroughItsOwnFormByAWorkspaceAdmin() throws Exception {
    PortletSearch own = CSDisplayJobsTest.portlet("Agenda", ws, APPLICATION);
    // The same application edit is submitted first by the member, then by the workspace admin;
    // only the admin's succeeds, so the title ends as the admin's name.
    for (com.daldator.jcms.Member editor : new com.daldator.jcms.Member[] { member, admin }) {
      page(editor, ws, "editedPortlet", own.getId(), "opUpdateApplication", "true");
      EditCSApplicationHandler handler = new EditCSApplicationHandler();
      EditPortletSkinableHandler form = new EditPortletSkinableHandler();
      // The wrapped form's id selects the portlet to update, and its title becomes the portlet's
      // new title.
      form.setId(own.getId());
      form.setTitle(editor.getName());
      handler.setEditPortletHandler(form);
      assertEquals(editor == admin, submit(handler));
    }
    assertEquals(admin.getName(), own.getTitle());
  }

  @Test
  public void anApplicationAddedThroughTheFormIsTheNewPortletWithItsAbilities() throws Exception {
    // The first add names cs as parent, and the new portlet becomes applications[0]. The second
    // add sets activateOnJMobile, so it also gets the MOBILE ability. An unknown class name fails
    // without adding anything, which leaves exactly two applications.
    page(admin, ws, "portletClass", "generated.PortletWYSIWYG", "title", "Melt log", "parent", cs.getId());
    assertTrue(submit(new AddApplicationServiceHandler()));
    PortalElement meltLog = cs.getApplications()[0];
    page(admin, ws, "portletClass", "generated.PortletWYSIWYG", "title", "Ice cores", "activateOnJMobile", "true");
    assertTrue(submit(new AddApplicationServiceHandler()));
    page(admin, ws, "portletClass", "generated.NoSuchPortlet", "title", "Lost");
    assertFalse(submit(new AddApplicationServiceHandler()));

    PortalElement[] apps = cs.getApplications();
    assertEquals(2, apps.length);
    assertEquals(Arrays.asList("Melt log", "Ice cores"), Arrays.asList(meltLog.getTitle(), apps[1].getTitle()));
    // The first application is still the same instance after the second add, so adding appends
    // rather than rebuilding the array.
    assertSame(meltLog, apps[0]);
    assertTrue(meltLog instanceof generated.PortletWYSIWYG && meltLog.hasAbility(APPLICATION) && !meltLog.hasAbility(MOBILE));
    assertTrue(apps[1].hasAbility(APPLICATION) && apps[1].hasAbility(MOBILE));
  }

  @Test
  public void aSpaceSyncedOnTabsShowsTheModelApplications() {
    CollaborativeSpace model = modelSpace();
    PortletSearch modelApp = CSDisplayJobsTest.portlet("Model app", model.getWorkspace(), APPLICATION);
    model.setApplications(new PortalElement[] { modelApp });
    // Although the space's own applications are empty, a model plus the "tabs" sync mode make both
    // getChildren and the resolver return the model's application.
    cs.setApplications(new PortalElement[0]);
    cs.setModel(model.getWorkspace());
    cs.setSyncMode(new String[] { "tabs" });
    assertEquals(Arrays.asList(modelApp), Arrays.asList(cs.getChildren()));
    assertEquals(Arrays.asList(modelApp), Arrays.asList(new CollaborativeSpaceApplicationsResolver(cs).resolve()));
  }

  @Test
  public void aModelLockSetsTheSyncModesOfItsSpaces() {
    CollaborativeSpace model = modelSpace();
    // Sync modes take effect only once a model is set, and "tabs" counts as application sync. The
    // model's locked modes then replace the space's own: with "dashboard" locked, cs syncs only
    // the dashboard.
    cs.setSyncMode(new String[] { "tabs" });
    assertFalse(cs.isAppSynced());
    cs.setModel(model.getWorkspace());
    assertTrue(cs.isAppSynced() && !cs.isDashboardSynced());
    model.setModelSyncMode(new String[] { "dashboard" });
    assertTrue(cs.isDashboardSynced() && !cs.isAppSynced() && !cs.isDataSynced());
    assertFalse(model.isDashboardSynced());
    // valueOfSyncMode is case-sensitive: "categories" maps to CATEGORIES but "Tabs" gives null.
    assertSame(CollaborativeSpaceSyncMode.CATEGORIES, CollaborativeSpaceSyncMode.valueOfSyncMode("categories"));
    assertNull(CollaborativeSpaceSyncMode.valueOfSyncMode("Tabs"));
  }

  @Test
  public void applicationsAreBuiltOnceFromTheLegacyChildren() {
    PortletSearch zeta = CSDisplayJobsTest.portlet("Zeta", ws, APPLICATION);
    PortletSearch alpha = CSDisplayJobsTest.portlet("Alpha", ws, APPLICATION);
    PortletSearch dashboardOnly = CSDisplayJobsTest.portlet("Dashboard", ws);
    // With no applications stored, the resolver takes the children with the APPLICATION ability
    // and drops the dashboard-only one. It returns them as Alpha then Zeta, not in the children's
    // order, and getApplications then returns the same list.
    cs.setChildren(new PortalElement[] { zeta, dashboardOnly, alpha });
    assertEquals(Arrays.asList(alpha, zeta), Arrays.asList(new CollaborativeSpaceApplicationsResolver(cs).resolve()));
    assertEquals(Arrays.asList(alpha, zeta), Arrays.asList(cs.getApplications()));

    // Once applications are stored they win over children. With none stored and no application
    // child, the resolver returns null, not an empty array.
    cs.setApplications(new PortalElement[] { zeta });
    assertEquals(Arrays.asList(zeta), Arrays.asList(new CollaborativeSpaceApplicationsResolver(cs).resolve()));
    cs.setApplications(null);
    cs.setChildren(new PortalElement[] { dashboardOnly });
    assertNull(new CollaborativeSpaceApplicationsResolver(cs).resolve());
  }

  @Test
  public void theWizardCopyOfASpacePointsItsApplicationsToTheCopies() {
    PortletSearch kept = CSDisplayJobsTest.portlet("Kept", ws, APPLICATION);
    PortletSearch copied = CSDisplayJobsTest.portlet("Model", ws, APPLICATION);
    PortletSearch copy = CSDisplayJobsTest.portlet("Copy", ws, APPLICATION);
    cs.setApplications(new PortalElement[] { copied, kept });
    WorkspaceWizardContext wizard = new WorkspaceWizardContext();
    wizard.setWorkspace(ws);
    wizard.setWSModel(ws);
    wizard.setAuthor(admin);
    // The publication map links the model portlet to its copy. Every wizard policy filter then
    // runs afterWizard, which swaps mapped applications for their copies and keeps unmapped ones
    // in place: [copied, kept] becomes [copy, kept].
    wizard.getPublicationMap().put(copied, copy);
    for (BasicWizardPolicyFilter filter : PolicyManager.getInstance().getPolicyFilters(BasicWizardPolicyFilter.class)) {
      filter.afterWizard(wizard);
    }
    assertEquals(Arrays.asList(copy, kept), Arrays.asList(cs.getApplications()));
  }

  @Test
  public void theMobileDashboardShowsTheMobilePortletsOfTheSpaceJPortal() throws Exception {
    PortletQueryForeach mobile = new PortletQueryForeach();
    mobile.setWorkspace(ws);
    mobile.addAbility(MOBILE);
    channel.load(mobile);
    PortletSearch desktopOnly = CSDisplayJobsTest.portlet("Desktop", ws, MOBILE);
    JPortal jportal = new JPortal();
    jportal.setWorkspace(ws);
    // The JPortal structure lists both portlets by id inside jBlocks; the settings handler returns
    // only the first of them as mobile dashboard portlet.
    jportal.setStructure("{\"jBlocks\":[{\"jportlet\":{\"id\":\"" + mobile.getId() + "\"}},{\"jportlet\":{\"id\":\"" + desktopOnly.getId() + "\"}}]}");
    channel.load(jportal);
    cs.setJportal(jportal);

    page(admin, ws, "id", cs.getId());
    EditCSJMobileSettingsHandler settings = new EditCSJMobileSettingsHandler();
    submit(settings);
    assertEquals(Arrays.asList(mobile), Arrays.asList(settings.getMobileDashboardPortlets()));
  }

  @Test
  public void theMobileAppsAreTheSpaceChildrenBoundToTheAppZones() {
    // Three application portlets, of which only the first two also get MOBILE.
    PortletQueryForeach[] portlets = { new PortletQueryForeach(), new PortletQueryForeach(), new PortletQueryForeach() };
    for (PortletQueryForeach p : portlets) {
      p.setWorkspace(ws);
      p.addAbility(APPLICATION);
      if (p != portlets[2]) {
        p.addAbility(MOBILE);
      }
      channel.load(p);
    }
    PortletQueryForeach app = portlets[1];
    cs.setChildren(portlets);
    // Bindings pair with children by index: portlets[0] to "fulldisplay", portlets[1] to "apps1"
    // and portlets[2] to "apps". Only portlets[1] comes back, because portlets[0] is bound to
    // "fulldisplay" and portlets[2] lacks MOBILE.
    cs.setChildrenBindings(new String[] { "fulldisplay", "apps1", "apps" });
    Set<SmartPhoneService> apps = CSMobileDashboardUtils.getCSApps(member, "en", ws);
    assertEquals(1, apps.size());
    assertSame(app, apps.iterator().next().getPortlet());
  }

  @Test
  public void storedMobilePortletsWinAndASyncedSpaceTakesThoseOfItsModel() {
    PortletSearch chosen = CSDisplayJobsTest.portlet("Chosen", ws, MOBILE);
    // Mobile portlets stored on the space are returned as they are.
    cs.setMobilePortlets(new PortalElement[] { chosen });
    assertEquals(Collections.singleton(chosen), CSMobileDashboardUtils.getCSPortletList(cs, admin));

    // Once the space has a model locking "dashboard", the resolver returns the model's mobile
    // portlets instead of the stored ones.
    CollaborativeSpace model = modelSpace("dashboard");
    PortletSearch fromModel = CSDisplayJobsTest.portlet("Model", model.getWorkspace(), MOBILE);
    model.setMobilePortlets(new PortalElement[] { fromModel });
    cs.setModel(model.getWorkspace());
    assertEquals(Arrays.asList(fromModel), Arrays.asList(new CollaborativeSpaceMobileDashboardResolver(cs).resolve()));
  }

  @Test
  public void theAutomaticModelMigrationRunsOnceAtStartUpAndMeetsTheLicence() throws Exception {
    // With auto-migrate on, each migration channel listener runs initAfterStoreLoad. The property
    // is reset to "false", so the migration runs once, and the space still has no model.
    props("jcmsplugin.collaborativespace.migrate.auto-migrate", "true");
    for (CSMigrationChannelListener listener : PluginManager.getPluginManager().getComponents("channellistener", CSMigrationChannelListener.class)) {
      listener.initAfterStoreLoad();
    }
    assertEquals("false", channel.getProperty("jcmsplugin.collaborativespace.migrate.auto-migrate"));
    assertNull(cs.getModel());

    Workspace model = modelSpace().getWorkspace();
    // Setting the model directly returns the licence message and leaves the space without a model.
    ControllerStatus status = CSMigrationManager.getInstance().updateWorkspaceModel(ws, model);
    assertEquals(channel.glp("en", LICENCE), status.getMessage("en"));
    assertNull(cs.getModel());
  }

  @Test
  public void aMigrationNeedsWorkspacesAModelAndTypologiesAndAnAdministrator() throws Exception {
    CSMigrationManager migration = CSMigrationManager.getInstance();
    Workspace model = modelSpace().getWorkspace();
    // Each call fails: no workspaces, a null model, an empty typology set, and the space's root
    // category given as typology.
    assertTrue(migration.migrateWorkspaces(Collections.<Workspace>emptySet(), model).hasFailed());
    assertTrue(migration.migrateWorkspaces(Collections.singleton(ws), null).hasFailed());
    assertTrue(migration.migrateWorkspaces(Collections.singleton(ws), model, Collections.<Category>emptySet()).hasFailed());
    assertTrue(migration.migrateWorkspaces(Collections.singleton(ws), model, Collections.singleton(rootCat)).hasFailed());

    for (com.daldator.jcms.Member logged : new com.daldator.jcms.Member[] { admin, channel.getDefaultAdmin() }) {
      // The migration form is posted with no workspace, first as the workspace admin and then as
      // the channel's default admin.
      page(logged, null, "opMigrate", "true", "workspacesToUpdate", ws.getId(), "model", model.getId());
      // the licence refuses the space update, which the administrator's migration reports
      assertFalse(submit(new CSMigrationHandler()));
    }
  }

  @Test
  public void aMigrationWithTypologiesReportsTheRefusedUpdate() {
    // Builds a typology root and one child, then points the typology-root property at the root so
    // the child counts as a typology.
    Category typologies = new Category();
    typologies.setParent(channel.getRootCategory());
    channel.load(typologies);
    Category typology = new Category();
    typology.setParent(typologies);
    channel.load(typology);
    props("$id.jcmsplugin.collaborativespace.typology-root", typologies.getId());
    try {
      Workspace model = modelSpace().getWorkspace();
      ControllerStatus status = CSMigrationManager.getInstance().migrateWorkspaces(Collections.singleton(ws), model, Collections.singleton(typology));
      assertEquals(channel.glp("en", LICENCE), status.getMessage("en"));
    } finally {
      // Clearing the property in finally keeps the typology root from leaking into later tests,
      // even when the assertion fails.
      props("$id.jcmsplugin.collaborativespace.typology-root", "");
    }
  }

  @Test
  public void theServicesPortletTitleFallsBackToTheDefaultLanguageThenTheTitle() {
    PortletSearch services = CSDisplayJobsTest.portlet("Services", ws);
    page(admin, ws);
    CollaborativeSpaceServicesHandler handler = new CollaborativeSpaceServicesHandler();
    handler.setId(services.getId());
    // Fallback order for "fr": the title "Services" is used while there is no display title. A
    // display title replaces it, and a "fr" entry in the multilingual display title wins over
    // both.
    assertEquals("Services", handler.getAvailableDisplayTitle("fr"));
    services.setDisplayTitle("Our services");
    assertEquals("Our services", handler.getAvailableDisplayTitle("fr"));
    services.setDisplayTitleML(new HashMap<String, String>(Collections.singletonMap("fr", "Nos services")));
    assertEquals("Nos services", handler.getAvailableDisplayTitle("fr"));
  }
}
