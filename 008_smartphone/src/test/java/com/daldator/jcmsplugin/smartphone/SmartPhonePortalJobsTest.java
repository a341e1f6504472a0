/*
 * Tests the mobile portal jobs: displaying a portal, the editor's saved structure history,
 * publishing, creating and duplicating portals, the administrator's department and topbar
 * settings, the category breadcrumb, and the data made at start-up. portal() stores a portal
 * publication whose structure is a JSON string made by structure(): one portlet, the default
 * WYSIWYG one, plus UI CSS and custom script. Structures saved by the editor are kept by the
 * portal manager as separate history rows, apart from the structure string on the publication.
 * Publishing copies the newest row onto the publication. As in the other job tests, each step
 * builds its request with page() before submitting a handler.
 */
package com.daldator.jcmsplugin.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhoneCreatePortalHandler;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalAppHandler;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalDisplayHandler;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalEditorHandler;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalManager;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalStructure;
import com.daldator.jcmsplugin.smartphone.portalEditor.SmartphonePortalActionsHandler;
import com.daldator.jcmsplugin.smartphone.portalEditor.SmartphonePortalDuplicateHandler;
import com.daldator.jcmsplugin.smartphone.portalEditor.SmartphonePortalHistoryHandler;
import com.daldator.jcmsplugin.smartphone.portalEditor.SmartphonePortalPublishHandler;

import generated.PortletWYSIWYG;
import generated.SmartPhonePortal;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The mobile portal jobs. */
public class SmartPhonePortalJobsTest extends SmartPhoneTestBase {

  /**
   * The portal manager singleton, used to read history rows, mappings and home portals after a
   * handler has run.
   */
  private static final SmartPhonePortalManager MGR = SmartPhonePortalManager.getInstance();

  private static Portlet wysiwyg() {
    // The default WYSIWYG portlet is found through its $id property. Start-up creates it, as
    // startupDefaults checks.
    return channel.getData(Portlet.class, "$id.jcmsplugin.smartphone.portal.default-wysiwyg-portlet");
  }

  private static String structure(String customJS) {
    // customJS is placed between quotes as it is, so it must not contain a quote or backslash. The
    // CSS always has a white background and padding-top 5.
    return "{\"portlets\":[{\"id\":\"" + wysiwyg().getId() + "\"}],\"ui\":{\"css\":{\"backgroundColor\":\"#fff\",\"paddingTop\":\"5\"},\"customJS\":\"" + customJS + "\"}}";
  }

  private SmartPhonePortal portal(String title, String structure) {
    SmartPhonePortal portal = new SmartPhonePortal();
    portal.setTitle(title);
    portal.setAuthor(member);
    portal.setWorkspace(ws);
    portal.setStructure(structure);
    // Loading stores the portal and gives it the id that later page parameters name.
    channel.load(portal);
    return portal;
  }

  /** the portal page shows the portlets, CSS and script of the portal's published structure. */
  @Test
  public void portalDisplay() throws Exception {
    SmartPhonePortal portal = portal("Mobile", structure("go()"));
    page(member, "mobilePortal", portal.getId());
    SmartPhonePortalDisplayHandler handler = submit(new SmartPhonePortalDisplayHandler());
    assertTrue(handler.canReadPortal());
    assertEquals("Welcome", handler.getMobilePortalMapping().getPortlets().get(0).getTitle());
    // The CSS is built from ui.css. Camel-case keys become hyphenated, and the bare number 5 for
    // paddingTop gains px. Lines end in \r, and the block ends with }\n\r.
    assertEquals(".index-portal {\rbackground-color:#fff;\rpadding-top:5px;\r}\n\r", handler.getSmartPhonePortalCss());
    assertEquals("go()", handler.getSmartPhonePortalJs());

    // Without a mobilePortal parameter, the available portal is the default one.
    page(member);
    assertSame(MGR.getDefaultPortal(), submit(new SmartPhonePortalDisplayHandler()).getAvailableMobilePortal());
  }

  /** a portal whose structure still names a since deleted portlet shows its other portlets. */
  @Test
  public void portalDisplayWithDeletedPortlet() throws Exception {
    // The replace puts {"id":"j_deleted"} before the WYSIWYG entry. getAllPortlets drops the
    // unknown id and keeps only the WYSIWYG portlet.
    SmartPhonePortal portal = portal("Pruned", structure("go()").replace("\"portlets\":[", "\"portlets\":[{\"id\":\"j_deleted\"},"));
    page(member, "mobilePortal", portal.getId());
    SmartPhonePortalDisplayHandler handler = submit(new SmartPhonePortalDisplayHandler());
    assertEquals(Collections.singletonList(wysiwyg()), MGR.getAllPortlets(portal, handler.getMobilePortalMapping()));
  }

  /**
   * Builds the request, then submits the portal editor's action handler with it.
   */
  private static SmartphonePortalActionsHandler action(Member m, String... params) throws Exception {
    page(m, params);
    return submit(new SmartphonePortalActionsHandler());
  }

  /** the editor saves structures as history, loads the newest, reverts to an old one, titles a version, lists portlets of a type. */
  @Test
  public void portalEditor() throws Exception {
    SmartPhonePortal portal = portal("Edited", structure("v0()"));
    assertEquals("{\"actionStatus\":\"OK\"}", action(member, "portalId", portal.getId(), "opSavePortalStructure", "true",
        "structure", structure("v1()")).getResult());
    // The pause gives the v2 row a later time than v1, so v2 is the one loaded as newest.
    Thread.sleep(5);
    action(member, "portalId", portal.getId(), "opSavePortalStructure", "true", "structure", structure("v2()"));
    assertEquals("v2()", json(action(member, "portalId", portal.getId(), "opLoadPortalStructure", "true").getResult())
        .get("data").get("ui").get("customJS").asText());

    // History comes newest first, so get(0) is v2 and get(1) is v1.
    List<SmartPhonePortalStructure> history = MGR.getPortalStructures(portal, 0, 10);
    assertEquals(2, history.size());
    Thread.sleep(5);
    // Reverting to v1 adds a third row instead of removing v2, which is why the count becomes 3.
    action(member, "portalId", portal.getId(), "opRevertVersion", "true", "structureId", history.get(1).getId());
    assertEquals("v1()", MGR.getPortalMapping(portal, true).getUi().getCustomJS());
    assertEquals(3, MGR.getPortalStructures(portal, 0, 10).size());

    // Titles the v2 row. validate() accepts it and the custom title is stored on that row.
    page(member, "portalStructureId", history.get(0).getId(), "opUpdate", "true", "customTitle", "Second");
    assertTrue(submit(new SmartphonePortalHistoryHandler()).validate());
    assertEquals("Second", MGR.getPortalStructure(history.get(0).getId()).getCustomTitle());

    // the editor's portlet choice lists the portlets of the type posted by its short name
    content("Not a portlet", member);
    page(channel.getDefaultAdmin(), "portletClass", "PortletWYSIWYG");
    assertEquals(Collections.singleton(wysiwyg()), submit(new SmartPhonePortalEditorHandler()).getPortletInstanceSet());
  }

  /** publishing puts the newest saved structure on the portal; a portal is created, and duplicated. */
  @Test
  public void publishCreateDuplicate() throws Exception {
    SmartPhonePortal portal = portal("Published", structure("old()"));
    // Saving only adds a history row. The publication keeps old() until it is published.
    MGR.savePortalStructure(portal, structure("new()"), member);
    page(member, "id", portal.getId(), "opSmartphonePublishPortal", "true", "customTitle", "Spring");
    submit(new SmartphonePortalPublishHandler());
    SmartPhonePortal published = (SmartPhonePortal) channel.getPublication(portal.getId());
    assertTrue(published.getStructure().contains("new()"));
    // The row fetched with true is marked published and carries the custom title from the publish
    // form.
    SmartPhonePortalStructure row = MGR.getPortalStructure(portal, true);
    assertTrue(row.getPublished());
    assertEquals("Spring", row.getCustomTitle());

    page(member, "opCreate", "true", "title", "Sales");
    assertEquals("Sales", submit(new SmartPhoneCreatePortalHandler()).getPublication().getTitle());

    page(member, "id", portal.getId(), "opDuplicatePortal", "true", "title", "Copy");
    // The duplicate gets a new id, the posted title, and the same structure as the published
    // portal.
    SmartPhonePortal copy = submit(new SmartphonePortalDuplicateHandler()).getDuplicatePortal();
    assertNotSame(portal.getId(), copy.getId());
    assertEquals("Copy", channel.getPublication(copy.getId()).getTitle());
    assertEquals(published.getStructure(), copy.getStructure());

    // an ordinary update through the same form copies nothing
    page(member, "id", portal.getId(), "opUpdate", "true", "title", "Renamed");
    assertNull(submit(new SmartphonePortalDuplicateHandler()).getDuplicatePortal());
    assertEquals("Renamed", channel.getPublication(portal.getId()).getTitle());
  }

  /** administrators set department portals (a member's home follows its department) and the topbar settings. */
  @Test
  public void portalAdmin() throws Exception {
    Group root = new Group();
    channel.load(root);
    Group department = new Group();
    // The department hangs under the root group, and the property below makes that root the
    // organization root.
    department.getParentSet().add(root);
    channel.load(department);
    Member employee = member("employee");
    employee.addGroup(department);
    SmartPhonePortal portal = portal("Sales portal", structure("s()"));
    String defaultPortal = MGR.getDefaultPortal().getId();
    props("$id.channel.organization-root-group", root.getId(), "jcmsplugin.smartphone.settings.topbar-color", "#00adb8",
        "jcmsplugin.smartphone.settings.topbar-font-color", "#000000", "jcmsplugin.smartphone.settings.topbar-logo", "");
    Member admin = channel.getDefaultAdmin();

    // The group and portal parameters are read side by side, mapping the department to the Sales
    // portal, with the default portal posted as well.
    page(admin, "opUpdateDepartments", "true", "mobileGroupPortals", department.getId(), "mobileDepartmentPortals", portal.getId(),
        "mobileDefaultPortal", defaultPortal);
    SmartPhonePortalAppHandler handler = submit(new SmartPhonePortalAppHandler());
    assertTrue(handler.getDepartments().contains(department));
    // The employee's home follows its department. The test member has no department and gets the
    // default portal.
    assertSame(portal, MGR.getHomePortal(employee));
    assertSame(MGR.getDefaultPortal(), MGR.getHomePortal(member));

    // rgb(1, 2, 3) is accepted. The font color containing markup is rejected, so the earlier
    // #000000 stays, and the logo name is taken as it is.
    page(admin, "opUpdateSettings", "true", "jmobileTopbarColor", "rgb(1, 2, 3)", "jmobileTopbarFontColor", "red;}</style>",
        "jmobileTopbarLogo", "logo.png");
    submit(new SmartPhonePortalAppHandler());
    assertEquals("rgb(1, 2, 3)", SmartPhoneManager.getInstance().getTopbarColor());
    assertEquals("#000000", SmartPhoneManager.getInstance().getTopbarFontColor());
    assertEquals("logo.png", SmartPhoneManager.getInstance().getCleanTopbarLogo());
  }

  /** a portal's breadcrumb shows the names of its navigation categories as text. */
  @Test
  public void portalCategoryPath() throws Exception {
    Category section = new Category();
    // The &, < and > in the name must come out escaped in the breadcrumb, after the Home item.
    section.setName("Sales & <EMEA>");
    section.setParent(MGR.getNavigationRoot());
    channel.load(section);
    SmartPhonePortal portal = portal("EMEA", structure("e()"));
    portal.addCategory(section);
    page(member);
    assertEquals("<span class='portal-breadcrumb-item portal-breadcrumb-home'>Home</span>"
        + "<span class='portal-breadcrumb-item'>Sales &amp; &lt;EMEA&gt;</span>", new SmartPhonePortalAppHandler().getPortalCategoryPathHtml(portal));
  }

  /** the start-up made the navigation categories, the WYSIWYG portlet, the default portal and the code managers. */
  @Test
  public void startupDefaults() {
    // The navigation root and its home child are found through $id properties set up at start-up.
    Category navRoot = channel.getCategory("$id.jcmsplugin.smartphone.category.nav-root");
    Category home = channel.getCategory("$id.jcmsplugin.smartphone.category.nav-root-home");
    assertEquals("Mobile navigation", navRoot.getName());
    assertSame(navRoot, home.getParent());
    assertEquals("<p>Welcome to the mobile site.</p>", ((PortletWYSIWYG) wysiwyg()).getWysiwyg());
    SmartPhonePortal portal = MGR.getDefaultPortal();
    assertEquals("Home", portal.getTitle());
    assertTrue(portal.getCategorySet().contains(home));
    assertTrue(MGR.getMainNavigationPortals(member).contains(portal));
    // Start-up also gave the download-code manager group an access list that grants the iOS
    // download-code operation.
    Group managers = channel.getGroup("$id.jcmsplugin.smartphone.ios.downloadcode.manager-group");
    AccessControlList acl = managers.getAccessControlList();
    assertNotNull(acl);
    assertTrue(acl.checkAccess("admin/operation/can-manage-ios-downloadcode"));
  }
}
