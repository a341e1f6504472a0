/*
 * Exercises the collaborative-space page and its plugin handlers against a loaded channel. Each
 * test builds portlets, categories and JPortals, prepares a request for a given member, submits a
 * handler, then checks the handler's getters, request or session attributes and the space's stored
 * state. The two helpers below share the base class's channel, cs and ws fixtures, so the portlets
 * they make join the data set of the space under test. Tests that set a property reset it in a
 * finally block so it does not reach later tests.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Category;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.jportal.JPortalManager;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.policy.JPortalPolicyFilter;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.CSActionHandler;
import com.daldator.jcmsplugin.collaborativespace.portal.CSDisplayHandler;
import com.daldator.jcmsplugin.collaborativespace.portal.CSJPortalActionsHandler;
import com.daldator.jcmsplugin.collaborativespace.portal.CSJPortalUtils;

import generated.CollaborativeSpace;
import generated.JPortal;
import generated.PortletSearch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/** The space page, its ajax actions, its JPortal, leaving the model's dashboard, the JPortal palette. */
public class CSDisplayJobsTest extends CSTestBase {

  /**
   * Abilities given to portlets: APPLICATION marks those used as application tabs of the space,
   * DASHBOARD those the palette test expects the JPortal editor to offer.
   */
  static final String APPLICATION = "portlet.ability.jcmsplugin.collaborativespace.application";
  static final String DASHBOARD = "portlet.ability.jcmsplugin.collaborativespace.dashboard";

  /**
   * Builds a search portlet with the given title and workspace and adds each ability in order,
   * none when called with two arguments. It is loaded into the channel before it is returned, so
   * the handlers under test can see it.
   */
  static PortletSearch portlet(String title, Workspace workspace, String... abilities) {
    PortletSearch p = new PortletSearch();
    p.setTitle(title);
    p.setWorkspace(workspace);
    for (String ability : abilities) {
      p.addAbility(ability);
    }
    channel.load(p);
    return p;
  }

  /**
   * Requests the space page as the given member in ws and runs a fresh CSDisplayHandler, returning
   * it for its getters. The caller's params are name/value pairs, and the space id is always added
   * under collaborativeSpaceId.
   */
  CSDisplayHandler display(com.daldator.jcms.Member logged, String... params) throws Exception {
    // Grows the array by two slots for the id pair: params {"portlet", id} of length 2 becomes
    // length 4, with slots 2 and 3 filled below. With no params the array holds just the pair.
    String[] all = Arrays.copyOf(params, params.length + 2);
    all[params.length] = "collaborativeSpaceId";
    all[params.length + 1] = cs.getId();
    page(logged, ws, all);
    // Set after page() and before submit so the handler sees the root category as the portal
    // category. The first test relies on this to check that the page then falls back to the
    // space's first category.
    channel.getCurrentServletRequest().setAttribute("portalCategory", channel.getRootCategory());
    CSDisplayHandler handler = new CSDisplayHandler();
    submit(handler);
    return handler;
  }

  @Test
  public void theSpacePageShowsItsHeaderTypologiesAndCurrentTab() throws Exception {
    // A typology root is created and registered through its virtual-id property, then two child
    // categories are attached to the space in the order Beta, Alpha.
    Category typologies = new Category();
    typologies.setParent(channel.getRootCategory());
    channel.load(typologies);
    props("$id.jcmsplugin.collaborativespace.typology-root", typologies.getId());
    try {
      for (String name : new String[] { "Beta", "Alpha" }) {
        Category typology = new Category();
        typology.setName(name);
        typology.setParent(typologies);
        channel.load(typology);
        cs.addCategory(typology);
      }
      cs.setTheme("grey");
      // The JSON header settings drive the CSS checked below: condensed gives cs-is-condensed, and
      // mirror and titleColor give the two header classes.
      cs.setHeaderSettings("{\"condensed\":true,\"mirror\":\"mirror-x\",\"titleColor\":\"#fff\"}");
      PortletSearch agenda = portlet("Agenda", ws, APPLICATION);
      cs.setChildren(new PortalElement[] { agenda });

      // The portlet parameter selects the Agenda tab, so this is not the home page, the tab is
      // active and the page title starts with the tab's title.
      CSDisplayHandler page = display(member, "portlet", agenda.getId());
      // Added as Beta then Alpha but expected as Alpha, Beta, so the typology set is ordered by
      // name, not by insertion.
      assertEquals(Arrays.asList("Alpha", "Beta"), page.getTypoSet().stream().map(Category::getName).collect(Collectors.toList()));
      assertTrue(page.getCollaborativeSpaceWrapperCSS().contains("cs-is-condensed"));
      assertTrue(page.getHeaderElement().getHeaderCss().contains("cs-header-mirror-x cs-header-custom-title-color"));
      assertEquals("Agenda - " + cs.getTitle(), channel.getCurrentServletRequest().getAttribute("pageTitle"));
      assertEquals(Boolean.FALSE, channel.getCurrentServletRequest().getAttribute("CSP_IS_HOME"));
      assertEquals(Boolean.FALSE, channel.getCurrentServletRequest().getAttribute("display-portlet-actions-menu"));
      assertEquals("Agenda", page.getApplicationTabs().get(0).getLabel());
      assertTrue(page.getApplicationTabs().get(0).getCss().contains("active"));
      // Displaying the page leaves the space with a JPortal, the same instance the handler
      // exposes.
      assertNotNull(cs.getJportal());
      assertSame(cs.getJportal(), page.getAssociatedJPortal());
      // under the root portal category, the page takes the space's first category
      assertSame(rootCat, page.getPortalCategory());
    } finally {
      // Reset even when an assertion fails, so the typology root does not leak into other tests.
      props("$id.jcmsplugin.collaborativespace.typology-root", "");
    }
  }

  @Test
  public void theHomePageOfASpaceGoesByItsAccessAndRights() throws Exception {
    // Hidden is authorised for admin alone, so member's home page lists only News among its tabs.
    PortletSearch hidden = portlet("Hidden", ws, APPLICATION);
    hidden.setAuthorizedMemberSet(new HashSet<com.daldator.jcms.Member>(Arrays.asList(admin)));
    PortletSearch news = portlet("News", ws, APPLICATION);
    cs.setApplications(new PortalElement[] { hidden, news });

    // Without a portlet parameter the request is for the home page, which CSP_IS_HOME reports.
    CSDisplayHandler home = display(member);
    assertEquals(Boolean.TRUE, channel.getCurrentServletRequest().getAttribute("CSP_IS_HOME"));
    assertEquals(Arrays.asList(news), home.getApplicationTabs().stream().map(t -> t.getPortalElement()).collect(Collectors.toList()));
    assertTrue(home.isFullAccess() && home.displayMetas());
    assertFalse(home.canUpdateCS());
    // member gets full access and metadata but may neither update the space nor edit tabs; admin
    // may edit tabs.
    assertTrue(display(admin).canEditTabs());

    // Once the space is private, an outsider gets no full access and the page switches to full
    // screen.
    cs.setAccessPolicy("private");
    CSDisplayHandler outside = display(outsider);
    assertFalse(outside.isFullAccess());
    assertTrue(outside.isFullScreen());
  }

  @Test
  public void favouriteIsToggledByAjax() throws Exception {
    // The same request is submitted twice without calling page() again, so the second submit
    // toggles the favourite back off. Each JSON answer carries the label of the opposite action.
    page(member, ws, "opToggleFavorite", "true");
    CSActionHandler action = new CSActionHandler();
    assertTrue(submit(action));
    assertTrue(FavoriteWorkspaceManager.getInstance().isFavorite(member, ws));
    assertTrue(action.getJsonResponse().contains("\"actionStatus\":\"OK\""));
    assertTrue(action.getJsonResponse().contains(JcmsUtil.glp("en", "ui.com.btn.remove-favorite-ws")));

    action = new CSActionHandler();
    assertTrue(submit(action));
    assertFalse(FavoriteWorkspaceManager.getInstance().isFavorite(member, ws));
    assertTrue(action.getJsonResponse().contains(JcmsUtil.glp("en", "ui.com.btn.add-favorite-ws")));
  }

  @Test
  public void ajaxActionsNeedALoggedMemberAndAWorkspaceAdmin() throws Exception {
    PortletSearch a = portlet("A", ws, APPLICATION);
    PortletSearch b = portlet("B", ws, APPLICATION);
    cs.setApplications(new PortalElement[] { a, b });

    // With no logged member the handler fails and answers FORBIDDEN in its JSON.
    page(null, ws, "opRemoveApp", "true", "csId", cs.getId(), "appId", a.getId());
    CSActionHandler action = new CSActionHandler();
    assertFalse(submit(action));
    assertTrue(action.getJsonResponse().contains("\"actionStatus\":\"FORBIDDEN\""));

    // A member who is not a workspace admin is refused too, and both applications stay.
    page(member, ws, "opRemoveApp", "true", "csId", cs.getId(), "appId", a.getId());
    assertFalse(submit(new CSActionHandler()));
    assertEquals(2, cs.getApplications().length);

    // Only a workspace admin removes A, which leaves B alone.
    page(admin, ws, "opRemoveApp", "true", "csId", cs.getId(), "appId", a.getId());
    assertTrue(submit(new CSActionHandler()));
    assertEquals(Arrays.asList(b), Arrays.asList(cs.getApplications()));

    // a new order is a checked update of the space, which the licence check refuses here
    cs.setApplications(new PortalElement[] { a, b });
    // appIds lists only B. The reorder is refused, so A and B keep their order.
    page(admin, ws, "opAppTabSwitch", "true", "csId", cs.getId(), "appIds", b.getId());
    assertFalse(submit(new CSActionHandler()));
    assertEquals(Arrays.asList(a, b), Arrays.asList(cs.getApplications()));

    page(member, ws, "opRemoveJMobileSessionAttribute", "true");
    // The session flag is set after page(), so the handler has something to remove.
    channel.getCurrentServletRequest().getSession().setAttribute("forceSmartPhone", Boolean.TRUE);
    assertTrue(submit(new CSActionHandler()));
    assertNull(channel.getCurrentServletRequest().getSession().getAttribute("forceSmartPhone"));
  }

  @Test
  public void aSpaceGetsOneJPortalBuiltFromItsLegacyColumns() {
    // Two portlets bound to the legacy columns apps1 and apps2, with a column count of five.
    // getJPortal(ws) turns them into one JPortal stored on the space, titled like the space and
    // holding the portlets in the same order.
    PortletSearch left = portlet("Left", ws);
    PortletSearch right = portlet("Right", ws);
    cs.setChildren(new PortalElement[] { left, right });
    cs.setChildrenBindings(new String[] { "apps1", "apps2" });
    cs.setDashboardColumnCount(5);

    JPortal jportal = CSJPortalUtils.getJPortal(ws);
    assertSame(jportal, cs.getJportal());
    assertSame(ws, jportal.getWorkspace());
    assertEquals(cs.getTitle(), jportal.getTitle());
    assertEquals(Arrays.asList(left, right), Arrays.asList(jportal.getPortlets()));
    // Reads the layout mapping of the JPortal: the first top-level block is expected to hold three
    // columns, each of medium grid size 2.
    List<JBlockMapping> columns = JPortalManager.getInstance().getJPortalMapping(jportal, false).getjBlocks().get(0).getJBlocks();
    assertEquals(Arrays.asList(2, 2, 2), columns.stream().map(c -> c.getUi().getGridSizeMd()).collect(Collectors.toList()));
    // A second lookup, by space instead of by workspace, returns the stored JPortal rather than
    // building another.
    assertSame(jportal, CSJPortalUtils.getJPortal(cs));
  }

  @Test
  public void aSpaceWhoseFirstColumnIsEmptyKeepsThePortletsOfItsLastColumn() {
    // The bindings start at apps2 and leave apps1 empty. Both portlets must still reach the
    // JPortal, including the one in the last column.
    PortletSearch middle = portlet("Middle", ws);
    PortletSearch right = portlet("Right", ws);
    cs.setChildren(new PortalElement[] { middle, right });
    cs.setChildrenBindings(new String[] { "apps2", "apps3" });
    cs.setDashboardColumnCount(3);
    assertEquals(Arrays.asList(middle, right), Arrays.asList(CSJPortalUtils.getJPortal(ws).getPortlets()));
  }

  @Test
  public void aSpaceKeepsASingleJPortalAndFollowsItsModelDashboard() {
    // A JPortal already loaded for ws is adopted by the space rather than replaced.
    JPortal existing = new JPortal();
    existing.setWorkspace(ws);
    channel.load(existing);
    assertSame(existing, CSJPortalUtils.getJPortal(cs));
    assertSame(existing, cs.getJportal());

    // A second JPortal for the same workspace is refused even for its admin, while one in another
    // workspace is accepted.
    JPortal second = new JPortal();
    second.setWorkspace(ws);
    assertTrue(second.checkAndPerformCreate(admin).isForbidden());
    JPortal elsewhere = new JPortal();
    elsewhere.setWorkspace(channel.getDefaultWorkspace());
    assertTrue(elsewhere.checkAndPerformCreate(channel.getDefaultAdmin()).isOK());

    // Deleting the adopted JPortal clears the space's reference to it.
    assertTrue(existing.checkAndPerformDelete(admin).isOK());
    assertNull(cs.getJportal());

    // With a model built with the dashboard option, the space shows the model's JPortal and keeps
    // none of its own.
    CollaborativeSpace model = modelSpace("dashboard");
    cs.setModel(model.getWorkspace());
    assertSame(CSJPortalUtils.getJPortal(model), CSJPortalUtils.getJPortal(cs));
    assertNull(cs.getJportal());
    // Editing the followed JPortal stays with the workspace admin.
    assertTrue(CSJPortalUtils.canEditJPortal(ws, admin));
    assertFalse(CSJPortalUtils.canEditJPortal(ws, member));
  }

  @Test
  public void leavingTheModelDashboardIsACheckedUpdateTheLicenceRefuses() throws Exception {
    // The space follows a model for both dashboard and tabs, and opDesynchronize asks to stop
    // following.
    cs.setModel(modelSpace().getWorkspace());
    cs.setSyncMode(new String[] { "dashboard", "tabs" });
    page(admin, ws, "collaborativeSpaceId", cs.getId(), "opDesynchronize", "true");
    CSJPortalActionsHandler handler = new CSJPortalActionsHandler();
    assertFalse(submit(handler));
    // The refusal carries the licence message. The sync modes are unchanged, no modal redirect is
    // set and the button is still offered.
    assertEquals(channel.glp("en", "jcmsplugin.collaborativespace.msg.edit.cslicense"), warning());
    assertEquals(Arrays.asList("dashboard", "tabs"), Arrays.asList(cs.getSyncMode()));
    assertNull(channel.getCurrentServletRequest().getAttribute("modal.redirect"));
    assertTrue(handler.showDesynchroniseModelButton());
  }

  @Test
  public void aModelLockingTheDashboardOffersNoWayOut() throws Exception {
    // A model built with the dashboard option locks it, so no desynchronise button is shown.
    cs.setModel(modelSpace("dashboard").getWorkspace());
    page(admin, ws, "collaborativeSpaceId", cs.getId());
    CSJPortalActionsHandler handler = new CSJPortalActionsHandler();
    submit(handler);
    assertFalse(handler.showDesynchroniseModelButton());

    // Without a model, opDesynchronize fails and leaves no warning at all.
    cs.setModel(null);
    page(admin, ws, "collaborativeSpaceId", cs.getId(), "opDesynchronize", "true");
    assertFalse(submit(new CSJPortalActionsHandler()));
    assertNull(warning());
  }

  @Test
  public void theSpaceJPortalEditorOffersTheDashboardPortletsOfTheSpaceAndItsModels() {
    // Own carries the ability in the space and Plain lacks it. Model and Extra are reference
    // portlets in the model workspace and in an extra workspace named by property. Not shared sits
    // in that extra workspace but is no reference. Incoming lies in the default workspace and
    // forms the set passed in.
    PortletSearch own = portlet("Own", ws, DASHBOARD);
    PortletSearch notForDashboards = portlet("Plain", ws);
    PortletSearch fromModel = portlet("Model", channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws"), DASHBOARD);
    Workspace extra = new Workspace();
    channel.load(extra);
    PortletSearch fromExtra = portlet("Extra", extra, DASHBOARD);
    PortletSearch notAReference = portlet("Not shared", extra, DASHBOARD);
    fromModel.setReference(true);
    fromExtra.setReference(true);
    PortletSearch incoming = portlet("Incoming", channel.getDefaultWorkspace(), DASHBOARD);
    props("jcmsplugin.collaborativespace.portlets.additional-workspaces", extra.getId());
    try {
      JPortal jportal = CSJPortalUtils.getJPortal(cs);
      // Takes the first registered JPortalPolicyFilter and asks it for the palette of the space's
      // JPortal, starting from a set that holds only Incoming.
      JPortalPolicyFilter filter = PolicyManager.getInstance().getPolicyFilters(JPortalPolicyFilter.class).get(0);
      Set<PortalElement> palette = filter.getPortalPortletSet(new HashSet<PortalElement>(Arrays.asList(incoming)), jportal);
      assertTrue(palette.containsAll(Arrays.asList(own, fromModel, fromExtra)));
      // The palette replaces the incoming set instead of adding to it. It leaves out portlets that
      // lack the ability and portlets of other workspaces that are not references.
      assertFalse(palette.contains(notForDashboards) || palette.contains(notAReference) || palette.contains(incoming));

      // For a JPortal that is not the space's, the filter returns the very set it was given.
      JPortal other = new JPortal();
      other.setWorkspace(ws);
      Set<PortalElement> unchanged = new HashSet<PortalElement>(Arrays.asList(incoming));
      assertSame(unchanged, filter.getPortalPortletSet(unchanged, other));
    } finally {
      props("jcmsplugin.collaborativespace.portlets.additional-workspaces", "");
    }
  }
}
