/*
 * Covers the branches beneath the guest jobs: steps and validation of the creation form, who may
 * create guests, conversion requests, the member controller rules, the workspace-admin controller,
 * upkeep of the guest group, property-driven read rights, choice of home and portal, the
 * member-query filter and the manager's helper queries. otherSpace makes further spaces,
 * checkUpdate runs checked member updates with a mock request, and checkAdmins isolates the write
 * check of GuestWorkspaceController. Several property changes are reset in finally blocks.
 */
package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DataController;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.controller.GuestWorkspaceController;
import com.daldator.jcmsplugin.collaborativespace.guest.filter.GuestAccountMemberQueryFilter;
import com.daldator.jcmsplugin.collaborativespace.guest.handler.GuestConvHandler;
import com.daldator.jcmsplugin.collaborativespace.guest.handler.GuestCreaHandler;

import generated.CollaborativeSpace;
import generated.GuestConv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules and branches the guest jobs rest on. */
public class CSGuestRulesTest extends CSGuestTestBase {

  private static final GuestAccountManager gam = GuestAccountManager.getInstance();

  /** A second open space, with its root category and default group, holding the member given. */
  private CollaborativeSpace otherSpace(Member in) {
    Workspace other = new Workspace();
    // The nano-time suffix keeps titles distinct when one test makes several spaces.
    other.setTitle("Other " + System.nanoTime());
    channel.load(other);
    Group g = group("Members", other);
    // The new group becomes the workspace's default group, which tests read back through
    // getDefaultGroup.
    other.setDefaultGroup(g);
    Category root = new Category();
    root.setParent(channel.getRootCategory());
    channel.load(root);
    other.getCatSet().add(root);
    // A null member leaves the group empty, so no fixture belongs to the new space.
    if (in != null) {
      in.addGroup(g);
    }
    return space(other, root, "public", "free");
  }

  /**
   * Runs a checked update of updated by the given member, with a mock request built from params
   * stored under "request". This lets controllers read flags such as forceRemoveFromGuests.
   */
  private ControllerStatus checkUpdate(Member updated, Member by, String... params) {
    Map<String, Object> ctx = new HashMap<String, Object>();
    ctx.put("request", PageMock.request(params));
    return updated.checkUpdate(by, ctx);
  }

  // ---- the creation form

  @Test
  public void theCreationFormRefusesABadEmailOrNoGroupAndStaysOnItsLastStep() throws Exception {
    guestManager();
    // A bad email at the last step fails with the email message and keeps the handler on STEP_3.
    // Without collabGroupId the form fails with the no-group message.
    page(admin, ws, "formStep", "3", "opFinish", "true", "name", "Bad Mail", "email", "bad-mail", "wsSrcId", ws.getId(), "collabGroupId",
        defaultGroup.getId());
    GuestCreaHandler handler = new GuestCreaHandler();
    assertFalse(submit(handler));
    assertEquals(msg("jcmsplugin.collaborativespace.guestaccounts.member-controller.error.no-valid-email"), warning());
    assertEquals(GuestCreaHandler.STEP_3, handler.getFormStep());

    page(admin, ws, "formStep", "3", "opFinish", "true", "name", "No Group", "email", "nogroup@ext.org", "wsSrcId", ws.getId());
    assertFalse(submit(new GuestCreaHandler()));
    assertEquals(msg("jcmsplugin.collaborativespace.guestaccounts.request-controller.error.no-group"), warning());
  }

  @Test
  public void aKnownMemberIsProposedAndAnAccountChosenIsEnrolledInTheSpace() throws Exception {
    guestManager();
    // Step 0 with an existing member's name stops at STEP_1 and proposes that member.
    page(admin, ws, "formStep", "0", "opNext", "true", "name", outsider.getName(), "wsSrcId", ws.getId());
    GuestCreaHandler handler = new GuestCreaHandler();
    submit(handler);
    assertEquals(GuestCreaHandler.STEP_1, handler.getFormStep());
    assertTrue(handler.getContactSet().contains(outsider));

    // Finishing with proposedMemberId enrols the existing account through the enrol handler set
    // below instead of creating a guest. The account joins the space's group, stays a non-guest,
    // and a modal redirect to the space's members page is set.
    page(admin, ws, "formStep", "3", "opFinish", "true", "proposedMemberId", outsider.getId(), "wsSrcId", ws.getId(), "collabGroupId",
        defaultGroup.getId());
    handler = new GuestCreaHandler();
    handler.setEnrollHandler(new EnrollMembersHandler());
    assertTrue(submit(handler));
    assertTrue(channel.getMember(outsider.getId()).belongsToGroup(defaultGroup));
    assertFalse(channel.getMember(outsider.getId()).isGuest());
    assertEquals(cs.getDisplayUrl(handler.getUserLocale()) + "?jsp=plugins/CollaborativeSpacePlugin/jsp/members.jsp",
        channel.getCurrentServletRequest().getAttribute("modal.redirect"));
  }

  @Test
  public void withoutGuestRightsOrOutsideAnOpenSpaceTheFormIsRefused() {
    // Before guestManager() admin may not create guests and member may not request them.
    // Afterwards admin may create guests only in ws, and not while ws is closed or the feature is
    // disabled.
    assertFalse(gam.canCreateGuest(admin, ws));
    assertFalse(gam.canRequestGuestCreation(member, ws));
    guestManager();
    assertTrue(gam.canCreateGuest(admin, ws));
    assertFalse(gam.canCreateGuest(admin, channel.getDefaultWorkspace()));
    ws.setClosed(true);
    assertFalse(gam.canCreateGuest(admin, ws));
    ws.setClosed(false);
    props("jcmsplugin.collaborativespace.guestaccounts.enabled", "false");
    assertFalse(gam.canCreateGuest(admin, ws));
  }

  // ---- conversion

  @Test
  public void onlyAContactIsConvertedAndARequestedConversionWaitsForItsAcceptance() throws Exception {
    guestManager();
    // member is an account, not a contact, so its conversion is refused with the not-a-contact
    // message.
    page(admin, ws, "contact", member.getId(), "opFinish", "true", "collabGroupId", defaultGroup.getId());
    assertFalse(submit(new GuestConvHandler()));
    assertEquals(msg("jcmsplugin.collaborativespace.guestaccounts.transformation-request-controller.error.not-a-contact"), warning());

    // requester, a workspace admin in no group, files a conversion request with pstatus -200. The
    // contact stays a contact and requester is flagged with a new request.
    Member requester = member("requester", null);
    ws.addAdmin(requester);
    props("$id.GuestRequest.workspace", ws.getId());
    Member contact = contact("contact");
    page(requester, ws, "contact", contact.getId(), "opFinish", "true", "pstatus", "-200", "collabGroupId", defaultGroup.getId());
    assertFalse(submit(new GuestConvHandler()));
    assertEquals(Boolean.TRUE, requester.getExtraInfo("guest-account-contact-transform-request.new"));
    assertTrue(channel.getMember(contact.getId()).isContact());
    GuestConv request = null;
    for (GuestConv r : channel.getAllDataSet(GuestConv.class)) {
      if (contact.equals(r.getContact())) {
        request = r;
      }
    }
    // Moving the request to status 60 converts the contact into a guest and alerts requester.
    GuestConv accepted = (GuestConv) request.getUpdateInstance();
    accepted.setPstatus(60);
    assertTrue(accepted.checkAndPerformUpdate(channel.getDefaultAdmin()).isOK());
    assertTrue(channel.getMember(contact.getId()).belongsToGroup(guests));
    assertTrue(alerts(requester).contains("contact-to-guest"));
  }

  // ---- member rules

  @Test
  public void aGuestCreatesNoContactAndLeavesTheGuestsOnlyWhenForced() {
    // A new member with usage 1, created by the guest, is refused with the contact-creation
    // message.
    Member contact = new Member();
    contact.setName("Contact");
    contact.setUsage(1);
    assertEquals(msg("jcmsplugin.collaborativespace.guestaccounts.member-controller.error.contact-creation-forbidden"),
        contact.checkCreate(guest).getMessage("en"));

    // Removing the guests group from a guest only warns, unless the request carries
    // forceRemoveFromGuests set to true.
    Member leaving = (Member) guest.getUpdateInstance();
    leaving.removeGroup(guests);
    assertEquals(msg("jcmsplugin.collaborativespace.guestaccounts.member-controller.warning.guest-group-removal"),
        checkUpdate(leaving, channel.getDefaultAdmin()).getMessage("en"));
    assertTrue(checkUpdate(leaving, channel.getDefaultAdmin(), "forceRemoveFromGuests", "true").isOK());
  }

  @Test
  public void aGuestStaysOutOfTheGroupsOfWorkspacesThatAreNotSpaces() {
    // Joining a group of a plain workspace, not a space, is refused for a guest. The message names
    // the group as its name followed by its id in parentheses.
    Workspace plain = new Workspace();
    channel.load(plain);
    Group plainGroup = group("Staff", plain);
    Member moved = (Member) guest.getUpdateInstance();
    moved.addGroup(plainGroup);
    assertEquals(msg("jcmsplugin.collaborativespace.guestaccounts.member-controller.error.account-already-in-workspaces",
        "Staff (" + plainGroup.getId() + ")"), checkUpdate(moved, channel.getDefaultAdmin()).getMessage("en"));
  }

  @Test
  public void anLdapSyncOrTheFeatureOffSkipsTheGuestChecks() {
    // The same invalid email passes when the context flags an LDAP sync, fails on a normal update
    // and passes again once the feature is disabled.
    Member badMail = (Member) guest.getUpdateInstance();
    badMail.setEmail("bad");
    Map<String, Object> ctx = new HashMap<String, Object>();
    ctx.put("isSyncLdap", Boolean.TRUE);
    assertTrue(badMail.checkUpdate(channel.getDefaultAdmin(), ctx).isOK());
    assertTrue(checkUpdate(badMail, channel.getDefaultAdmin()).hasFailed());
    props("jcmsplugin.collaborativespace.guestaccounts.enabled", "false");
    assertTrue(checkUpdate(badMail, channel.getDefaultAdmin()).isOK());
  }

  // ---- administrators

  private ControllerStatus checkAdmins(Workspace upd, int op) {
    // Runs only the GuestWorkspaceController's write check on upd with the given op, as admin, and
    // returns null when no such controller is registered.
    Map<String, Object> ctx = new HashMap<String, Object>();
    upd.prepareUpdateContext(ctx);
    for (DataController c : channel.getDataControllers(upd)) {
      if (c instanceof GuestWorkspaceController) {
        return c.checkWrite(upd, op, admin, true, ctx);
      }
    }
    return null;
  }

  @Test
  public void onlyAGuestNewlyMadeAdminIsRefusedAndUnreadableGuestsAreNotNamed() {
    // The guest is an admin before the update copy is made, so the check accepts op 1 and refuses
    // op 0.
    ws.addAdmin(guest);
    Workspace upd = (Workspace) ws.getUpdateInstance();
    assertTrue(checkAdmins(upd, 1).isOK());
    assertTrue(checkAdmins(upd, 0).hasFailed());
    // With stranger, a guest of another space, as the logged member, the message omits the guest's
    // name and id, because stranger cannot read that guest.
    Member stranger = member("stranger", otherSpace(null).getWorkspace().getDefaultGroup());
    stranger.addGroup(guests);
    page(stranger, null);
    assertEquals(msg("jcmsplugin.collaborativespace.data-controller.msg.invalid-guest-wsadmin"), checkAdmins(upd, 0).getMessage("en"));
    // A property turns the check off, and it is restored in finally.
    props("jcmsplugin.collaborativespace.data-controller.invalid-guest-wsadmin.enable", "false");
    try {
      assertTrue(checkAdmins(upd, 0).isOK());
    } finally {
      props("jcmsplugin.collaborativespace.data-controller.invalid-guest-wsadmin.enable", "true");
    }
  }

  // ---- another group

  @Test
  public void deletingAnotherGroupKeepsTheGuestGroup() {
    // Deleting an ordinary group leaves the manager's guest group unchanged.
    group("Temporary", ws).performDelete(channel.getDefaultAdmin());
    assertSame(guests, gam.getGuestAccountsGroup());
  }

  // ---- reads

  @Test
  public void aGuestReadsWorkspacesOpenToGuestsAndTheLandingPageButNoContact() {
    // The guest belongs to neither space, so both contents start unreadable. Ignoring the Content
    // type opens the first, then the open-to-guest and landing-page properties each open one
    // workspace.
    CollaborativeSpace open = otherSpace(null);
    CollaborativeSpace landing = otherSpace(null);
    Content inOpen = new Content();
    inOpen.setWorkspace(open.getWorkspace());
    channel.load(inOpen);
    Content inLanding = new Content();
    inLanding.setWorkspace(landing.getWorkspace());
    channel.load(inLanding);
    assertFalse(inOpen.canBeReadBy(guest));
    assertFalse(inLanding.canBeReadBy(guest));
    props("jcmsplugin.collaborativespace.guestaccounts-rpf.ignore-publication-type.content", "com.daldator.jcms.Content");
    try {
      assertTrue(inOpen.canBeReadBy(guest));
    } finally {
      props("jcmsplugin.collaborativespace.guestaccounts-rpf.ignore-publication-type.content", "");
    }
    props("jcmsplugin.collaborative-space.ws-open-to-guest.open", open.getWorkspace().getId(),
        "$id.jcmsplugin.collaborativespace.guestaccounts.homepage-ws", landing.getWorkspace().getId());
    try {
      assertTrue(inOpen.canBeReadBy(guest));
      assertTrue(inLanding.canBeReadBy(guest));
    } finally {
      props("jcmsplugin.collaborative-space.ws-open-to-guest.open", "");
    }
    // A contact in the guest's own space stays unreadable to it, while the default admin still
    // reads the content.
    Member contact = contact("contact");
    contact.addGroup(defaultGroup);
    assertFalse(contact.canBeReadBy(guest));
    assertTrue(inOpen.canBeReadBy(channel.getDefaultAdmin()));
  }

  @Test
  public void guestsSharingOnlyTheLandingPageDoNotSeeEachOther() {
    // Both guests share only the landing space. They see each other until it becomes the landing
    // page, and again once guest-visible-by-guest is true.
    CollaborativeSpace landing = otherSpace(guest);
    Member otherGuest = member("otherguest", landing.getWorkspace().getDefaultGroup());
    otherGuest.addGroup(guests);
    assertTrue(otherGuest.canBeReadBy(guest));
    props("$id.jcmsplugin.collaborativespace.guestaccounts.homepage-ws", landing.getWorkspace().getId());
    assertFalse(otherGuest.canBeReadBy(guest));
    props("jcmsplugin.collaborativespace.guestaccounts.homepage-ws.guest-visible-by-guest", "true");
    try {
      assertTrue(otherGuest.canBeReadBy(guest));
    } finally {
      props("jcmsplugin.collaborativespace.guestaccounts.homepage-ws.guest-visible-by-guest", "false");
    }
  }

  // ---- home and portal

  @Test
  public void aLandingPageWorkspaceIsEveryGuestsHomeAndAGuestWithoutFeatureKeepsTheSitePortal() {
    CollaborativeSpace landing = otherSpace(null);
    // With a landing workspace set, a guest's home is the root category and its default portal is
    // the landing space, even when null is passed in. With the feature off, the site portal passed
    // in is kept.
    landing.getWorkspace().setHomePortal(landing);
    props("$id.jcmsplugin.collaborativespace.guestaccounts.homepage-ws", landing.getWorkspace().getId());
    page(guest, ws);
    assertSame(channel.getRootCategory(), PolicyManager.getInstance().getHomeCategory(PortalManager.getHomeCategory(), guest));
    assertSame(landing, PolicyManager.getInstance().getDefaultPortal(null, guest));

    props("jcmsplugin.collaborativespace.guestaccounts.enabled", "false");
    PortalInterface site = PortalManager.getDefaultPortal();
    assertSame(site, PolicyManager.getInstance().getDefaultPortal(site, guest));
  }

  // ---- member searches

  @Test
  public void aGuestsPagesOfMembersAreReducedAndAChosenGroupIsKept() {
    // Given member, disabled and outsider, the filter keeps only member for the guest.
    Member disabled = member("disabled", defaultGroup);
    disabled.setPassword("x");
    page(guest, ws);
    AllMemberQueryHandler query = new AllMemberQueryHandler();
    PageResult<Member> page = new PageResult<Member>(new ArrayList<Member>(Arrays.asList(member, disabled, outsider)), 10);
    page = new GuestAccountMemberQueryFilter().filterPageResult(query, page, new HashMap<String, Object>());
    assertEquals(Arrays.asList(member), page.getResultList());
    // The page starts with three members and a total of 10. Only member survives, and the expected
    // total of 8 is 10 less the two removed, flagged as not accurate.
    assertEquals(8, page.getTotalSize());
    assertFalse(page.isTotalAccurate());

    query = new AllMemberQueryHandler();
    // With a group id chosen, the query is kept to that group, so member, once added to followers,
    // is the only result.
    query.setGids(new String[] { followers.getId() });
    member.addGroup(followers);
    assertEquals(Arrays.asList(member.getId()), query.getIdResultList());
  }

  // ---- page queries

  @Test
  public void theGroupsOfferedAreThoseOfTheAuthorsSpacesAndEmailsMatchInAnyCase() {
    Group foreign = otherSpace(null).getWorkspace().getDefaultGroup();
    // cleanGroups keeps only the ids of groups in the author's spaces and can return an empty
    // array. getDefaultGroup gives ws's default group, email lookup ignores case,
    // getOtherMembersFromEmail excludes the member given, and requests are hosted in the default
    // workspace.
    assertArrayEquals(new String[] { defaultGroup.getId() }, gam.cleanGroups(new String[] { defaultGroup.getId(), foreign.getId() }, admin));
    assertEquals(0, gam.cleanGroups(new String[] { foreign.getId() }, admin).length);
    assertEquals(defaultGroup.getId(), gam.getDefaultGroup(ws.getId(), admin));
    assertTrue(gam.getMembersFromEmail(guest.getEmail().toUpperCase(), false).contains(guest));
    assertFalse(gam.getOtherMembersFromEmail(guest, guest.getEmail(), false).contains(guest));
    assertSame(channel.getDefaultWorkspace(), gam.getRequestHostingWorkspace());
  }

  @Test
  public void closedSpacesAndModelsOfferNoGuestAndAGuestsDefaultSpaceIsAnOpenOne() {
    // Closing the space drops it from admin's sign-up set unless the third argument is true. The
    // guest's default space is cs, the open one, not the closed space it also belongs to.
    CollaborativeSpace closed = otherSpace(guest);
    closed.getWorkspace().addAdmin(admin);
    assertTrue(gam.getSignupWorkspaceSet(admin, false, false).contains(closed.getWorkspace()));
    closed.getWorkspace().setClosed(true);
    assertFalse(gam.getSignupWorkspaceSet(admin, false, false).contains(closed.getWorkspace()));
    assertTrue(gam.getSignupWorkspaceSet(admin, false, true).contains(closed.getWorkspace()));
    assertSame(cs, gam.getDefaultCollaborativeSpace(guest, "en"));
  }
}
