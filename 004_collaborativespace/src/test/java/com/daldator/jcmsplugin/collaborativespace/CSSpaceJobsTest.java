/*
 * Tests of space features built on membership: suggestions of other spaces, the hub listing and
 * its typology filter, services of a space, header settings, syncing from a model workspace, and
 * how publications and portlets of a space are displayed. The helper otherSpace builds a second
 * public, free space that a given colleague belongs to. The helper modelRole builds a model
 * workspace that cs syncs data from, with an editor role. Model-sync tests call CSDataSyncManager
 * directly or go through checked updates, then look at the copies in ws. Display tests set request
 * attributes after page so the policy filters read them.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Member;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.ui.model.CsHeaderSettings;

import generated.CollaborativeSpace;
import generated.PortletSearch;

import java.util.Arrays;

import org.junit.Test;

/** The hub, suggestions, services, header settings, model sync and display. */
public class CSSpaceJobsTest extends CSTestBase {

  /** A second open space whose members include the colleague. */
  private CollaborativeSpace otherSpace(Member colleague) {
    // The title gets System.nanoTime, so workspaces made by repeated calls in one run have
    // distinct titles.
    Workspace other = new Workspace();
    other.setTitle("Neighbour " + System.nanoTime());
    channel.load(other);
    // The colleague joins a new group of the neighbour workspace while also being in ws's default
    // group (see the caller). This shared colleague is what links the member to the neighbour.
    colleague.addGroup(group("Members", other));
    com.daldator.jcms.Category root = new com.daldator.jcms.Category();
    root.setParent(channel.getRootCategory());
    channel.load(root);
    return space(other, root, "public", "free");
  }

  @Test
  public void suggestionsAreTheSpacesOfColleaguesTheMemberIsNotIn() {
    Member colleague = member("colleague", defaultGroup);
    CollaborativeSpace neighbour = otherSpace(colleague);
    // With 1 as the second argument the neighbour is suggested, while cs, which the member is
    // already in, is not. With 2 the neighbour is not suggested, so the one shared colleague meets
    // 1 but not 2.
    assertTrue(CSSuggestionManager.getInstance().getSuggestionSet(member, 1).contains(neighbour));
    assertFalse(CSSuggestionManager.getInstance().getSuggestionSet(member, 1).contains(cs));
    assertFalse(CSSuggestionManager.getInstance().getSuggestionSet(member, 2).contains(neighbour));
  }

  @Test
  public void theHubListsTheMembersSpaces() throws Exception {
    ws.setHomePortal(cs);
    page(member, null, "mode", "mine");
    CSHubHandler hub = new CSHubHandler();
    submit(hub);
    assertTrue(hub.getResultSet().contains(cs));
    // A fresh handler is built for the outsider's request. In mode mine, cs is listed for the
    // member but not for the outsider.
    page(outsider, null, "mode", "mine");
    hub = new CSHubHandler();
    submit(hub);
    assertFalse(hub.getResultSet().contains(cs));
  }

  @Test
  public void theHubTypologyFilterListsOnlyTheTypologiesTheMemberMayRead() throws Exception {
    com.daldator.jcms.Category typologies = new com.daldator.jcms.Category();
    typologies.setParent(channel.getRootCategory());
    channel.load(typologies);
    com.daldator.jcms.Category open = new com.daldator.jcms.Category();
    open.setName("Open");
    open.setParent(typologies);
    channel.load(open);
    com.daldator.jcms.Category restricted = new com.daldator.jcms.Category();
    restricted.setName("Restricted");
    restricted.setParent(typologies);
    // Only admin is authorized on restricted, so the member must not see it among the hub's
    // typologies while open is listed.
    restricted.setAuthorizedMemberSet(new java.util.HashSet<Member>(Arrays.asList(admin)));
    channel.load(restricted);
    // The typology root property is pointed at the new tree and cleared in finally, so a failing
    // assert does not leave it set for other tests.
    props("$id.jcmsplugin.collaborativespace.typology-root", typologies.getId());
    try {
      page(member, null, "mode", "mine");
      CSHubHandler hub = new CSHubHandler();
      submit(hub);
      assertTrue(hub.getTypologiesSet().contains(open));
      assertFalse(hub.getTypologiesSet().contains(restricted));
    } finally {
      props("$id.jcmsplugin.collaborativespace.typology-root", "");
    }
  }

  @Test
  public void servicesAreAddedAndRemoved() {
    PortletSearch service = new PortletSearch();
    service.setWorkspace(ws);
    channel.load(service);
    // addService and removeService change the space's applications array, which is checked for the
    // portlet after each call.
    manager.addService(cs, service, admin);
    assertTrue(Arrays.asList(cs.getApplications()).contains(service));
    manager.removeService(cs, service, admin);
    assertFalse(Arrays.asList(cs.getApplications()).contains(service));

    // A portlet with the dashboard ability in a private model is refused at creation with this
    // exact message.
    CollaborativeSpace model = modelSpace();
    model.setAccessPolicy("private");
    PortletSearch dashboard = new PortletSearch();
    dashboard.setWorkspace(model.getWorkspace());
    dashboard.addAbility("portlet.ability.jcmsplugin.collaborativespace.dashboard");
    assertEquals("Services of a private or secret model cannot be added here.", dashboard.checkAndPerformCreate(admin).getMessage("en"));
  }

  @Test
  public void theHeaderSettingsAreReadFromTheirJson() {
    // The JSON keys bgColor and condensed are read back through getBgColor and getCondensed of the
    // parsed settings.
    cs.setHeaderSettings("{\"bgColor\":\"#123456\",\"condensed\":true}");
    CsHeaderSettings settings = manager.getHeaderSettings(cs);
    assertEquals("#123456", settings.getBgColor());
    assertTrue(settings.getCondensed());
  }

  @Test
  public void aModelTypeMapIsCopiedToItsDataSyncedInstances() {
    Workspace model = new Workspace();
    // A model workspace with its own space is built, and cs then follows it in data sync mode.
    model.setModel(true);
    channel.load(model);
    com.daldator.jcms.Category modelRoot = new com.daldator.jcms.Category();
    channel.load(modelRoot);
    space(model, modelRoot, "public", "free");
    cs.setModel(model);
    cs.setSyncMode(new String[] { "data" });
    Workflow wf = WorkflowManager.getInstance().getWorkflow("wfcsrequest");
    model.setTypeWorkflow(generated.CSRequest.class, wf);
    // Syncing the model's attributes copies its CSRequest workflow into ws, so ws returns the same
    // Workflow instance.
    CSDataSyncManager.getInstance().syncWorkspaceAttributes(model, true, false);
    assertSame(wf, ws.getWorkflow(generated.CSRequest.class));

    // A group created in the model gets a copy in ws named with ws's title, a dash and the group's
    // name. The copy cannot be renamed through a checked update, and deleting the model group
    // takes the copy out of ws.
    com.daldator.jcms.Group radio = new com.daldator.jcms.Group();
    radio.setName("Radio");
    radio.setWorkspace(model);
    radio.performCreate(channel.getDefaultAdmin());
    com.daldator.jcms.Group copy = CSDataSyncManager.getInstance().getGroupFromModel(ws, radio);
    assertEquals(ws.getTitle() + " - Radio", copy.getName());
    com.daldator.jcms.Group renamed = (com.daldator.jcms.Group) copy.getUpdateInstance();
    renamed.setName("Ours");
    assertTrue(renamed.checkAndPerformUpdate(admin).hasFailed());
    radio.performDelete(channel.getDefaultAdmin());
    assertFalse(ws.getGroupSet().contains(copy));

    // In categories mode, with the model root in the model's category set, a child created under
    // that root is copied under rootCat with the same title-prefixed name.
    cs.setSyncMode(new String[] { "categories" });
    model.getCatSet().add(modelRoot);
    com.daldator.jcms.Category topic = new com.daldator.jcms.Category();
    topic.setName("Topic");
    topic.setParent(modelRoot);
    topic.performCreate(channel.getDefaultAdmin());
    com.daldator.jcms.Category copied = CSDataSyncManager.getInstance().getCategoryFromModel(ws, topic);
    assertSame(rootCat, copied.getParent());
    assertEquals(ws.getTitle() + " - Topic", copied.getName());
  }

  /** A model workspace whose data the space syncs, with a role. */
  private com.daldator.jcms.workspace.WKRole modelRole() {
    Workspace model = new Workspace();
    model.setModel(true);
    channel.load(model);
    com.daldator.jcms.Category modelRoot = new com.daldator.jcms.Category();
    channel.load(modelRoot);
    space(model, modelRoot, "public", "free");
    cs.setModel(model);
    cs.setSyncMode(new String[] { "data" });
    com.daldator.jcms.workspace.WKRole editor = new com.daldator.jcms.workspace.WKRole();
    editor.setWorkspace(model);
    channel.load(editor);
    // The role is stored under editor in the model's role map, which is the key the two role tests
    // look up.
    model.getRoleMap().put("editor", editor);
    return editor;
  }

  @Test
  public void anUpdatedModelRoleStaysInItsInstanceWorkspace() {
    com.daldator.jcms.workspace.WKRole editor = modelRole();
    com.daldator.jcms.workspace.WKRole copy = new com.daldator.jcms.workspace.WKRole();
    copy.setWorkspace(ws);
    // The copy is linked to the model role by the role's id under the extra data key cs.model, the
    // same link the sync writes in the next test.
    copy.setExtraData("cs.model", editor.getId());
    channel.load(copy);
    ws.getRoleMap().put("editor", copy);

    com.daldator.jcms.workspace.WKRole updated = (com.daldator.jcms.workspace.WKRole) editor.getUpdateInstance();
    updated.setInvolvedAuthor(true);
    assertTrue(updated.checkAndPerformUpdate(admin).isOK());
    // After the model role is updated, the copy is fetched again from the channel and still
    // belongs to ws, not to the model.
    assertSame(ws, channel.getData(com.daldator.jcms.workspace.WKRole.class, copy.getId()).getWorkspace());
  }

  @Test
  public void aModelRoleIsCopiedIntoItsInstanceWorkspace() {
    com.daldator.jcms.workspace.WKRole editor = modelRole();
    // Called with the model workspace and false, true, the sync puts a copy of the role into ws's
    // role map under editor, linked by cs.model and owned by ws.
    CSDataSyncManager.getInstance().syncWorkspaceAttributes(editor.getWorkspace(), false, true);
    com.daldator.jcms.workspace.WKRole copy = ws.getRoleMap().get("editor");
    assertEquals(editor.getId(), copy.getExtraData("cs.model"));
    assertSame(ws, copy.getWorkspace());
  }

  @Test
  public void aPublicationOfTheSpaceIsDisplayedInTheSpacePortal() {
    page(member, ws);
    com.daldator.jcms.Content doc = new com.daldator.jcms.Content();
    doc.setWorkspace(ws);
    channel.load(doc);
    // The display context starts with no portal. For a document of ws seen by the member, the
    // filter sets cs as its portal.
    DisplayContext dc = new DisplayContext(null);
    new CSPortalPolicyFilter().checkDisplay(dc, doc, member);
    assertSame(cs, dc.getPortal());
  }

  @Test
  public void skinnedPortletsOfASpacePortalUseTheSpaceSkin() {
    page(member, ws);
    // These attributes set cs as the request's portal and flag cs-jportal. With them, the template
    // filter turns the box usage into the collaborativeSpace skin and leaves full as full.
    channel.getCurrentServletRequest().setAttribute("portal", cs);
    channel.getCurrentServletRequest().setAttribute("cs-jportal", Boolean.TRUE);
    PortletSearch portlet = new PortletSearch();
    channel.load(portlet);
    CSTemplatePolicyFilter filter = new CSTemplatePolicyFilter();
    assertEquals("collaborativeSpace", filter.getSkinTemplateUsage(portlet, "box"));
    assertEquals("full", filter.getSkinTemplateUsage(portlet, "full"));
  }

  @Test
  public void theModelPickerFindsTheModelSpacesWithoutTypology() {
    // The model workspace named by the data.model.ws property is found by the model query without
    // typologies, while ws is not.
    Workspace model = channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
    assertTrue(new CSQueryBuilder("en").model(true).noTypologies().getResults().contains(model));
    assertFalse(new CSQueryBuilder("en").model(true).noTypologies().getResults().contains(ws));
  }
}
