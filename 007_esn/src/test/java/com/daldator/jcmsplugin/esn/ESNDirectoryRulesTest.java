/*
 * JUnit tests for member search and indexing, the competence directory and its admin operations,
 * and the activity REST calls. They also cover profile display, member link channels, mobile posts
 * with files, and profile tabs and actions. Each test builds members, categories and groups with
 * the ESNTestBase and ESNSubJobsBTest helpers. It then drives a handler, either through
 * PageMock.open followed by PageMock.submit or through post, and checks the handler's results.
 * Properties set through props and entries registered through item are shared state, so the @After
 * method restores the switches these tests change before the next test runs.
 */
package com.daldator.jcmsplugin.esn;

import static com.daldator.jcmsplugin.esn.ESNSubJobsBTest.expertise;
import static com.daldator.jcmsplugin.esn.ESNSubJobsBTest.item;
import static com.daldator.jcmsplugin.esn.ESNSubJobsBTest.jsp;
import static com.daldator.jcmsplugin.esn.ESNSubJobsBTest.rest;
import static com.daldator.jcmsplugin.esn.ESNSubJobsBTest.restId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.calendar.external.ExternalCalendarEvent;
import com.daldator.jcmsplugin.esn.directory.CompetenceDirectoryHandler;
import com.daldator.jcmsplugin.esn.directory.CompetenceQueryHandler;
import com.daldator.jcmsplugin.esn.directory.ESNSearchEnginePolicyFilter;
import com.daldator.jcmsplugin.esn.profile.ProfileDisplayHandler;
import com.daldator.jcmsplugin.esn.profile.ui.IUIContactChannel;
import com.daldator.jcmsplugin.esn.profile.ui.UIAction;
import com.daldator.jcmsplugin.esn.profile.ui.UIContactChannel;
import com.daldator.jcmsplugin.esn.profile.ui.UIMemberContactChannelsHandler;
import com.daldator.jcmsplugin.esn.smartphone.EditSmartPhoneMicroBloggingHandler;
import com.daldator.jcmsplugin.esn.ui.UITab;
import com.daldator.jcmsplugin.esn.ui.UITabs;

import generated.CalendarEvent;
import generated.MemberProfile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/** The rules and branches the subpackage jobs rest on. */
public class ESNDirectoryRulesTest extends ESNTestBase {

  /**
   * Runs after every test. Only the properties listed here are put back, so a test that changes
   * any other property resets it itself, as uiListRules does for the action menu sections.
   */
  @After
  public void disableItems() {
    ESNSubJobsBTest.clearItems();
    props("jcmsplugin.esn.mbr-index.MemberCategories", "true", "jcmsplugin.directory.hidden-group", "",
        "query.lucene.mbr.max-results", "2000", "jcmsplugin.esn.activity.enabled", "true");
  }

  /**
   * A HashSet lets search results be compared without regard to order, and a member found twice
   * counts once.
   */
  private static Set<Member> set(Member... members) {
    return new HashSet<Member>(Arrays.asList(members));
  }

  /** The members an indexed member query finds for the text, narrowed to the categories. */
  private static Set<Member> search(String text, Category... cats) {
    // The page is opened without a member, so the query runs for no logged member.
    PageMock.open(null);
    AllMemberQueryHandler qh = new AllMemberQueryHandler();
    qh.setText(text);
    // The category filter is set only when categories are given; with none, the text alone selects
    // members.
    if (cats.length > 0) {
      ESNSearchEnginePolicyFilter.setFilteredCategory(qh, new HashSet<Category>(Arrays.asList(cats)));
    }
    return qh.getResultSet();
  }

  /** what goes into a member's document follows the mbr-index switches; category ids always do. */
  @Test
  public void indexSwitches() throws Exception {
    // The nanoTime suffix keeps the searched word unique, so members or categories left by other
    // tests cannot match it.
    String name = "Origami" + System.nanoTime();
    Category folding = category(name, channel.getRootCategory());
    // With MemberCategories off, the category's name is not indexed, so the text search on it
    // finds nothing. The category filter still finds carol, because her category ids are indexed
    // either way.
    props("jcmsplugin.esn.mbr-index.MemberCategories", "false", "jcmsplugin.esn.mbr-index.MemberLink", "true");
    expertise(carol, folding);
    assertTrue(search(name).isEmpty());
    assertEquals(set(carol), search("FORCE_MEMBER_SEARCH", folding));

    String site = "Kites" + System.nanoTime();
    // The link is created while MemberLink is on, so its title is found; the second link, created
    // after the switch is turned off, is not.
    post(carol, EditMemberLinkHandler.class, "opCreate", "true", "title", site, "url", "https://kites.example.org");
    assertEquals(set(carol), search(site));
    props("jcmsplugin.esn.mbr-index.MemberLink", "false");
    String other = "Boats" + System.nanoTime();
    post(carol, EditMemberLinkHandler.class, "opCreate", "true", "title", other, "url", "https://boats.example.org");
    assertTrue(search(other).isEmpty());
  }

  /** each category asked narrows (its subtree); the forced search finds accounts and contacts. */
  @Test
  public void categoryQueries() throws Exception {
    // Java sits under Languages, so asking for Languages reaches bob and carol through Java.
    // Asking for Languages and Tools together keeps only carol, the one member holding both.
    Category lang = category("Languages", channel.getRootCategory());
    Category java = category("Java", lang);
    Category tools = category("Tools", channel.getRootCategory());
    Member dan = contact("Dan");
    expertise(carol, java, tools);
    expertise(bob, java);
    assertEquals(set(bob, carol), search("FORCE_MEMBER_SEARCH", lang));
    assertEquals(set(carol), search("FORCE_MEMBER_SEARCH", lang, tools));
    // containsAll rather than equals, since members left by other tests may also be found; the
    // contact dan is included alongside the accounts.
    assertTrue(search("FORCE_MEMBER_SEARCH").containsAll(set(alice, bob, carol, dan)));
  }

  /** usage, text, hidden group, department and workspaces narrow the directory; the sort follows the text. */
  @Test
  public void directoryFilters() throws Exception {
    Category skills = category("Skills", channel.getRootCategory());
    Member dan = contact("Dan");
    // All four members share Skills, so each later narrowing starts from these four.
    for (Member m : Arrays.asList(alice, bob, carol, dan)) {
      expertise(m, skills);
    }
    String id = skills.getId();
    // The contact usage keeps only contacts, which leaves dan.
    assertEquals(Arrays.asList(dan), results(post(alice, CompetenceQueryHandler.class, "competenceSearch_competenceId", id, "directoryApp_usage", "contact")));
    // A text query on carol's name keeps carol alone and switches the sort to relevance; without
    // text the sort is name, as directoryPagesAndExport checks.
    CompetenceQueryHandler byText = post(alice, CompetenceQueryHandler.class, "competenceSearch_competenceId", id, "directoryApp_text", carol.getName());
    assertEquals(Arrays.asList(carol), results(byText));
    assertEquals("relevance", byText.getAvailableCompetenceSearch_sort());
    // guests are asked only on a site that needs authentication: elsewhere every member
    assertEquals(4, results(post(alice, CompetenceQueryHandler.class, "competenceSearch_competenceId", id, "directoryApp_usage", "guest")).size());

    // Naming bob's group as the hidden group removes bob from the directory results.
    Group hidden = new Group();
    channel.load(hidden);
    bob.addGroup(hidden);
    props("jcmsplugin.directory.hidden-group", hidden.getId());
    assertFalse(results(post(alice, CompetenceQueryHandler.class, "competenceSearch_competenceId", id)).contains(bob));

    // a department, or one workspace: their members only
    Group dept = new Group();
    channel.load(dept);
    carol.addGroup(dept);
    // A department id keeps only that group's members. Adding the same group to a workspace's
    // group set makes carol that workspace's only member, so filtering by the workspace gives the
    // same single result.
    assertEquals(Arrays.asList(carol), results(post(alice, CompetenceQueryHandler.class, "competenceSearch_competenceId", id, "directoryApp_department", dept.getId())));
    Workspace other = new Workspace();
    channel.load(other);
    other.getGroupSet().add(dept);
    assertEquals(Arrays.asList(carol), results(post(alice, CompetenceQueryHandler.class, "competenceSearch_competenceId", id, "directoryApp_workspaces", other.getId())));
  }

  /**
   * The current page of members the handler found.
   */
  private static List<Member> results(CompetenceQueryHandler qh) {
    return qh.getResults().getResultList();
  }

  /** the categories shown (children last), the current one's children or siblings, the breadcrumbs. */
  @Test
  public void directoryBrowsing() throws Exception {
    // The tree is Skills, then Java and Art under it; under Java are Spring and JEE, and Boot sits
    // under Spring. Skills is then made the directory's root through jcmsplugin.esn.categories.
    Category skills = category("Skills", channel.getRootCategory());
    Category java = category("Java", skills);
    Category spring = category("Spring", java);
    Category boot = category("Boot", spring);
    Category jee = category("JEE", java);
    Category art = category("Art", skills);
    props("jcmsplugin.esn.categories", skills.getId());

    // With no current category, the root's children show: Art, which has no children, comes before
    // Java.
    CompetenceQueryHandler qh = post(alice, CompetenceQueryHandler.class, "directoryApp_pageSize", "1");
    assertEquals(Arrays.asList(art, java), new ArrayList<Category>(qh.getCurrentCompetenceRootCategories()));
    qh = post(alice, CompetenceQueryHandler.class, "competenceSearch_currentCompetenceId", java.getId());
    // With Java current, its children show: JEE, then Spring.
    assertEquals(Arrays.asList(jee, spring), new ArrayList<Category>(qh.getCurrentCompetenceRootCategories()));
    // JEE has no children, so its siblings JEE and Spring show instead. Both the current id and
    // the chosen id travel in the form's hidden fields.
    qh = post(alice, CompetenceQueryHandler.class, "competenceSearch_currentCompetenceId", jee.getId(), "competenceSearch_competenceId", art.getId());
    assertEquals(Arrays.asList(jee, spring), new ArrayList<Category>(qh.getCurrentCompetenceRootCategories()));
    assertTrue(qh.getFormStepHiddenFields().contains(jee.getId()) && qh.getFormStepHiddenFields().contains(art.getId()));

    // the breadcrumbs: the root item, then the categories with children down to the current one
    qh = post(alice, CompetenceQueryHandler.class, "competenceSearch_currentCompetenceId", boot.getId());
    // For Boot the trail is the Directory root item, then Java and Spring. Skills, the configured
    // root, is not listed, and neither is Boot, which has no children.
    assertEquals(Arrays.asList("Directory", "Java", "Spring"),
        qh.getCurrentBreadCrumbs().stream().map(CompetenceQueryHandler.BreadCrumbItem::getLabel).collect(Collectors.toList()));
  }

  /** 12 cards or 10 rows a page; the export takes the search engine's maximum; who may export. */
  @Test
  public void directoryPagesAndExport() throws Exception {
    // The card view shows 12 per page and the LIST view 10; with no text the sort is by name.
    assertEquals(12, post(alice, CompetenceQueryHandler.class).getAvailableCompetenceSearch_pageSize());
    assertEquals(10, post(alice, CompetenceQueryHandler.class, "directoryApp_displayMode", "LIST").getAvailableCompetenceSearch_pageSize());
    assertEquals("name", post(alice, CompetenceQueryHandler.class).getAvailableCompetenceSearch_sort());

    // With the CSV attachment header set and the search engine's maximum at 2, the handler returns
    // 2 members although the page size asked is 1.
    props("query.lucene.mbr.max-results", "2");
    PageMock.open(alice, "directoryApp_pageSize", "1");
    channel.getCurrentServletResponse().setHeader("Content-Disposition", "attachment; filename=directory-results.csv");
    CompetenceQueryHandler qh = new CompetenceQueryHandler();
    PageMock.submit(qh);
    assertEquals(2, qh.getResults().getResultList().size());

    // Export needs the exportCsv ACL entry or the default admin; a null member is refused.
    assertFalse(esn.canAccessExpertDirectoryCSVExport(alice));
    alice.getAclSet().add("plugins/directory/exportCsv");
    assertTrue(esn.canAccessExpertDirectoryCSVExport(alice));
    assertTrue(esn.canAccessExpertDirectoryCSVExport(channel.getDefaultAdmin()));
    assertFalse(esn.canAccessExpertDirectoryCSVExport(null));
  }

  /** only the first op that validates runs; a category manager may not change an expertise others use. */
  @Test
  public void expertiseAdminRules() throws Exception {
    Category skills = category("Skills", channel.getRootCategory());
    Category java = category("Java", skills);
    props("jcmsplugin.esn.categories", skills.getId());
    Member admin = channel.getDefaultAdmin();

    // add has no parent: the delete runs instead
    post(admin, CompetenceDirectoryHandler.class, "opCompetenceAdd", "true", "opCompetenceDelete", "true", "competenceId", java.getId());
    // The add had nothing to work on, so the delete ran and the category is gone.
    assertNull(channel.getCategory(java.getId()));

    // bob gets a category right over Skills, but alice uses Used as her expertise. The rename is
    // therefore refused with a warning and the name stays. Once bob is given the
    // canManageExpertiseCategory ACL entry, the same rename goes through.
    Category used = category("Used", skills);
    expertise(alice, used);
    bob.setRight(Category.class, channel.getCategoryRight(Arrays.asList(skills), 0, true));
    PageMock.open(bob, "opCompetenceRename", "true", "competenceId", used.getId(), "competenceName", "Mine");
    assertFalse(PageMock.submit(new CompetenceDirectoryHandler()));
    assertEquals("You may not change an expertise category other members use.", warning());
    assertEquals("Used", used.getName("en"));
    bob.getAclSet().add("admin/work/canManageExpertiseCategory");
    post(bob, CompetenceDirectoryHandler.class, "opCompetenceRename", "true", "competenceId", used.getId(), "competenceName", "Mine");
    assertEquals("Mine", used.getName("en"));
  }

  /** the answers to calls without the right, with missing or unknown data; anyActivity may act for others. */
  @Test
  public void restRules() throws Exception {
    PageMock.open(null);
    // With no member logged, reading an activity answers 401.
    assertEquals(401, rest("GET", "plugins/esn/activity/" + alice.getId(), null).getStatus().getCode());
    alice.getAclSet().add("plugins/esn/openapi/activity");
    PageMock.open(alice);
    // A POST without a property answers 422.
    assertEquals(422, rest("POST", "plugins/esn/activity", "message=No property").getStatus().getCode());
    // without anyActivity, the member asked for is the logged one
    String id = restId(rest("POST", "plugins/esn/activity", "property=rest.one&member=" + bob.getLogin()));
    assertEquals(alice, channel.getData(id).getAuthor());
    // A member id is not an activity id, so the GET answers 404. A POST to an unknown id also
    // answers 404, while a DELETE of an unknown id answers 500.
    assertEquals(404, rest("GET", "plugins/esn/activity/" + alice.getId(), null).getStatus().getCode());
    assertEquals(404, rest("POST", "plugins/esn/activity/unknown", "property=rest.two").getStatus().getCode());
    assertEquals(500, rest("DELETE", "plugins/esn/activity/unknown", null).getStatus().getCode());
    Content report = new Content();
    channel.load(report);
    // Deleting a data that exists but is not an activity answers 422.
    assertEquals(422, rest("DELETE", "plugins/esn/activity/" + report.getId(), null).getStatus().getCode());

    // anyActivity: for another member, named by e-mail
    bob.getAclSet().add("plugins/esn/openapi/anyActivity");
    PageMock.open(bob);
    // With anyActivity, the member parameter may name another member by e-mail, and the activity
    // is written as carol's.
    id = restId(rest("POST", "plugins/esn/activity", "property=rest.three&member=" + carol.getEmail()));
    assertEquals(carol, channel.getData(id).getAuthor());
    // Once activities are disabled, reading answers 503 even for an existing activity.
    props("jcmsplugin.esn.activity.enabled", "false");
    assertEquals(503, rest("GET", "plugins/esn/activity/" + id, null).getStatus().getCode());
  }

  /** The profile page of the parameters and attributes, played for the member. */
  private ProfileDisplayHandler profilePage(Member member, String... params) throws Exception {
    // Opens the page in the test workspace with the parameters given, then submits a new
    // ProfileDisplayHandler for the member.
    PageMock.open(member, params).setWorkspace(ws);
    ProfileDisplayHandler page = new ProfileDisplayHandler();
    PageMock.submit(page);
    return page;
  }

  /** the profile comes from the member, the profile id, the page's publication; none is refused; the agreement first. */
  @Test
  public void profileResolution() throws Exception {
    // Without a logged member the profile page is forbidden.
    assertTrue(profilePage(null).isForbidden());
    MemberProfile profile = esn.getMemberProfile(carol, true);
    // The unknown id is passed over and memberProfileId resolves carol; her profile id is kept in
    // the hidden fields.
    ProfileDisplayHandler page = profilePage(alice, "id", "unknown", "memberProfileId", profile.getId());
    assertEquals(carol, page.getMember());
    assertTrue(page.getFormStepHiddenFields().contains(profile.getId()));
    PageMock.open(alice).setWorkspace(ws);
    // With no parameter, the publication request attribute resolves the profile.
    channel.getCurrentServletRequest().setAttribute("publication", profile);
    page = new ProfileDisplayHandler();
    PageMock.submit(page);
    assertEquals(carol, page.getMember());

    Content terms = new Content();
    terms.setTitle("Terms");
    terms.setUdate(new Date(System.currentTimeMillis() - 60000));
    channel.load(terms);
    // When an agreement is required and its terms publication is set, the page redirects to the
    // agreement JSP instead of showing carol's profile.
    props("jcmsplugin.esn.agreement.required", "true", "jcmsplugin.esn.agreement.terms.pub", terms.getId());
    assertEquals("plugins/ESNPlugin/jsp/agreement.jsp", profilePage(alice, "mid", carol.getId()).getRedirect());
  }

  /** the connection types and their lists; the activity shows to connections and followers only. */
  @Test
  public void profileConnections() throws Exception {
    Member dan = contact("Dan");
    esn.connectMember(alice, bob);
    esn.connectMember(alice, dan);
    // On alice's page, the account type lists bob and the contact type lists dan. A contact's page
    // offers the types all, account and contact, in that order.
    assertEquals(Collections.singleton(bob), profilePage(bob, "mid", alice.getId(), "esnProfileConnectionType", "account").getConnectionSet());
    assertEquals(Collections.singleton(dan), profilePage(bob, "mid", alice.getId(), "esnProfileConnectionType", "contact").getConnectionSet());
    assertEquals(Arrays.asList("all", "account", "contact"), profilePage(bob, "mid", dan.getId()).getConnectionTypeValues());

    // bob, connected to alice, may see her activity. Neither bob on the contact dan's page nor
    // carol, who has no link to alice, may.
    assertTrue(profilePage(bob, "mid", alice.getId()).validateActivity());
    assertFalse(profilePage(bob, "mid", dan.getId()).validateActivity());
    assertFalse(profilePage(carol, "mid", alice.getId()).validateActivity());
    // alice following carol shows carol nothing; carol following alice does
    esn.followMember(carol, alice);
    assertFalse(profilePage(carol, "mid", alice.getId()).validateActivity());
    esn.followMember(alice, carol);
    assertTrue(profilePage(carol, "mid", alice.getId()).validateActivity());
  }

  /** member links: http(s) only, matched on the domain (case and trailing slashes aside), the first entry wins, sorted without protocol and www. */
  @Test
  public void memberLinkChannels() throws Exception {
    // The code entry has index 1, with its domain in mixed case and with trailing slashes. The any
    // entry has index 2, domain example and the label Elsewhere.
    String prefix = ProfileDisplayHandler.UI_CONTACT_CHANNEL_VALID_MEMBER_LINK_PROP_PREFIX;
    item(prefix, "code", "domain", "Code.Example//", "index", "1");
    item(prefix, "any", "domain", "example", "index", "2", "name", "Elsewhere");
    // The ftp link is dropped, since only http and https count.
    for (String url : new String[] { "ftp://code.example/a", "https://www.code.example/zed", "http://code.example/abc", "https://other.example/x" }) {
      post(alice, EditMemberLinkHandler.class, "opCreate", "true", "title", "Link", "url", url);
    }
    PageMock.open(bob);
    UIMemberContactChannelsHandler handler = new UIMemberContactChannelsHandler();
    handler.setMember(alice);
    List<UIContactChannel> channels = new ArrayList<UIContactChannel>();
    for (IUIContactChannel c : handler.getMemberLinkContactChannels()) {
      channels.add((UIContactChannel) c);
    }
    // Sorting ignores protocol and www: code.example/abc, code.example/zed and other.example/x
    // give this order. Both code.example links take the index-1 entry although the index-2 entry's
    // domain, example, comes later in the list; other.example takes the second entry.
    assertEquals(Arrays.asList("http://code.example/abc", "https://www.code.example/zed", "https://other.example/x"),
        channels.stream().map(UIContactChannel::getUrl).collect(Collectors.toList()));
    assertEquals(Arrays.asList("code", "code", "any"), channels.stream().map(UIContactChannel::getId).collect(Collectors.toList()));
    assertEquals("Elsewhere", channels.get(2).getLabel("en"));
  }

  /** A post of the mobile application with a file uploaded in its documents field. */
  private void mobilePost(Member member, String text, File file, String... params) throws Exception {
    // The upload is stored as a request attribute under the documents field's name, where the
    // handler looks for the file named in the documents parameter.
    DocUploadInfo upload = new DocUploadInfo();
    upload.doUpload(file, "application/octet-stream", true, true);
    List<String> all = new ArrayList<String>(Arrays.asList("opCreate", "true", "opMicroBlog", "true", "title", "Post", "text", text,
        "documents", file.getName()));
    all.addAll(Arrays.asList(params));
    PageMock.open(member, all.toArray(new String[0])).setWorkspace(ws);
    channel.getCurrentServletRequest().setAttribute(DocUploadInfo.ATTRIBUTE_PREFIX + "documents", upload);
    PageMock.submit(new EditSmartPhoneMicroBloggingHandler());
  }

  /**
   * The first FileDocument of the author; get throws if the author has none.
   */
  private static FileDocument document(Member author) {
    return channel.getDataSet(FileDocument.class).stream().filter(d -> author.equals(d.getAuthor())).findFirst().get();
  }

  /** a photo alone gets only its name; a photo the app resized is left as it is; other files are linked. */
  @Test
  public void mobilePostBranches() throws Exception {
    // Refusing DBFileDocument and giving FileDocument the default workflow lets the upload become
    // a FileDocument in the workspace named for microblogging posts.
    ws.getRefusedTypeSet().add(DBFileDocument.class);
    ws.setTypeWorkflow(FileDocument.class, WorkflowManager.DEFAULT_WORKFLOW);
    props("jcmsplugin.esn.microblogging.Workspace", ws.getId());
    File dir = Files.createTempDirectory("phone").toFile();
    File photo = new File(dir, "sideways.jpg");
    // The photo is posted with empty text and the resized flag. The stored file reads as 1000 wide
    // and 2000 high, and the status is two newlines, a space, then the file name.
    Files.write(photo.toPath(), ESNSubJobsBTest.sidewaysJpeg(2000, 1000));
    mobilePost(alice, "", photo, "resized", "true");
    FileDocument doc = document(alice);
    BufferedImage image = ImageIO.read(doc.getFile());
    assertEquals(1000, image.getWidth());
    assertEquals(2000, image.getHeight());
    assertEquals("\n\n " + doc.getFilename(), esn.getMemberStatus(alice, alice).getText());

    File pdf = new File(dir, "minutes.pdf");
    Files.write(pdf.toPath(), new byte[] { '%', 'P', 'D', 'F' });
    // A non-image file is linked instead: the text, a blank line, then a link in the form
    // [[id][title]].
    mobilePost(bob, "Minutes", pdf);
    doc = document(bob);
    assertEquals("Minutes\n\n [[" + doc.getId() + "][" + doc.getTitle() + "]]", esn.getMemberStatus(bob, bob).getText());
  }

  /**
   * Starts fromNowDays days ahead (86400000 ms a day) and lasts one hour (3600000 ms), with alice
   * or another attendee added.
   */
  private CalendarEvent event(Member attendee, long fromNowDays, boolean dayEvent) {
    CalendarEvent event = new CalendarEvent();
    event.setStartDate(new Date(System.currentTimeMillis() + fromNowDays * 86400000L));
    event.setEndDate(new Date(event.getStartDate().getTime() + 3600000L));
    event.setDayEventFlag(dayEvent);
    event.addAttendee(attendee);
    channel.load(event);
    return event;
  }

  /** the next three months' events the member did not decline; day events; external events; one's own agenda. */
  @Test
  public void legacyCalendarRules() throws Exception {
    // The event at 2 days and the day event at 5 days show. The event at 100 days falls beyond
    // three months, and the event at 3 days is declined by alice.
    CalendarEvent soon = event(alice, 2, false);
    event(alice, 100, false);
    event(alice, 3, false).getDeclinedMemberSet().add(alice);
    CalendarEvent day = event(alice, 5, true);
    ProfileDisplayHandler page = profilePage(bob, "mid", alice.getId());
    assertEquals(Arrays.asList(soon, day), new ArrayList<CalendarEventInterface>(page.getCalendarEventSet()));
    assertFalse(page.displayMemberEvent());
    // A day event shows no date. A timed event shows its date, with hours only.
    assertFalse(page.displayEventDate(day));
    assertTrue(page.displayEventDate(soon) && page.displayHoursOnly(soon));
    assertTrue(page.isExternalEvent(new ExternalCalendarEvent(new Date(), new Date(), false)));
    assertFalse(page.isExternalEvent(null));
    // The day format matches the EEEE d MMMM pattern in the member's locale.
    assertEquals(new java.text.SimpleDateFormat("EEEE d MMMM", page.getUserLocale()).format(day.getStartDate()), page.getDayFormat().format(day.getStartDate()));

    // no agenda portlet: no link
    props("$jcmsplugin.calendar.sidebar-agenda-portlet", "");
    // With the sidebar agenda portlet property empty, the agenda URL is null.
    assertNull(profilePage(alice).getAgendaURL());
  }

  /** ties go by property, a contact's tab order, tabs disabled for the request, the active tab, actions by section. */
  @Test
  public void uiListRules() throws Exception {
    String tab = ProfileDisplayHandler.UI_TABS_PREFIX_PROP;
    // a and b tie at index 1 and go by property, a first. For the contact dan, b takes
    // index.contact 5, so it moves after c at index 2.
    item(tab, "b", "jsp", jsp("b"), "index", "1", "index.contact", "5");
    item(tab, "a", "jsp", jsp("a"), "index", "1");
    item(tab, "c", "jsp", jsp("c"), "index", "2");
    Member dan = contact("Dan");
    assertEquals(Arrays.asList("a", "b", "c"), tabIds(profilePage(bob, "mid", alice.getId()).getUITabs()));
    assertEquals(Arrays.asList("a", "c", "b"), tabIds(profilePage(bob, "mid", dan.getId()).getUITabs()));

    ProfileDisplayHandler page = profilePage(bob, "mid", alice.getId(), "esnProfileTab", "c");
    HttpServletRequest request = page.getRequest();
    UITabs<?> tabs = page.getUITabs();
    // Disabling the first tab for this request and refreshing drops a. The esnProfileTab parameter
    // makes c, now second, the active tab.
    tabs.getItems().get(0).disable(request);
    tabs.refresh(request);
    assertEquals(Arrays.asList("b", "c"), tabIds(tabs));
    assertTrue(tabs.isActive(tabs.getItems().get(1), request));
    assertFalse(tabs.isActive(tabs.getItems().get(0), request));
    // The show-tab request attribute, keyed by the tab list's property, names the tab whose target
    // is shown.
    request.setAttribute(UITabs.SHOW_TAB_REQUEST_ATTR_PREFIX + tabs.getProperty(), tabs.getItems().get(1).getProperty());
    assertTrue(page.showTabTarget(tabs.getItems().get(1)));
    // Without a tab parameter, the first tab is active.
    page = profilePage(bob, "mid", alice.getId());
    page.getUITabs().refresh(page.getRequest());
    assertTrue(page.getUITabs().isActive(page.getUITabs().getItems().get(0), page.getRequest()));

    String action = ProfileDisplayHandler.UI_ACTIONS_PROP_PREFIX;
    props(ProfileDisplayHandler.UI_ACTION_MENU_SECTIONS_PROP_PREFIX, "main; social");
    // odd names a section that is not configured, so it shows in no section.
    item(action, "edit", "jsp", jsp("edit"), "section", "main", "section.me", "social", "index", "2");
    item(action, "mail", "jsp", jsp("mail"), "section", "social", "index", "1", "index.me", "3");
    item(action, "odd", "jsp", jsp("odd"), "section", "elsewhere");
    // an action without its own JSP takes the default action template
    item(action, "wave", "section", "main", "index", "3");
    props(UIAction.DEFAULT_TEMPLATE_PROP, jsp("action"));
    // On bob's view of alice, main holds edit (2) and wave (3) and social holds mail. On alice's
    // own page, section.me moves edit to social, where index 2 precedes mail's index.me 3.
    assertEquals("{main=[edit, wave], social=[mail]}", actionIds(profilePage(bob, "mid", alice.getId()).getActionMenu()));
    assertEquals("{main=[wave], social=[edit, mail]}", actionIds(profilePage(alice).getActionMenu()));
    // The sections property is not among those the @After method restores, so it is cleared here.
    props(ProfileDisplayHandler.UI_ACTION_MENU_SECTIONS_PROP_PREFIX, "");
  }

  private static List<String> tabIds(UITabs<?> tabs) {
    return tabs.getItems().stream().map(UITab::getId).collect(Collectors.toList());
  }

  /**
   * Renders the menu as section=[ids] pairs inside braces, in the map's iteration order.
   */
  private static String actionIds(Map<String, ? extends java.util.Collection<? extends com.daldator.jcmsplugin.esn.profile.ui.UIAction>> menu) {
    return menu.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().stream().map(a -> a.getId()).collect(Collectors.toList()))
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
