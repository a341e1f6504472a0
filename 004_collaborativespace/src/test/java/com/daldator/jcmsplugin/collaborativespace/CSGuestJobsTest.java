/*
 * Runs the guest-account jobs end to end on the guest fixtures of CSGuestTestBase: guest creation
 * through the form and through accepted requests, contact conversion, member and workspace-admin
 * rules, deletion of the guest group, guest reads, the guest's home and portal, its member
 * searches and the manager's page queries. Handlers are driven by preparing a request and
 * submitting them. Rules are reached through checked writes and canBeReadBy. Results are read back
 * from the channel, member extra info and alerts.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DataController;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.ajax.MemberCtxMenu;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.controller.GuestWorkspaceController;
import com.daldator.jcmsplugin.collaborativespace.guest.handler.GuestConvHandler;
import com.daldator.jcmsplugin.collaborativespace.guest.handler.GuestCreaHandler;

import generated.GuestCrea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Guest accounts (creation, conversion, member rules, admins, group, reads, home, searches, page queries). */
public class CSGuestJobsTest extends CSGuestTestBase {

  /**
   * Manager singleton shared by every test, called directly for the queries the pages make.
   */
  private static final GuestAccountManager gam = GuestAccountManager.getInstance();

  /**
   * Scans every member for an exact, case-sensitive email match and returns null when none
   * matches. The request test uses that null to show no account exists yet.
   */
  private Member memberByEmail(String email) {
    for (Member m : channel.getDataSet(Member.class)) {
      if (email.equals(m.getEmail())) {
        return m;
      }
    }
    return null;
  }

  // ---- guest creation

  @Test
  public void aGuestManagerCreatesAGuestThroughTheFormSteps() throws Exception {
    // An unknown name at step 0 makes opNext jump to STEP_2; a known member's name would stop at
    // STEP_1 to propose that member.
    guestManager();
    page(admin, ws, "formStep", "0", "opNext", "true", "name", "Zed Outsider", "email", "zed@ext.org", "wsSrcId", ws.getId());
    GuestCreaHandler handler = new GuestCreaHandler();
    assertFalse(submit(handler));
    assertEquals(GuestCreaHandler.STEP_2, handler.getFormStep());

    // Finishing at step 3 creates the account, and its id is then read back from admin's extra
    // info.
    page(admin, ws, "formStep", "3", "opFinish", "true", "name", "Zed Outsider", "firstname", "Zed", "email", "zed@ext.org",
        "organization", "Ext", "wsSrcId", ws.getId(), "collabGroupId", defaultGroup.getId());
    assertTrue(submit(new GuestCreaHandler()));
    Member created = channel.getMember((String) admin.getExtraInfo("guest-account-created.id"));
    assertEquals("zed@ext.org", created.getLogin());
    assertTrue(created.belongsToGroup(guests));
    assertTrue(created.belongsToGroup(defaultGroup));
    assertTrue(created.isGuest());
    // The new guest is flagged to change its password, and admin receives a guest-creation alert.
    assertEquals(Boolean.TRUE, created.getExtraInfo("mail.change-password"));
    assertTrue(alerts(admin).contains("guest-creation"));
  }

  @Test
  public void aRequestedGuestIsCreatedInTheSubmittersGroupsWhenTheRequestIsAccepted() throws Exception {
    // With the request workspace set and pstatus -200, the form files a GuestCrea request instead
    // of an account, so submit returns false and no member has the email yet.
    props("$id.GuestRequest.workspace", ws.getId());
    page(admin, ws, "formStep", "3", "opFinish", "true", "pstatus", "-200", "name", "Yan Visitor", "email", "yan@ext.org",
        "wsSrcId", ws.getId(), "collabGroupId", defaultGroup.getId());
    assertFalse(submit(new GuestCreaHandler()));
    assertNull(memberByEmail("yan@ext.org"));
    GuestCrea request = null;
    // Keeps the last request found with that email.
    for (GuestCrea r : channel.getAllDataSet(GuestCrea.class)) {
      if ("yan@ext.org".equals(r.getEmail())) {
        request = r;
      }
    }
    assertEquals(channel.glp("en", "types.GuestCrea") + " - Yan Visitor", request.getTitle());

    // Updating a copy of the request to status 60 as the default admin creates the account, placed
    // in the guests group and in the group chosen on the form.
    GuestCrea accepted = (GuestCrea) request.getUpdateInstance();
    accepted.setPstatus(60);
    assertTrue(accepted.checkAndPerformUpdate(channel.getDefaultAdmin()).isOK());
    Member created = memberByEmail("yan@ext.org");
    assertTrue(created.belongsToGroup(guests));
    assertTrue(created.belongsToGroup(defaultGroup));
    assertTrue(alerts(admin).contains("guest-creation"));
  }

  @Test
  public void aGuestCreatedFromARequestWithoutSubmitterIsReportedCreated() {
    GuestCrea request = new GuestCrea();
    request.setName("Kim Caller");
    request.setEmail("kim@ext.org");
    // A null third argument still yields a created guest in the guests group.
    assertTrue(gam.performCreateGuest(request, channel.getDefaultAdmin(), null));
    assertTrue(memberByEmail("kim@ext.org").belongsToGroup(guests));
  }

  // ---- contact to guest conversion

  @Test
  public void aContactIsTurnedIntoAGuestFromItsMenuItemAndForm() throws Exception {
    guestManager();
    Member contact = contact("contact");
    page(admin, ws);
    // The contact's menu links to the conversion modal with its id, while an ordinary account gets
    // an empty menu.
    String menu = new MemberCtxMenu("en").getMenuHtml(contact);
    assertTrue(menu, menu.contains("transformContactModal.jsp?contact=" + contact.getId()));
    assertEquals("", new MemberCtxMenu("en").getMenuHtml(member));

    // Conversion keeps the member id: the same member becomes an account whose login is its email,
    // and the handler redirects to its display page.
    page(admin, ws, "contact", contact.getId(), "opFinish", "true", "collabGroupId", defaultGroup.getId());
    GuestConvHandler handler = new GuestConvHandler();
    assertTrue(submit(handler));
    Member converted = channel.getMember(contact.getId());
    assertTrue(converted.isAccount());
    assertEquals(contact.getEmail(), converted.getLogin());
    assertTrue(converted.belongsToGroup(guests));
    assertTrue(converted.belongsToGroup(defaultGroup));
    assertEquals(contact.getDisplayUrl(handler.getUserLocale()), handler.getRedirect());
    assertTrue(alerts(admin).contains("contact-to-guest"));
  }

  // ---- guest member rules

  @Test
  public void aGuestsEmailMustStayValid() throws Exception {
    // An update that sets an invalid email is refused with the guest email message, while a valid
    // email is saved.
    page(guest, ws, "id", guest.getId(), "opUpdate", "true", "email", "not-an-email");
    assertFalse(submit(new EditMemberHandler()));
    assertEquals(msg("jcmsplugin.collaborativespace.guestaccounts.member-controller.error.no-valid-email"), warning());
    page(guest, ws, "id", guest.getId(), "opUpdate", "true", "email", "guest@ext.org");
    assertTrue(submit(new EditMemberHandler()));
    assertEquals("guest@ext.org", channel.getMember(guest.getId()).getEmail());
  }

  // ---- a guest cannot administer a workspace

  @Test
  public void aGuestAddedToTheAdministratorsIsRefused() {
    Workspace upd = (Workspace) ws.getUpdateInstance();
    upd.addAdmin(guest);
    // every checked write of a workspace meets the licence first
    assertEquals(msg("jcmsplugin.collaborativespace.msg.edit.cslicense"), upd.checkUpdate(admin).getMessage("en"));
    // the guest rule is the write check of the controller the descriptor declares on workspaces
    Map<String, Object> ctx = new HashMap<String, Object>();
    // Builds the update context the controller reads, then runs only the
    // GuestWorkspaceController's write check. status stays null if no such controller is
    // registered.
    upd.prepareUpdateContext(ctx);
    ControllerStatus status = null;
    for (DataController c : channel.getDataControllers(upd)) {
      if (c instanceof GuestWorkspaceController) {
        status = c.checkWrite(upd, 1, admin, true, ctx);
      }
    }
    // The message names the guest by full name and id.
    assertEquals(msg("jcmsplugin.collaborativespace.data-controller.msg.invalid-guest-wsadmin-detail", guest.getFullName(), guest.getId()),
        status.getMessage("en"));
  }

  // ---- deleting the guest group

  @Test
  public void deletingTheGuestGroupClearsItsVirtualId() {
    // Deleting the guest group clears its virtual-id property, and the manager then finds no
    // group.
    guests.performDelete(channel.getDefaultAdmin());
    assertEquals("", channel.getProperty("$id.jcmsplugin.collaborativespace.guestaccounts.group"));
    assertNull(gam.getGuestAccountsGroup());
  }

  // ---- guest reads

  @Test
  public void aGuestReadsOnlyWhatItsSpacesShare() {
    // A second workspace with its own group, member, content and root category, none of them
    // shared with the guest's space.
    Workspace other = new Workspace();
    channel.load(other);
    Group otherGroup = group("Other", other);
    Member colleague = member("colleague", otherGroup);
    Content here = new Content();
    here.setWorkspace(ws);
    channel.load(here);
    Content there = new Content();
    there.setWorkspace(other);
    channel.load(there);
    Category otherRoot = new Category();
    otherRoot.setParent(channel.getRootCategory());
    channel.load(otherRoot);
    other.getCatSet().add(otherRoot);

    // The guest reads content, groups, members and categories of its own space only, while member
    // reads the other content too. A guest may not create contacts.
    assertTrue(here.canBeReadBy(guest));
    assertFalse(there.canBeReadBy(guest));
    assertTrue(there.canBeReadBy(member));
    assertTrue(defaultGroup.canBeReadBy(guest));
    assertFalse(otherGroup.canBeReadBy(guest));
    assertTrue(member.canBeReadBy(guest));
    assertFalse(colleague.canBeReadBy(guest));
    assertTrue(rootCat.canBeReadBy(guest));
    assertFalse(otherRoot.canBeReadBy(guest));
    assertFalse(guest.canCreateContact());
  }

  // ---- guest home and portal

  @Test
  public void aGuestsHomeIsItsSpace() {
    page(guest, ws);
    // For the guest, the home category becomes rootCat and the default portal becomes cs. For
    // member, the home category passed in comes back unchanged.
    assertSame(rootCat, PolicyManager.getInstance().getHomeCategory(PortalManager.getHomeCategory(), guest));
    assertSame(cs, PolicyManager.getInstance().getDefaultPortal(PortalManager.getDefaultPortal(), guest));
    assertSame(PortalManager.getHomeCategory(), PolicyManager.getInstance().getHomeCategory(PortalManager.getHomeCategory(), member));
  }

  // ---- member searches of a guest

  @Test
  public void aGuestsMemberSearchFindsOnlyTheAccountsOfItsSpaces() {
    Member contact = contact("contact");
    // A contact, even in the space's group, is left out of the guest's results along with
    // outsider, and the extend-search attribute is set to false.
    contact.addGroup(defaultGroup);
    page(guest, ws);
    AllMemberQueryHandler query = new AllMemberQueryHandler();
    ArrayList<String> ids = new ArrayList<String>(query.getIdResultList());
    assertTrue(ids.contains(member.getId()));
    assertFalse(ids.contains(outsider.getId()));
    assertFalse(ids.contains(contact.getId()));
    assertEquals(Boolean.FALSE, channel.getCurrentServletRequest().getAttribute("jcmsplugin.esn.extend-search"));

    page(member, ws);
    // A member's search is not narrowed, so it finds outsider.
    assertTrue(new AllMemberQueryHandler().getIdResultList().contains(outsider.getId()));
  }

  // ---- guest page queries

  @Test
  public void theGuestPagesListTheSpaceGuestsAndWhoMayAddSome() {
    guestManager();
    // getGuestSet lists only the space's guests, and only the guest manager may submit a creation.
    // The modal URL is built for a contact and null for an account, and ws is offered to admin for
    // sign-up.
    assertTrue(gam.getGuestSet(cs).contains(guest));
    assertFalse(gam.getGuestSet(cs).contains(member));
    assertTrue(gam.canSubmitGuestCreation(admin, ws));
    assertFalse(gam.canSubmitGuestCreation(member, ws));
    Member contact = contact("contact");
    assertEquals("plugins/CollaborativeSpacePlugin/jsp/guestAccount/contactTransform/transformContactModal.jsp?wsSrcId=" + ws.getId()
        + "&contact=" + contact.getId(), gam.getTransformContactModalUrl(ws, contact));
    assertNull(gam.getTransformContactModalUrl(ws, member));
    assertTrue(gam.getSignupWorkspaceSet(admin, false, false).contains(ws));
  }
}
