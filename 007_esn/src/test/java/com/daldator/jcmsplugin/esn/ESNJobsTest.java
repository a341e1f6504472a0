/*
 * Exercises the social network features end to end by building members, connections, publications
 * and mails, then reading the stored state back. Each test drives the `esn` manager directly or
 * posts form handlers as a chosen member, then checks esn, the channel or the database. The
 * members alice, bob and carol, the workspace ws, the channel and esn are set up outside these
 * tests and used by all of them. Permission rules are checked by posting as a member who should be
 * refused, then asserting that nothing changed. Alarms are rung by hand with ringAll, so purges
 * and reminders run before the asserts that check them.
 */
package com.daldator.jcmsplugin.esn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.ajax.MemberCtxMenu;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.util.Util;

import generated.EditMemberCategoriesHandler;
import generated.EditMicroBloggingHandler;
import generated.EditMemberProfileHandler;
import generated.MemberCategories;
import generated.MemberJob;
import generated.MemberProfile;
import generated.PortletJsp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

/** One test a job of the top package, played as the host plays it. */
public class ESNJobsTest extends ESNTestBase {

  @Test
  public void startUp() throws Exception {
    // Every view id in PORTLET_ALL_VIDS must map to a stored PortletJsp whose JSP equals the
    // jcmsplugin.esn.jsp.<vid> property. The vid is the assert message, so a failure names the
    // portlet.
    for (String vid : ESNConstants.PORTLET_ALL_VIDS) {
      PortletJsp portlet = channel.getData(PortletJsp.class, vid);
      assertNotNull(vid, portlet);
      assertEquals(channel.getProperty("jcmsplugin.esn.jsp." + vid), portlet.getJsp());
    }
    PortletJsp box = channel.getData(PortletJsp.class, ESNConstants.PORTLET_LINKS_VID);
    assertEquals("box.esnSkin", box.getSkin());
    // Exactly one purge alarm is registered after start-up.
    assertEquals(1, channel.getAlarmManager(MemberActivityManager.PURGE_ALARM).getAllAlarms().size());
    // a second start makes no new portlet
    String id = box.getId();
    // Running the store-load listener again must reuse the links portlet, so its property still
    // holds the first id.
    new ESNChannelListener().initAfterStoreLoad();
    assertEquals(id, channel.getProperty(ESNConstants.PORTLET_LINKS_VID));
  }

  @Test
  public void connectFollowAndGraph() throws Exception {
    // alice–bob and bob–carol form a chain of two links with bob in the middle, which the path and
    // common-connection checks rely on.
    esn.connectMember(alice, bob);
    esn.connectMember(bob, carol);
    assertTrue(esn.isConnected(alice, bob));
    // A connection holds in both directions.
    assertTrue(esn.isConnected(bob, alice));
    // A connection also makes alice a follower of bob, unlike followMember below, which is
    // one-way.
    assertTrue(esn.isFollowing(alice, bob));
    // findPath lists the members from start to end inclusive: alice to carol goes through bob, so
    // three members.
    assertEquals(Arrays.asList(alice, bob, carol), esn.findPath(alice, carol));
    assertEquals(new HashSet<Member>(Arrays.asList(bob)), esn.getCommonConnectionSet(alice, carol));
    // stored on both sides
    assertTrue(esn.getMemberData(alice).getConnectionSet().contains(bob.getId()));
    assertTrue(esn.getMemberData(bob).getConnectionSet().contains(alice.getId()));

    // alice follows carol
    esn.followMember(carol, alice);
    // followMember takes the followed member first and the follower second, so alice now follows
    // carol but not the reverse.
    assertTrue(esn.isFollowing(alice, carol));
    assertFalse(esn.isFollowing(carol, alice));
    assertTrue(esn.getFollowerSet(carol).contains(alice));
    // Unfollowing removes only the follow link; the two were never connected.
    esn.unfollowMember(carol, alice);
    assertFalse(esn.isFollowing(alice, carol));
  }

  @Test
  public void suggestions() throws Exception {
    esn.connectMember(alice, bob);
    esn.connectMember(bob, carol);
    // carol is suggested to alice as a connection of her connection bob.
    assertTrue(esn.findConnectionSuggestionSet(alice, 10).contains(carol));

    // Rejecting a suggestion stores carol's id in alice's rejected set, which the suggestion
    // search then leaves out.
    post(alice, MemberConnectionHandler.class, "opDeleteSuggestion", "true", "suggestionId", carol.getId());
    assertTrue(esn.getMemberData(alice).getRejectedSuggestionSet().contains(carol.getId()));
    assertFalse(esn.findConnectionSuggestionSet(alice, 10).contains(carol));

    // Resetting empties the rejected set, so carol is suggested again.
    post(alice, MemberConnectionHandler.class, "opResetSuggestion", "true");
    assertTrue(esn.getMemberData(alice).getRejectedSuggestionSet().isEmpty());
    assertTrue(esn.findConnectionSuggestionSet(alice, 10).contains(carol));

    // Adding a suggestion connects the two directly, with no request step.
    post(alice, MemberConnectionHandler.class, "opAddSuggestion", "true", "suggestionId", carol.getId());
    assertTrue(esn.isConnected(alice, carol));
  }

  @Test
  public void connectionRequests() throws Exception {
    // The message carries markup so the test can check that it is stored HTML-escaped.
    post(alice, EditMemberConnectionRequestHandler.class, "opCreate", "true", "member", bob.getId(), "message", "Hi <b>Bob</b>");
    MemberConnectionRequest mcr = esn.getMemberConnectionRequest(alice, bob);
    assertNotNull(mcr);
    assertEquals("Hi &lt;b&gt;Bob&lt;/b&gt;", mcr.getMessage());
    // Creating a request alerts only its target and does not connect anyone.
    assertEquals(Arrays.asList("connection-request"), alerts(bob));
    assertFalse(esn.isConnected(alice, bob));

    // bob accepts: connected, alice told, the request's alerts gone
    post(bob, EditMemberConnectionRequestHandler.class, "opUpdate", "true", "id", mcr.getId(), "requestStatus", "1");
    assertTrue(esn.isConnected(alice, bob));
    assertEquals(Arrays.asList("connection-accepted"), alerts(alice));
    assertTrue(alerts(bob).isEmpty());

    // carol refuses alice's request: not connected, alice told
    post(alice, EditMemberConnectionRequestHandler.class, "opCreate", "true", "member", carol.getId(), "message", "Hi");
    MemberConnectionRequest toCarol = esn.getMemberConnectionRequest(alice, carol);
    // requestStatus 2 declines. alice's alerts then hold both outcomes in order, the earlier
    // acceptance first.
    post(carol, EditMemberConnectionRequestHandler.class, "opUpdate", "true", "id", toCarol.getId(), "requestStatus", "2");
    assertFalse(esn.isConnected(alice, carol));
    assertEquals(Arrays.asList("connection-accepted", "connection-declined"), alerts(alice));
  }

  @Test
  public void disconnect() throws Exception {
    // Dan is a contact whose only connection will be alice, which the delete case below relies on.
    Member contact = contact("Dan");
    esn.connectMember(alice, bob);
    esn.connectMember(alice, contact);
    // Disconnecting removes the link on both sides, and also the follow that the connection
    // brought.
    post(alice, DisconnectHandler.class, "member", alice.getId(), "target", bob.getId(), "opDisconnect", "true");
    assertFalse(esn.isConnected(alice, bob));
    assertFalse(esn.isConnected(bob, alice));
    assertFalse(esn.isFollowing(alice, bob));

    // the contact's last connection removed with it: the contact is deleted
    post(alice, DisconnectHandler.class, "member", alice.getId(), "target", contact.getId(), "opDisconnectAndRemove", "true");
    assertFalse(esn.isConnected(alice, contact));
    // alice was the contact's only connection, so opDisconnectAndRemove deleted it from the
    // channel.
    assertNull(channel.getMember(contact.getId()));

    // carol may not disconnect alice from bob
    esn.connectMember(alice, bob);
    // carol is neither party to the connection, so the handler is flagged forbidden and the
    // connection stays.
    DisconnectHandler h = post(carol, DisconnectHandler.class, "member", alice.getId(), "target", bob.getId(), "opDisconnect", "true");
    assertTrue(h.isForbidden());
    assertTrue(esn.isConnected(alice, bob));
  }

  @Test
  public void externalContacts() throws Exception {
    // The feature flag is set and alice's profile created before the permission check.
    props("jcmsplugin.esn.external-contacts", "true");
    esn.getMemberProfile(alice, true);
    assertTrue(esn.canCreateExternalContacts(alice));
    Category expertise = category("Java", channel.getRootCategory());
    // The nanoTime suffix gives a name no existing member has, so the check step finds no match.
    String name = "Zed" + System.nanoTime();

    // check step: no member of that name, so the wizard goes to the info step
    PageMock.open(alice, "opNext", "true", "formStep", "0", "name", name, "email", name + "@example.org");
    // Step 0 with opNext runs the name check; with no match it moves on to the info step.
    AddContactHandler wizard = new AddContactHandler();
    PageMock.submit(wizard);
    assertEquals(AddContactHandler.STEP_INFO, wizard.getFormStep());

    // Step 2 with opCreate makes the contact. It connects the contact to alice because
    // addToMyContacts is true, and files it under the cids category.
    wizard = post(alice, AddContactHandler.class, "opCreate", "true", "formStep", "2", "name", name, "email", name + "@example.org",
        "addToMyContacts", "true", "cids", expertise.getId());
    Member created = wizard.getMember();
    assertTrue(created.isContact());
    assertTrue(esn.isConnected(alice, created));
    assertEquals(new HashSet<Category>(Arrays.asList(expertise)), esn.getMemberCategories(created).getCategorySet());

    // the same name again: the check step proposes the contact
    PageMock.open(alice, "opNext", "true", "formStep", "0", "name", name);
    wizard = new AddContactHandler();
    PageMock.submit(wizard);
    // A member with that name now exists, so the check step stops at the propositions step and
    // lists it.
    assertEquals(AddContactHandler.STEP_PROPOSITIONS, wizard.getFormStep());
    assertTrue(wizard.getContactSet().contains(created));

    // connect the contact with alice's other contacts only
    Member other = contact("Eve");
    esn.connectMember(alice, other);
    // Linking is allowed only to alice's own connections. other is one of them and bob is not, so
    // only the first post connects.
    post(alice, ConnectContactHandler.class, "id", created.getId(), "opConnect", "true", "targets", other.getId());
    post(alice, ConnectContactHandler.class, "id", created.getId(), "opConnect", "true", "targets", bob.getId());
    assertTrue(esn.isConnected(created, other));
    assertFalse(esn.isConnected(created, bob));
    // a contact alice has no connection with is not linked to her contacts
    Member stranger = contact("Fred");
    esn.connectMember(bob, stranger);
    // stranger is bob's connection, not alice's, so alice may not link it, even to one of her own
    // connections.
    post(alice, ConnectContactHandler.class, "id", stranger.getId(), "opConnect", "true", "targets", other.getId());
    assertFalse(esn.isConnected(stranger, other));
  }

  @Test
  public void notesOnContacts() throws Exception {
    Member dan = contact("Dan");
    esn.connectMember(alice, dan);
    // dan is a contact connected to alice; bob is neither a contact nor connected to her, so he
    // gets no note.
    assertTrue(esn.canAddNote(alice, dan));
    assertFalse(esn.canAddNote(alice, bob));

    // (no minimum time: the note's activity is not merged into the connection's)
    props("jcmsplugin.esn.activity.min-time", "0");
    // mid names the member the note is about; the note's author is the poster, alice.
    post(alice, EditMemberNoteHandler.class, "opCreate", "true", "mid", dan.getId(), "text", "Met at the fair");
    List<MemberNote> notes = esn.getAllMemberNoteList(dan);
    assertEquals(1, notes.size());
    MemberNote note = notes.get(0);
    assertEquals(alice, note.getAuthor());
    assertEquals("Met at the fair", note.getText());
    assertEquals(1, activities(alice, "jcmsplugin.esn.activity.contact.note").size());
    assertTrue(esn.canEditNote(note, alice));
    assertFalse(esn.canEditNote(note, bob));
    // bob, not connected to dan, may neither add a note nor change or delete alice's
    post(bob, EditMemberNoteHandler.class, "opCreate", "true", "mid", dan.getId(), "text", "Mine");
    post(bob, EditMemberNoteHandler.class, "opUpdate", "true", "id", note.getId(), "text", "Mine");
    post(bob, EditMemberNoteHandler.class, "opUpdate", "true", "id", note.getId(), "text", "Mine", "author", bob.getId());
    post(bob, EditMemberNoteHandler.class, "opDelete", "true", "id", note.getId());
    assertEquals(1, esn.getAllMemberNoteList(dan).size());
    assertEquals("Met at the fair", esn.getAllMemberNoteList(dan).get(0).getText());
    assertEquals(alice, esn.getAllMemberNoteList(dan).get(0).getAuthor());

    // As the note's author, alice may update it and then delete it.
    post(alice, EditMemberNoteHandler.class, "opUpdate", "true", "id", note.getId(), "text", "Met twice");
    assertEquals("Met twice", esn.getAllMemberNoteList(dan).get(0).getText());
    post(alice, EditMemberNoteHandler.class, "opDelete", "true", "id", note.getId());
    assertTrue(esn.getAllMemberNoteList(dan).isEmpty());
  }

  @Test
  public void profileLinks() throws Exception {
    // Creating a link as alice adds it to her link list.
    post(alice, EditMemberLinkHandler.class, "opCreate", "true", "title", "Blog", "url", "https://blog.example.org");
    List<MemberLink> links = esn.getMemberLinkList(alice);
    assertEquals(1, links.size());
    assertEquals("https://blog.example.org", links.get(0).getUrl());

    post(alice, EditMemberLinkHandler.class, "opCreate", "true", "title", "", "url", "https://x.example.org");
    // An empty title is rejected with a warning and stores nothing, as the later count of one link
    // shows.
    assertEquals("The link needs a title.", warning());
    // The url must start with one of the four allowed schemes, so a javascript: url is refused.
    post(alice, EditMemberLinkHandler.class, "opCreate", "true", "title", "Bad", "url", "javascript:alert(1)");
    assertEquals("The link must start with http:, https:, ftp: or mailto:.", warning());
    // bob may not edit alice's link, not even by posting himself as its author; alice may
    post(bob, EditMemberLinkHandler.class, "opUpdate", "true", "id", links.get(0).getId(), "title", "Mine");
    post(bob, EditMemberLinkHandler.class, "opUpdate", "true", "id", links.get(0).getId(), "title", "Mine", "author", bob.getId());
    // Still one link: neither the invalid creates nor bob's updates stored anything.
    assertEquals(1, esn.getMemberLinkList(alice).size());
    assertEquals("Blog", esn.getMemberLinkList(alice).get(0).getTitle());
    post(alice, EditMemberLinkHandler.class, "opUpdate", "true", "id", links.get(0).getId(), "title", "Journal");
    assertEquals("Journal", esn.getMemberLinkList(alice).get(0).getTitle());
  }

  @Test
  public void fullProfileEdit() throws Exception {
    Category expertise = category("Cooking", channel.getRootCategory());
    // The composite handler runs inside a page opened as alice, in workspace ws.
    JcmsContext ctx = PageMock.open(alice);
    ctx.setWorkspace(ws);
    EditMemberHandler memberFH = new EditMemberHandler();
    memberFH.setId(alice.getId());
    memberFH.setOpUpdate("true");
    memberFH.setJobTitle("Chef");
    EditMemberProfileHandler profileFH = new EditMemberProfileHandler();
    profileFH.setIntroduction("Hello, I cook.");
    EditMemberCategoriesHandler categoriesFH = new EditMemberCategoriesHandler();
    // The composite wraps the member, profile and categories handlers. The category ids go through
    // its own cids setter, not through categoriesFH.
    EditFullProfileHandler full = new EditFullProfileHandler();
    full.setMemberFH(memberFH);
    full.setProfileFH(profileFH);
    full.setCategoriesFH(categoriesFH);
    full.setCategoriesFH_cids(new String[] { expertise.getId() });
    full.setRedirect("profile.jsp");
    // validate alone applies the changes: no perform call follows, yet the member, profile and
    // categories are all updated.
    assertTrue(full.validate());

    assertEquals("Chef", alice.getJobTitle());
    MemberProfile profile = esn.getMemberProfile(alice);
    assertEquals("Hello, I cook.", profile.getIntroduction());
    // The profile takes the member's full name as its title and the member as its author.
    assertEquals(alice.getFullName(), profile.getTitle());
    assertEquals(alice, profile.getAuthor());
    MemberCategories cats = esn.getMemberCategories(alice);
    assertEquals(new HashSet<Category>(Arrays.asList(expertise)), cats.getCategorySet());
    // The redirect set before validation is kept.
    assertEquals("profile.jsp", full.getRedirect());
  }

  @Test
  public void memberDeleteAndRename() throws Exception {
    // The flag true creates the profile when there is none; profilePageHelpers shows that without
    // it the call returns null.
    MemberProfile profile = esn.getMemberProfile(bob, true);
    esn.connectMember(bob, alice);
    MemberCategories cats = categories(bob, category("Sailing", channel.getRootCategory()));
    job(bob, "Skipper", date(2001), null).performCreate(bob);

    // renamed: the profile and categories titles follow
    Member copy = (Member) bob.getUpdateInstance();
    // The rename goes through an update instance, performed by the admin.
    copy.setFirstName("Robert");
    copy.performUpdate(channel.getDefaultAdmin());
    // After the rename, the profile title equals the new full name and the categories title ends
    // with it.
    assertEquals(bob.getFullName(), esn.getMemberProfile(bob).getTitle());
    assertTrue(esn.getMemberCategories(bob).getTitle().endsWith(bob.getFullName()));

    // Deleting the member also removes its profile, member data, categories and jobs, as the
    // asserts below check.
    bob.performDelete(channel.getDefaultAdmin());
    assertNull(esn.getMemberProfile(bob));
    assertNull(esn.getMemberData(bob));
    assertNull(esn.getMemberCategories(bob));
    assertNull(channel.getData(cats.getId()));
    assertTrue(esn.getMemberJobList(bob).isEmpty());
    assertNull(channel.getData(profile.getId()));
  }

  @Test
  public void jobDates() throws Exception {
    // A start date of 2010 after an end date of 2005 is refused with the date message.
    MemberJob bad = job(alice, "Clerk", date(2010), date(2005));
    assertEquals("The start date must be set and come before the end date.", bad.checkAndPerformCreate(alice).getMessage("en"));
    // A missing start date is refused too.
    assertFalse(job(alice, "Clerk", null, null).checkAndPerformCreate(alice).isOK());
    assertTrue(job(alice, "Clerk", date(2005), date(2010)).checkAndPerformCreate(alice).isOK());
    // A null end date is accepted.
    assertTrue(job(alice, "Manager", date(2011), null).checkAndPerformCreate(alice).isOK());
    List<MemberJob> jobs = esn.getMemberJobList(alice);
    // The list is ordered by latest start first: Manager (2011) comes before Clerk (2005).
    assertEquals(Arrays.asList("Manager", "Clerk"), Arrays.asList(jobs.get(0).getTitle(), jobs.get(1).getTitle()));
  }

  @Test
  public void memberInfoRights() throws Exception {
    MemberProfile profile = esn.getMemberProfile(alice, true);
    // Any member may read a profile; an anonymous reader may only once open-access is set.
    assertTrue(profile.canBeReadBy(bob));
    assertFalse(profile.canBeReadBy((Member) null));
    props("jcmsplugin.esn.member-profile.open-access", "true");
    assertTrue(profile.canBeReadBy((Member) null));

    // an account's info: only the account; a contact's info: the members connected to it
    MemberJob job = job(alice, "Clerk", date(2005), null);
    job.performCreate(alice);
    assertTrue(alice.canWorkOn(job));
    assertFalse(bob.canWorkOn(job));
    Member dan = contact("Dan");
    MemberJob danJob = job(dan, "Baker", date(2005), null);
    danJob.performCreate(channel.getDefaultAdmin());
    // bob may not work on the job of contact dan until he is connected to dan.
    assertFalse(bob.canWorkOn(danJob));
    esn.connectMember(bob, dan);
    assertTrue(bob.canWorkOn(danJob));

    // editing the contact itself: forbidden to bob in the back office, allowed in the front office
    Member danCopy = (Member) dan.getUpdateInstance();
    danCopy.setJobTitle("Baker");
    PageMock.open(bob);
    // Without the inFO request attribute the update is refused; once it is set to true, the same
    // update is allowed.
    assertTrue(danCopy.checkUpdate(bob).isForbidden());
    channel.getCurrentServletRequest().setAttribute("inFO", Boolean.TRUE);
    assertTrue(danCopy.checkUpdate(bob).isOK());
  }

  @Test
  public void expertiseAndGroups() throws Exception {
    Category skills = category("Skills", channel.getRootCategory());
    Category java = category("Java", skills);
    // skills becomes the expertise root, its child java shows among the display roots, and group
    // assignment from expertise is switched on.
    props("jcmsplugin.esn.categories", skills.getId(), "jcmsplugin.esn.group-expertise.assignment", "true");
    assertEquals(new HashSet<Category>(Arrays.asList(skills)), esn.getMemberCategoriesRootSet());
    assertTrue(esn.getMemberCategoriesDisplayRootSet().contains(java));

    // a non-admin may not give a category its groups
    Group javaGroup = new Group();
    // channel.load stores the group so that its id can be set as the category's extra data.
    channel.load(javaGroup);
    Category copy = (Category) java.getUpdateInstance();
    copy.setExtraData(MemberCategoriesManager.GROUPS_CATEGORY_EXTRADATA, javaGroup.getId());
    // bob may not set a category's groups; the admin update that follows does.
    assertTrue(copy.checkUpdate(bob).isForbidden());
    copy.performUpdate(channel.getDefaultAdmin());

    // alice's expertise: indexed, and her groups follow the categories' groups
    MemberCategories mc = new MemberCategories();
    mc.setTitle("Categories");
    mc.setAuthor(alice);
    mc.addCategory(java);
    // Creating the categories publication registers it as alice's, lists her under java and puts
    // her in java's group.
    mc.performCreate(alice);
    assertEquals(mc, esn.getMemberCategories(alice));
    assertTrue(esn.getMemberByCategory(java).contains(alice));
    assertTrue(alice.belongsToGroup(javaGroup));

    // bob may neither rename the expertise root nor a category alice uses
    Category root = (Category) skills.getUpdateInstance();
    root.setName("Talents");
    // Each refusal is told apart by its property key: one for renaming the root, another for
    // renaming a category in use. The admin may do both.
    assertEquals("jcmsplugin.esn.expertise.root-cat-forbidden", root.checkUpdate(bob).getProp());
    Category used = (Category) java.getUpdateInstance();
    used.setName("Kotlin");
    assertEquals("jcmsplugin.esn.expertise.expertise-cat-forbidden", used.checkUpdate(bob).getProp());
    assertTrue(used.checkUpdate(channel.getDefaultAdmin()).isOK());
  }

  @Test
  public void extendedMemberSearch() throws Exception {
    // jobs left out of the member index: only the extended search finds them
    props("jcmsplugin.esn.mbr-index.MemberJob", "false");
    // The unique title means only carol's job can match.
    String title = "Astronaut" + System.nanoTime();
    job(carol, title, date(2001), null).performCreate(carol);

    // a member query of the directory finds carol by her job
    PageMock.open(alice, "searchInMembers", "true");
    // With searchInMembers set, the directory query also searches jobs, so carol is found by a
    // title the member index leaves out.
    AllMemberQueryHandler qh = new AllMemberQueryHandler();
    qh.setText(title);
    assertTrue(qh.getResultSet().contains(carol));
    assertTrue(qh.getIdResultList().contains(carol.getId()));
    // elsewhere it is not extended
    PageMock.open(alice);
    // Without that parameter, the same text does not find carol.
    qh = new AllMemberQueryHandler();
    qh.setText(title);
    assertFalse(qh.getResultSet().contains(carol));

    // members having all the expertise categories asked
    Category c1 = category("Rockets", channel.getRootCategory());
    Category c2 = category("Orbits", channel.getRootCategory());
    categories(carol, c1, c2);
    categories(bob, c1);
    // Only members holding every asked category are kept: carol has both, bob only Rockets.
    assertEquals(new HashSet<Member>(Arrays.asList(carol)), esn.searchMembersByCategories(new String[] { c1.getId(), c2.getId() }));

    // the CSV export: 18 labelled columns, bob's e-mail hidden from alice
    PageMock.open(alice);
    StringWriter out = new StringWriter();
    // LinkedHashSet keeps alice before bob, so the first data row is alice's and the second bob's.
    esn.exportCSV(new LinkedHashSet<Member>(Arrays.asList(alice, bob)), "en", out);
    // Splitting on an optional carriage return handles either line ending. One header plus two
    // members gives three lines.
    String[] lines = out.toString().split("\\r?\\n");
    assertEquals(3, lines.length);
    // The limit -1 keeps trailing empty fields, so empty last columns still count toward the 18.
    assertEquals(18, lines[0].split(";", -1).length);
    // No header label is left as an unresolved ui. key.
    assertFalse(lines[0], lines[0].contains("ui."));
    // Column index 6 holds the e-mail: quoted in alice's own row, empty in bob's row as seen by
    // alice.
    assertEquals("\"" + alice.getEmail() + "\"", lines[1].split(";", -1)[6]);
    assertEquals("", lines[2].split(";", -1)[6]);
    assertEquals(18, lines[2].split(";", -1).length);
  }

  @Test
  public void memberStatus() throws Exception {
    esn.updateMemberStatus(alice, "Hello", null);
    // The pause keeps the two statuses' times apart, so which one is the newest does not rest on a
    // tie.
    Thread.sleep(5);
    esn.updateMemberStatus(alice, "Back to work", null);
    // Returns alice's newest status as read by bob.
    AbstractMicroBlogging last = esn.getMemberStatus(alice, bob);
    assertEquals("Back to work", last.getText());
    assertEquals(channel.getDefaultWorkspace(), last.getWorkspace());
    // The stored title starts with the friendly name and a dash; the English title is a different,
    // localized text.
    assertTrue(last.getTitle().startsWith(alice.getFriendlyName() + " - "));
    assertEquals("Status of " + alice.getFullName(), last.getTitle("en"));
    assertEquals(1, activities(alice, MemberActivityManager.PROP_CREATE_MICROBLOGGING, last).size());

    // deleting the status deletes the author's activities on it
    last.performDelete(alice);
    // Deleting the newest status removes its activities, and the earlier Hello becomes the status
    // returned.
    assertEquals(0, activities(alice, MemberActivityManager.PROP_CREATE_MICROBLOGGING, last).size());
    assertEquals("Hello", esn.getMemberStatus(alice, bob).getText());

    // the status form (in the statuses' workspace) creates only with opMicroBlog=true
    props("jcmsplugin.esn.microblogging.Workspace", ws.getId());
    PageMock.open(bob, "opCreate", "true", "title", "Bob", "text", "Hi").setWorkspace(ws);
    // Without opMicroBlog, the same post creates no status.
    PageMock.submit(new EditMicroBloggingHandler());
    assertNull(esn.getMemberStatus(bob, bob));
    PageMock.open(bob, "opCreate", "true", "opMicroBlog", "true", "title", "Bob", "text", "Hi").setWorkspace(ws);
    PageMock.submit(new EditMicroBloggingHandler());
    assertEquals("Hi", esn.getMemberStatus(bob, bob).getText());
  }

  @Test
  public void statusByMail() throws Exception {
    // A workflow for file documents in ws is set before the mail creates one there.
    ws.setTypeWorkflow(FileDocument.class, WorkflowManager.DEFAULT_WORKFLOW);
    File png = File.createTempFile("beach", ".png");
    // A 4x4 PNG is enough to serve as the attachment.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);

    MailMessage mail = new MailMessage();
    mail.setFrom(alice);
    // The recipient address status+<auth key> ties the mail to alice; the forged mail below uses a
    // bad key.
    mail.setTo("status+" + MailMessage.getAuthKey(alice) + "@example.org");
    mail.setSubject("At the <beach>");
    mail.setWorkspace(ws);
    mail.addTemporaryMultipart(new MailMessage.Part("image/png", png, "beach.png"));
    // fetch returns false when the mail was consumed.
    assertFalse(mail.fetch(new HashMap<String, Object>()));

    // The attachment became a FileDocument authored by alice, in the mail's workspace.
    FileDocument doc = (FileDocument) channel.getDataSet(FileDocument.class).stream()
        .filter(d -> alice.equals(d.getAuthor())).findFirst().get();
    assertEquals(ws, doc.getWorkspace());
    assertEquals("image/png", doc.getContentType());
    // The status text is the escaped subject, a blank line, then the file name.
    assertEquals("At the &lt;beach&gt;\n\n" + doc.getFilename(), esn.getMemberStatus(alice, alice).getText());
    // the document itself left no activity
    assertTrue(activities(alice, "jcmsplugin.esn.activity.create.FileDocument").isEmpty());

    // a wrong key: consumed, no status
    MailMessage forged = new MailMessage();
    forged.setFrom(bob);
    forged.setTo("status+nokey@example.org");
    forged.setSubject("Hacked");
    // A status address with a wrong key is still consumed, yet creates no status.
    assertFalse(forged.fetch(new HashMap<String, Object>()));
    assertNull(esn.getMemberStatus(bob, bob));
    // other mails are not consumed
    MailMessage other = new MailMessage();
    other.setFrom(bob);
    other.setTo("info@example.org");
    assertTrue(other.fetch(new HashMap<String, Object>()));
  }

  @Test
  public void activityStream() throws Exception {
    Content report = new Content();
    report.setTitle("Report");
    report.setWorkspace(ws);
    report.setAuthor(alice);
    report.performCreate(alice);
    // Creating a publication records one create activity.
    assertEquals(1, activities(alice, MemberActivityManager.PROP_CREATE_PUBLICATION, report).size());
    // an update within the minimum time touches the activity instead of adding one
    Content copy = (Content) report.getUpdateInstance();
    copy.setTitle("Report 2");
    copy.performUpdate(alice);
    // Still one activity for the report after the update.
    assertEquals(1, HibernateUtil.query(MemberActivity.class, "dataId", report.getId()).size());
    // a write flagged to skip it leaves none
    Content quiet = new Content();
    quiet.setTitle("Quiet");
    quiet.setAuthor(alice);
    // CTX_SKIP_ACTIVITY set to true in the context map stops the activity from being recorded.
    quiet.performCreate(alice, Util.getHashMap(MemberActivityManager.CTX_SKIP_ACTIVITY, Boolean.TRUE));
    assertTrue(HibernateUtil.query(MemberActivity.class, "dataId", quiet.getId()).isEmpty());
    // deleting the publication deletes its activities, then records the delete
    report.performDelete(alice);
    List<MemberActivity> left = HibernateUtil.query(MemberActivity.class, "dataId", report.getId());
    // The one activity left is the delete record.
    assertEquals(1, left.size());
    assertEquals("jcmsplugin.esn.activity.delete", left.get(0).getProperty());

    // a new connection is recorded
    esn.connectMember(alice, bob);
    assertEquals(1, activities(alice, "jcmsplugin.esn.activity.connect-account", bob).size());

    // the purge alarm deletes the activities older than the retention (90 days)
    MemberActivity old = MemberActivityManager.getInstance().saveActivity(MemberActivityManager.PROP_UPDATE, alice, null, null, "old", false);
    // 100 days in milliseconds is 100*24*3600*1000 = 8,640,000,000, above Integer.MAX_VALUE
    // (2,147,483,647), hence the long 100L. 100 days is past the 90-day retention.
    old.setCdate(new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000));
    HibernateUtil.update(old);
    MemberActivity recent = MemberActivityManager.getInstance().saveActivity(MemberActivityManager.PROP_UPDATE, alice, null, null, "recent", false);
    // Ringing the purge alarm runs it now: the old activity goes and the recent one stays.
    channel.getAlarmManager(MemberActivityManager.PURGE_ALARM).ringAll();
    assertNull(channel.getData(old.getId()));
    assertNotNull(channel.getData(recent.getId()));

    // the description shows names as text
    Content fish = new Content();
    // The ampersand in the title checks that the description escapes it as &amp;.
    fish.setTitle("Fish & Chips");
    fish.setWorkspace(ws);
    fish.setAuthor(alice);
    fish.performCreate(alice);
    MemberActivity created = activities(alice, MemberActivityManager.PROP_CREATE_PUBLICATION, fish).get(0);
    assertTrue(created.getDescription(Locale.ENGLISH).contains(">Fish &amp; Chips</a>"));
    fish.performDelete(alice);
    MemberActivity deleted = activities(alice, MemberActivityManager.PROP_DELETE, fish).get(0);
    assertTrue(deleted.getDescription(Locale.ENGLISH).contains("deleted Fish &amp; Chips ("));
  }

  @Test
  public void birthdayReminders() throws Exception {
    Calendar birth = Calendar.getInstance();
    // Exactly thirty years before now, so the birthday falls today.
    birth.add(Calendar.YEAR, -30);
    MemberProfile profile = esn.getMemberProfile(carol, true);
    profile.setDateOfBirth(birth.getTime());
    profile.performUpdate(carol);
    esn.connectMember(alice, carol);
    Member dan = contact("Dan");
    esn.connectMember(dan, carol);

    // Rings the plugin's alarms, which send the birthday reminders.
    channel.getAlarmManager("ESNPlugin").ringAll();

    Alert alert = Alert.getAlertList(alice).stream().filter(a -> "birthday-reminder".equals(a.getName())).findFirst().get();
    // alice, connected to carol, gets the reminder. bob is not connected and gets none; dan, a
    // contact though connected, gets none either.
    assertTrue(alert.getParams().get("birthday-list").contains(carol.getFullName()));
    assertFalse(alerts(bob).contains("birthday-reminder"));
    assertFalse(alerts(dan).contains("birthday-reminder"));
    assertTrue(BirthdayManager.getInstance().getBirthdayMemberSet(new Date()).contains(carol));
  }

  @Test
  public void profileDisplayAndMenu() throws Exception {
    // The portal is stored and its id set as the app portal, which profile display then uses.
    AbstractJPortal app = new AbstractJPortal();
    channel.load(app);
    props("$id.jcms.portal.app", app.getId());
    MemberProfile profile = esn.getMemberProfile(bob, true);
    PageMock.open(alice);
    // checkDisplay returns a context with that portal and marks the request so the header toolbar
    // is hidden.
    DisplayContext dc = PolicyManager.getInstance().checkDisplay(profile, alice);
    assertEquals(app, dc.getPortal());
    assertEquals(Boolean.FALSE, channel.getCurrentServletRequest().getAttribute("showDisplayHeaderToolbar"));

    // The member context menu contains a Profile entry linking to bob's display url.
    String menu = new MemberCtxMenu("en").getMenuHtml(bob);
    assertTrue(menu.contains(">Profile<"));
    assertTrue(menu.contains(bob.getDisplayUrl(Locale.ENGLISH)));
  }

  @Test
  public void termsAgreement() throws Exception {
    MemberProfile terms = new MemberProfile();
    terms.setTitle("Terms");
    terms.setIntroduction("Be kind.\n\nThanks.");
    terms.setUdate(new Date(System.currentTimeMillis() - 60000));
    // Saved straight to the database; its id becomes the terms publication and introduction the
    // field to read.
    HibernateUtil.save(terms);
    props("jcmsplugin.esn.agreement.required", "true", "jcmsplugin.esn.agreement.terms.pub", terms.getId(),
        "jcmsplugin.esn.agreement.terms.field", "introduction");
    assertEquals("Terms", esn.getAgreementTitle("en"));
    // Text blocks separated by a blank line become separate p elements.
    assertEquals("<p>Be kind.</p><p>Thanks.</p>", esn.getAgreementText(Locale.ENGLISH));

    // Agreement is required and alice has not accepted yet, so the check fails until
    // acceptAgreement.
    assertFalse(esn.checkAgreement(alice));
    esn.acceptAgreement(alice);
    assertTrue(esn.checkAgreement(alice));
  }

  @Test
  public void profilePageHelpers() throws Exception {
    // No profile exists until getMemberProfile is called with true.
    assertFalse(esn.hasMemberProfile(alice));
    assertNull(esn.getMemberProfile(alice));
    // 16 criteria: only the e-mail so far
    assertEquals(6, esn.getMemberProfileCompleteness(alice));

    MemberProfile profile = esn.getMemberProfile(alice, true);
    assertTrue(esn.hasMemberProfile(alice));
    // Calling with true again returns the same profile rather than creating a second one.
    assertEquals(profile, esn.getMemberProfile(alice, true));
    profile.setIntroduction("Hi");
    profile.performUpdate(alice);
    esn.connectMember(alice, bob);
    assertNotNull(esn.getMemberData(alice));
    // With an introduction, a connection and member data, completeness rises from 6 to 18.
    assertEquals(18, esn.getMemberProfileCompleteness(alice));
  }
}
