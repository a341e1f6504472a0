/*
 * Exercises the plugin's subpackages through the host's page mocks: the member index, the
 * competence directory and its admin form, the activity REST API, the profile page, contact
 * channels and the tooltip card, a smartphone photo upload, the calendar on the profile, and
 * property-driven tab lists. Configuration goes through props. UI list items set with item are
 * recorded in a shared static list and disabled after each test, which also switches the tooltip
 * phone channel back on, so property state does not carry into the next test. Helpers make empty
 * JSP files, REST calls with form bodies, a JPEG with an orientation tag, and expertise records.
 */
package com.daldator.jcmsplugin.esn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcmsplugin.esn.directory.CompetenceDirectoryHandler;
import com.daldator.jcmsplugin.esn.directory.CompetenceQueryHandler;
import com.daldator.jcmsplugin.esn.directory.ESNSearchEnginePolicyFilter;
import com.daldator.jcmsplugin.esn.profile.ProfileDisplayHandler;
import com.daldator.jcmsplugin.esn.profile.ui.IUIContactChannel;
import com.daldator.jcmsplugin.esn.profile.ui.UIContactChannel;
import com.daldator.jcmsplugin.esn.profile.ui.UIMemberContactChannelsHandler;
import com.daldator.jcmsplugin.esn.smartphone.EditSmartPhoneMicroBloggingHandler;
import com.daldator.jcmsplugin.esn.tooltip.MemberTooltipDisplayHandler;
import com.daldator.jcmsplugin.esn.ui.UITab;
import com.daldator.util.Util;

import generated.CalendarEvent;
import generated.MemberCategories;
import generated.MemberJob;
import generated.PortletCalendar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.restlet.data.MediaType;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.StringRepresentation;

/** One test a job of the subpackages, played as the host plays it. */
public class ESNSubJobsBTest extends ESNTestBase {

  /** The UI list items a test configured (prefix + id), disabled after it. */
  static final List<String> ITEMS = new ArrayList<String>();

  /** Configures an enabled UI list item: the prefix, its id, then suffix, value pairs. */
  static void item(String prefix, String id, String... suffixValues) {
    // The item is recorded before any property is set, so that clearItems disables it after the
    // test.
    ITEMS.add(prefix + id);
    props(prefix + id + ".enabled", "true");
    // The arguments are cloned so the caller's array is not rewritten. Each even index, a suffix,
    // becomes prefix plus id plus a dot, and odd indexes stay values. For example, item(p, "mail",
    // "index", "1") sets p + "mail.enabled" to true and p + "mail.index" to 1.
    String[] kv = suffixValues.clone();
    for (int i = 0; i < kv.length; i += 2) {
      kv[i] = prefix + id + "." + kv[i];
    }
    props(kv);
  }

  /** A JSP file of the web application (an empty one), made once. */
  static String jsp(String name) throws Exception {
    // The file is made under the channel's real path, so lookups of that JSP find it.
    // createNewFile leaves an existing file alone, and deleteOnExit removes it when the JVM ends.
    String path = "plugins/ESNPlugin/jsp/test/" + name + ".jsp";
    File file = new File(channel.getRealPath(path));
    file.getParentFile().mkdirs();
    file.createNewFile();
    file.deleteOnExit();
    return path;
  }

  /** Disables the UI list items configured so far. */
  static void clearItems() {
    // Items are switched off rather than removed, then the list is emptied so the next test starts
    // with none.
    for (String item : ITEMS) {
      props(item + ".enabled", "false");
    }
    ITEMS.clear();
  }

  @After
  public void disableItems() {
    clearItems();
    // contactChannelsAndTooltip turns the phone channel off for the member tooltip card, so it is
    // turned back on here.
    props("jcmsplugin.esn.tt-card.Member.contact.phone.enabled", "true");
  }

  /** The ids of the contact channels. */
  static List<String> channelIds(List<IUIContactChannel> channels) {
    return channels.stream().map(IUIContactChannel::getId).collect(Collectors.toList());
  }

  /** A REST call of the current page; the entity a form (name=value&...). */
  static Response rest(String method, String path, String form) {
    // A null form sends no entity; otherwise the body is tagged as URL-encoded form data.
    return PageMock.rest(method, path, form == null ? null : new StringRepresentation(form, new MediaType("application/x-www-form-urlencoded")));
  }

  /** The id of the data a REST response represents. */
  static String restId(Response response) throws Exception {
    // Takes the first id attribute found in the response text, or null when there is none.
    Matcher m = Pattern.compile("id=\"([^\"]+)\"").matcher(response.getEntity().getText());
    return m.find() ? m.group(1) : null;
  }

  /** A JPEG photo taken sideways: width x height pixels and the EXIF orientation 6 (turn by 90 degrees). */
  static byte[] sidewaysJpeg(int width, int height) throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    byte[] image = jpeg.toByteArray();
    // APP1 segment: "Exif", a big-endian TIFF header, IFD0 with one entry: tag 274 (orientation), SHORT, 1, 6
    byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
        0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The segment goes right after the first two bytes, the JPEG start-of-image marker, so it
    // comes before the encoder's own segments.
    out.write(image, 0, 2);
    out.write(app1);
    out.write(image, 2, image.length - 2);
    return out.toByteArray();
  }

  /** The member's expertise, written as the profile form writes it. */
  static MemberCategories expertise(Member author, Category... cats) {
    MemberCategories mc = new MemberCategories();
    // The author is set and every category added before performCreate stores the record as that
    // author.
    mc.setAuthor(author);
    for (Category cat : cats) {
      mc.addCategory(cat);
    }
    mc.performCreate(author);
    return mc;
  }

  @Test
  public void memberIndex() throws Exception {
    // Java holds Spring, and Design sits beside it. Carol has Spring and bob has Design, and both
    // get a job titled with the same unique word, so that word alone finds both.
    Category java = category("Java", channel.getRootCategory());
    Category spring = category("Spring", java);
    Category design = category("Design", channel.getRootCategory());
    expertise(carol, spring);
    expertise(bob, design);
    String word = "Welder" + System.nanoTime();
    MemberJob weld = job(carol, word, date(2001), null);
    // The description uses wiki emphasis quotes, yet a search for the plain word underwater still
    // finds carol.
    weld.setDescription("''Underwater'' works");
    weld.performCreate(carol);
    job(bob, word, date(2002), null).performCreate(bob);

    // the job's title and its wiki description are in the member's document
    PageMock.open(alice);
    AllMemberQueryHandler qh = new AllMemberQueryHandler();
    qh.setText(word);
    assertEquals(new HashSet<Member>(Arrays.asList(bob, carol)), qh.getResultSet());
    qh.setText("underwater");
    assertTrue(qh.getResultSet().contains(carol));
    // a query narrowed to Java finds the members of its subtree only
    qh.setText(word);
    // Narrowing to Java keeps carol, whose Spring is under Java, and drops bob, whose Design is
    // not.
    ESNSearchEnginePolicyFilter.setFilteredCategory(qh, Collections.singleton(java));
    assertEquals(Collections.singleton(carol), qh.getResultSet());
  }

  @Test
  public void directory() throws Exception {
    Category skills = category("Skills", channel.getRootCategory());
    Category java = category("Java", skills);
    Category spring = category("Spring", java);
    Category design = category("Design", skills);
    // Skills is set as the ESN categories root. Carol and the contact dan have Spring under Java,
    // and bob has Design.
    props("jcmsplugin.esn.categories", skills.getId());
    Member dan = contact("Dan");
    expertise(carol, spring);
    expertise(dan, spring);
    expertise(bob, design);

    // the accounts with an expertise under Java, as cards
    CompetenceQueryHandler qh = post(alice, CompetenceQueryHandler.class, "competenceSearch_competenceId", java.getId(),
        "directoryApp_usage", "account");
    // The account usage keeps carol and leaves out dan, a contact, even though both have Spring.
    assertEquals(Arrays.asList(carol), qh.getResults().getResultList());
    assertTrue(qh.isCardsDisplay());

    // the CSV export (the page sets the attachment header): every member under Java, in one file
    PageMock.open(alice, "competenceSearch_competenceId", java.getId(), "directoryApp_displayMode", "LIST");
    // The attachment header is set by hand before the submit, and the list display mode is
    // requested.
    channel.getCurrentServletResponse().setHeader("Content-Disposition", "attachment; filename=directory-results.csv");
    qh = new CompetenceQueryHandler();
    PageMock.submit(qh);
    assertTrue(qh.isListDisplay());
    StringWriter out = new StringWriter();
    esn.exportCSV(new LinkedHashSet<Member>(qh.getResults().getResultList()), "en", out);
    String csv = out.toString();
    // Split on CRLF or LF, the export has three lines; it names carol and dan but not bob, whose
    // Design is outside Java.
    assertEquals(3, csv.split("\\r?\\n").length);
    assertTrue(csv.contains(carol.getId()) && csv.contains(dan.getId()));
    assertFalse(csv.contains(bob.getId()));
  }

  @Test
  public void expertiseAdmin() throws Exception {
    Category skills = category("Skills", channel.getRootCategory());
    Category design = category("Design", skills);
    props("jcmsplugin.esn.categories", skills.getId());
    Member admin = channel.getDefaultAdmin();

    // The default admin adds Kotlin under Skills, renames it, moves it under Design and deletes
    // it, each by a separate post. Kotlin is found among the children of Skills by its English
    // name.
    post(admin, CompetenceDirectoryHandler.class, "opCompetenceAdd", "true", "competenceParentId", skills.getId(), "competenceName", "Kotlin");
    Category kotlin = skills.getChildrenSet().stream().filter(c -> "Kotlin".equals(c.getName("en"))).findFirst().get();
    post(admin, CompetenceDirectoryHandler.class, "opCompetenceRename", "true", "competenceId", kotlin.getId(), "competenceName", "Kotlin 2");
    assertEquals("Kotlin 2", kotlin.getName("en"));
    post(admin, CompetenceDirectoryHandler.class, "opCompetenceMove", "true", "competenceId", kotlin.getId(), "competenceParentId", design.getId());
    assertEquals(design, kotlin.getParent());
    post(admin, CompetenceDirectoryHandler.class, "opCompetenceDelete", "true", "competenceId", kotlin.getId());
    assertNull(channel.getCategory(kotlin.getId()));

    // a member who may not edit categories changes nothing
    PageMock.open(bob, "opCompetenceDelete", "true", "competenceId", design.getId());
    // Bob's submit returns false, and Design is still in the channel.
    assertFalse(PageMock.submit(new CompetenceDirectoryHandler()));
    assertEquals(design, channel.getCategory(design.getId()));
  }

  @Test
  public void activityRestApi() throws Exception {
    // Alice gets the activity open-API right through her ACL set; bob, without it, is answered
    // unauthorized at the end.
    alice.getAclSet().add("plugins/esn/openapi/activity");
    Content report = new Content();
    report.setTitle("Report");
    report.setWorkspace(ws);
    report.setAuthor(bob);
    report.performCreate(bob);

    PageMock.open(alice);
    // The workspace listing must include the text for bob's report creation.
    Response list = rest("GET", "plugins/esn/activities/workspace/" + ws.getId(), null);
    assertEquals(Status.SUCCESS_OK, list.getStatus());
    assertTrue(list.getEntity().getText().contains("Activity on " + report));

    // Creation posts property, message and workspace as form fields; the new id is read back from
    // the id attribute of the response.
    Response created = rest("POST", "plugins/esn/activity", "property=jcmsplugin.esn.activity.update&message=Hello&workspace=" + ws.getId());
    String id = restId(created);
    MemberActivity activity = (MemberActivity) channel.getData(id);
    assertEquals(alice, activity.getAuthor());
    assertEquals("Hello", activity.getMessage());
    assertEquals(id, restId(rest("GET", "plugins/esn/activity/" + id, null)));
    rest("POST", "plugins/esn/activity/" + id, "property=jcmsplugin.esn.activity.update&message=Bye");
    assertEquals("Bye", ((MemberActivity) channel.getData(id)).getMessage());
    // an update sending only the message changes only the message
    rest("POST", "plugins/esn/activity/" + id, "message=Ciao");
    assertEquals("Ciao", ((MemberActivity) channel.getData(id)).getMessage());
    assertEquals("jcmsplugin.esn.activity.update", ((MemberActivity) channel.getData(id)).getProperty());
    // Delete answers with no content, and the data is then gone from the channel.
    assertEquals(Status.SUCCESS_NO_CONTENT, rest("DELETE", "plugins/esn/activity/" + id, null).getStatus());
    assertNull(channel.getData(id));

    // without the right
    PageMock.open(bob);
    assertEquals(Status.CLIENT_ERROR_UNAUTHORIZED, rest("GET", "plugins/esn/activities/workspace/" + ws.getId(), null).getStatus());
  }

  @Test
  public void profilePage() throws Exception {
    Member dan = member("Dan");
    // Bob asks alice, alice asks carol and dan, and then alice and carol are connected directly.
    post(bob, EditMemberConnectionRequestHandler.class, "opCreate", "true", "member", alice.getId(), "message", "Hi");
    post(alice, EditMemberConnectionRequestHandler.class, "opCreate", "true", "member", carol.getId(), "message", "Hi");
    post(alice, EditMemberConnectionRequestHandler.class, "opCreate", "true", "member", dan.getId(), "message", "Hi");
    esn.connectMember(alice, carol);

    // bob on alice's page: her profile made on the way
    PageMock.open(bob, "mid", alice.getId()).setWorkspace(ws);
    ProfileDisplayHandler page = new ProfileDisplayHandler();
    PageMock.submit(page);
    assertEquals(alice, page.getProfile().getAuthor());
    assertEquals(page.getProfile(), esn.getMemberProfile(alice));
    assertEquals("Profile of " + alice.getFullName(), page.getPageTitle());
    assertFalse(page.canEditProfile());
    assertTrue(page.hasSentMCR());
    // Alice's only connection is carol, even though her request to dan is still pending.
    assertEquals(Collections.singleton(carol), page.getConnectionSet());

    // alice on her own page: the request bob sent, her profile editable
    PageMock.open(alice).setWorkspace(ws);
    page = new ProfileDisplayHandler();
    PageMock.submit(page);
    assertTrue(page.isMyProfile());
    assertTrue(page.canEditProfile());
    assertEquals(bob, page.getMemberConnectionRequestReceivedList().get(0).getAuthor());
    // the requests she sent, but to those she is connected with since
    assertEquals(dan, Util.getFirst(page.getMemberConnectionRequestSentList()).getMember());
    assertEquals(1, page.getMemberConnectionRequestSentList().size());
  }

  @Test
  public void contactChannelsAndTooltip() throws Exception {
    String full = ProfileDisplayHandler.UI_CONTACT_CHANNEL_PROP_PREFIX;
    // The full channel list gets mail and then phone by index. Twitter comes from the member-link
    // prefix with a domain to match: alice's Tweets link is under that domain, and her Blog link
    // is not.
    item(full, "mail", "index", "1");
    item(full, "phone", "index", "2");
    item(ProfileDisplayHandler.UI_CONTACT_CHANNEL_VALID_MEMBER_LINK_PROP_PREFIX, "twitter", "domain", "twitter.example", "name", "Twitter");
    props("jcmsplugin.esn.tt-card.Member.contact.phone.enabled", "false");
    post(alice, EditMemberLinkHandler.class, "opCreate", "true", "title", "Tweets", "url", "https://www.twitter.example/alice");
    post(alice, EditMemberLinkHandler.class, "opCreate", "true", "title", "Blog", "url", "https://blog.example.org");

    PageMock.open(bob, "mid", alice.getId());
    UIMemberContactChannelsHandler channels = new UIMemberContactChannelsHandler();
    channels.setMember(alice);
    List<IUIContactChannel> list = channels.getContactChannels();
    assertEquals(Arrays.asList("mail", "phone", "twitter"), channelIds(list));
    // The twitter channel takes the URL of the link that matched its domain.
    assertEquals("https://www.twitter.example/alice", ((UIContactChannel) list.get(2)).getUrl());
    // the tooltip card leaves out the channels disabled for it
    MemberTooltipDisplayHandler card = new MemberTooltipDisplayHandler();
    card.setMember(alice);
    // The property set above disables phone for the tooltip card, which leaves mail and twitter.
    assertEquals(Arrays.asList("mail", "twitter"), channelIds(card.getContactChannels()));
  }

  @Test
  public void mobilePhoto() throws Exception {
    // The default workflow for files in ws and the microblogging workspace property pointing at ws
    // set up the expectation that the photo and the status land in ws.
    ws.setTypeWorkflow(FileDocument.class, WorkflowManager.DEFAULT_WORKFLOW);
    props("jcmsplugin.esn.microblogging.Workspace", ws.getId());
    File file = new File(Files.createTempDirectory("phone").toFile(), "photo.jpg");
    Files.write(file.toPath(), sidewaysJpeg(2000, 1000));
    DocUploadInfo upload = new DocUploadInfo();
    upload.doUpload(file, "image/jpeg", true, true);

    PageMock.open(alice, "opCreate", "true", "opMicroBlog", "true", "title", "Alice", "text", "At the beach", "documents", "photo.jpg")
        .setWorkspace(ws);
    channel.getCurrentServletRequest().setAttribute(DocUploadInfo.ATTRIBUTE_PREFIX + "documents", upload);
    PageMock.submit(new EditSmartPhoneMicroBloggingHandler());
    FileDocument photo = (FileDocument) HibernateUtil.query(DBFileDocument.class, "authorId", alice.getId()).get(0);

    // turned upright, then made to fit 1600 x 1600
    BufferedImage upright = ImageIO.read(photo.getFile());
    // The 2000 x 1000 image with orientation 6 is 1000 x 2000 once upright. Fitting it in 1600 x
    // 1600 scales it by 0.8, which gives 800 x 1600.
    assertEquals(800, upright.getWidth());
    assertEquals(1600, upright.getHeight());
    assertEquals("image/jpeg", photo.getContentType());
    assertEquals(ws, photo.getWorkspace());
    // The status text is the typed text, a blank line, a space and the photo's file name.
    assertEquals("At the beach\n\n " + photo.getFilename(), esn.getMemberStatus(alice, alice).getText());
    // No file-document creation activity is written for the photo.
    assertTrue(activities(alice, "jcmsplugin.esn.activity.create.FileDocument").isEmpty());
  }

  @Test
  public void legacyCalendar() throws Exception {
    // The event runs from one hour before now to one hour after, with alice attending, so it is
    // her current event.
    CalendarEvent now = new CalendarEvent();
    now.setTitle("Meeting");
    now.setStartDate(new Date(System.currentTimeMillis() - 3600000));
    now.setEndDate(new Date(System.currentTimeMillis() + 3600000));
    now.addAttendee(alice);
    now.setWorkspace(ws);
    channel.load(now);
    PortletCalendar agenda = new PortletCalendar();
    channel.load(agenda);
    AbstractJPortal portal = new AbstractJPortal();
    channel.load(portal);
    // The dollar-prefixed properties point the calendar sidebar agenda portlet and the default
    // portal at the objects loaded above.
    props("$jcmsplugin.calendar.sidebar-agenda-portlet", agenda.getId(), "$id.jcms.portal.default", portal.getId());

    PageMock.open(bob, "mid", alice.getId()).setWorkspace(ws);
    ProfileDisplayHandler page = new ProfileDisplayHandler();
    PageMock.submit(page);
    assertTrue(page.displayMemberEvent());
    assertEquals(now, page.getCurrentCalendarEvent());
    assertEquals(Collections.singleton(now), page.getCalendarEventSet());
    assertFalse(page.isExternalEvent(now));
    String url = page.getAgendaURL();
    // The agenda URL must carry the portlet id and the work-week mode for it; the URL itself is
    // the failure message.
    assertTrue(url, url.contains("portlet=" + agenda.getId()) && url.contains("calMode_" + agenda.getId() + "=workWeek"));
  }

  @Test
  public void propertyLists() throws Exception {
    String tab = ProfileDisplayHandler.UI_TABS_PREFIX_PROP;
    // There are four tabs. About and activity have JSP files. Hidden is switched off by its later
    // enabled=false pair. Gone points at a JSP that is never made. Only activity and about are
    // expected, sorted by index 1 then 2.
    item(tab, "about", "jsp", jsp("about"), "index", "2");
    item(tab, "activity", "jsp", jsp("activity"), "index", "1");
    item(tab, "hidden", "jsp", jsp("hidden"), "index", "3", "enabled", "false");
    item(tab, "gone", "jsp", "plugins/ESNPlugin/jsp/test/gone.jsp", "index", "4");

    PageMock.open(bob, "mid", alice.getId()).setWorkspace(ws);
    ProfileDisplayHandler page = new ProfileDisplayHandler();
    PageMock.submit(page);
    List<UITab> tabs = page.getUITabs().getItems();
    assertEquals(Arrays.asList("activity", "about"), tabs.stream().map(UITab::getId).collect(Collectors.toList()));
    // A tab's URL is alice's display URL in the page's locale, with the tab id passed as
    // esnProfileTab.
    assertEquals(alice.getDisplayUrl(page.getUserLocale()) + "?esnProfileTab=activity", tabs.get(0).getUrl(null));
  }
}
