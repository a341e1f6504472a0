/*
 * Runs the smartphone plug-in's managers, handlers and choosers against the host: each test loads
 * its data into the store through the shared channel, opens a page context for a member where a
 * handler or context-bound call needs one, then asserts the lists, JSON, URLs or files the plug-in
 * produces. Small helpers build shortcuts with a mobile-availability flag, query portlets carrying
 * the application ability, categories and open collaborative spaces, each stored before use. The
 * expected values rest on the inherited member, workspace and group fixtures.
 */
package com.daldator.jcmsplugin.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.recenthistory.RecentHistoryEntry;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.shortcut.ApplicationMenuBadge;
import com.daldator.jcms.shortcut.ShortcutPolicyFilter;
import com.daldator.jcms.taglib.CategoryFilter;
import com.daldator.jcms.wiki.WikiRenderingHints;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.SmartPhoneWorkspaceManager.CollaborativeSpaceUsage;
import com.daldator.jcmsplugin.smartphone.application.SmartPhoneApplicationManager;
import com.daldator.jcmsplugin.smartphone.application.SmartPhoneApplicationMappingChannelListener;
import com.daldator.jcmsplugin.smartphone.application.SmartPhoneLauncherActionsHandler;
import com.daldator.jcmsplugin.smartphone.chooser.impl.SmartPhoneCategoryChooser;
import com.daldator.jcmsplugin.smartphone.chooser.impl.SmartPhoneGroupChooser;
import com.daldator.jcmsplugin.smartphone.chooser.impl.SmartPhoneMemberChooser;
import com.daldator.jcmsplugin.smartphone.chooser.impl.SmartPhonePublicationChooser;
import com.daldator.jcmsplugin.smartphone.chooser.impl.SmartPhoneWorkspaceChooser;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneService;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneServiceManager;
import com.daldator.jcmsplugin.smartphone.ui.SmartPhoneBottomNavManager;

import generated.PortletQueryForeach;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The smartphone jobs of applications, services, lists, choosers, menus, share, rendering, files. */
public class SmartPhoneAppJobsTest extends SmartPhoneTestBase {

  private static final SmartPhoneApplicationManager APPS = SmartPhoneApplicationManager.getInstance();
  /**
   * The ability news() puts on its portlets; a portlet carrying it is what the service menus and
   * workspace services are expected to list as a news entry.
   */
  private static final String ABILITY = "portlet.ability.jcmsplugin-smartphone.application";

  /**
   * Collects ids in iteration order, so the list comparisons built on it also check the order the
   * plug-in returns.
   */
  private static List<String> ids(Collection<? extends Data> data) {
    List<String> ids = new ArrayList<String>();
    for (Data d : data) {
      ids.add(d.getId());
    }
    return ids;
  }

  /**
   * Stores a shortcut whose URL is the lower-cased title plus .jsp, so "Mail" gives mail.jsp;
   * mobileAvailable goes into the extra data as given, null included.
   */
  private AbstractShortcut shortcut(String title, String mobileAvailable) {
    AbstractShortcut sc = new AbstractShortcut();
    sc.setTitle(title);
    sc.setUrl(title.toLowerCase() + ".jsp");
    sc.setExtraData(SmartPhoneApplicationManager.EXTRADATA_SHORTCUT_MOBILE_AVAILABLE, mobileAvailable);
    channel.load(sc);
    return sc;
  }

  /** at start-up, each mapped shortcut gets its mobile URL and is made available on mobile. */
  @Test
  public void shortcutMobileMapping() throws Exception {
    // Created with no mobile flag, so a true value afterwards can only come from the mapping
    // listener.
    AbstractShortcut sc = shortcut("Directory", null);
    // The mapping property is keyed by the prefix plus the shortcut id, and its value is the
    // mobile page the application should open.
    props(SmartPhoneApplicationManager.SHORTCUT_MAPPING_PROP_PREFIX + sc.getId(), "plugins/SmartPhonePlugin/jsp/directory.jsp");
    // Only the plug-in's mapping listener is run again, after the property exists, because it
    // reads the mapping in initAfterStoreLoad.
    for (ChannelListener l : PluginManager.getPluginManager().getComponents("channellistener", ChannelListener.class)) {
      if (l instanceof SmartPhoneApplicationMappingChannelListener) {
        l.initAfterStoreLoad();
      }
    }
    // Reads the shortcut back by id so the check sees what the store holds.
    AbstractShortcut stored = channel.getData(AbstractShortcut.class, sc.getId());
    assertEquals("true", stored.getExtraData(SmartPhoneApplicationManager.EXTRADATA_SHORTCUT_MOBILE_AVAILABLE));
    assertEquals("plugins/SmartPhonePlugin/jsp/directory.jsp", APPS.getApplicationMobileUrl(new Application(sc.getId()), Locale.ENGLISH));
  }

  /** A badge filter for one shortcut (as an application declares one). */
  private static class BadgeFilter implements ShortcutPolicyFilter {
    private final AbstractShortcut shortcut;
    private final int count;
    private final Alert.Level level;

    BadgeFilter(AbstractShortcut shortcut, int count, Alert.Level level) {
      this.shortcut = shortcut;
      this.count = count;
      this.level = level;
    }

    public AbstractShortcut getShortcut() {
      return shortcut;
    }

    /**
     * Gives the same count and level whatever the member, so the expected totals depend only on
     * which shortcuts the launcher counts.
     */
    public ApplicationMenuBadge getApplicationMenuBadge(Member m) {
      ApplicationMenuBadge badge = new ApplicationMenuBadge();
      badge.setBadgeCount(count);
      badge.setBadgeLevel(level);
      return badge;
    }
  }

  /** the launcher lists the mobile-available applications; their badges add up, at the highest level. */
  @Test
  public void launcherAppsAndBadges() throws Exception {
    // Two mobile shortcuts and one marked false, so the listing and the badge sum are checked
    // against the same split.
    AbstractShortcut mobile = shortcut("Mail", "true");
    AbstractShortcut mobile2 = shortcut("Agenda", "true");
    AbstractShortcut desktop = shortcut("Desk", "false");
    List<String> apps = new ArrayList<String>();
    // Only the first tab is read; every mobile-available shortcut is expected to land there.
    for (Application app : APPS.getMobileApplications(member).getTabs().get(0).getApplications()) {
      apps.add(app.getShortcutId());
    }
    assertTrue(apps.containsAll(Arrays.asList(mobile.getId(), mobile2.getId())));
    assertFalse(apps.contains(desktop.getId()));

    // Badges are 2 INFO and 3 ACTION on the mobile shortcuts and 7 ACTION on the desktop one; the
    // expected 5 = 2 + 3 leaves out the 7, and ACTION wins over INFO.
    PolicyManager.getInstance().addPolicyFilter(new BadgeFilter(mobile, 2, Alert.Level.INFO));
    PolicyManager.getInstance().addPolicyFilter(new BadgeFilter(mobile2, 3, Alert.Level.ACTION));
    PolicyManager.getInstance().addPolicyFilter(new BadgeFilter(desktop, 7, Alert.Level.ACTION));
    // The handler takes no arguments, so the member it answers for comes from the page context
    // opened here.
    page(member);
    assertEquals("{\"badgeCount\":5,\"badgeLevel\":\"ACTION\"}", new SmartPhoneLauncherActionsHandler().getJsonResponse());
  }

  /**
   * Keeps the names of services enabled in the given context, in the set's iteration order, so one
   * sorted set can be checked for different members.
   */
  private static List<String> names(Collection<SmartPhoneService> services, JcmsContext ctx) {
    List<String> names = new ArrayList<String>();
    for (SmartPhoneService s : services) {
      if (s.isEnabled(ctx)) {
        names.add(s.getName());
      }
    }
    return names;
  }

  private PortletQueryForeach news(String title, Workspace workspace) {
    PortletQueryForeach pqf = new PortletQueryForeach();
    pqf.setTitle(title);
    pqf.setWorkspace(workspace);
    pqf.addAbility(ABILITY);
    channel.load(pqf);
    return pqf;
  }

  /** the service menu lists the property services by order, as the member may use them, then the news. */
  @Test
  public void serviceMenus() throws Exception {
    // A news portlet in the default workspace, which is what makes "news" appear after the
    // property services.
    news("Company news", channel.getDefaultWorkspace());
    Set<SmartPhoneService> services = SmartPhoneServiceManager.getInstance().getSortedServiceSet("en");
    // The same sorted set is filtered per context: a plain member gets search, recenthistory and
    // news, while the default admin also gets admin, placed by its order before news.
    assertEquals(Arrays.asList("search", "recenthistory", "news"), names(services, page(member)));
    assertEquals(Arrays.asList("search", "recenthistory", "admin", "news"), names(services, page(channel.getDefaultAdmin())));
  }

  /** workspace lists: recent and other open collaborative spaces, and the services of a workspace. */
  @Test
  public void workspaceLists() throws Exception {
    // All three titles share "zeta", the text later used to filter the other workspaces.
    Workspace recent = space("Recent zeta");
    Workspace other = space("Other zeta");
    Workspace model = space("Model zeta");
    // The model workspace matches the text too, yet must appear in neither list.
    model.setModel(true);
    // The history map is keyed by workspace id with dated entries; only recent gets one, which is
    // what splits it from other.
    Map<String, Set<RecentHistoryEntry>> history = new HashMap<String, Set<RecentHistoryEntry>>();
    history.put(recent.getId(), Collections.singleton(new RecentHistoryEntry(recent.getId(), new Date())));
    member.setExtraInfo("RECENT_HISTORY", history);

    assertEquals(Collections.singletonList(recent.getId()), ids(SmartPhoneManager.getInstance().getRecentWorkspaceSortedSet(member, "en")));
    // The recent set is passed in so its spaces are left out of the other list, and "zeta" filters
    // by title, leaving other as the one result.
    assertEquals(Collections.singletonList(other.getId()), ids(SmartPhoneManager.getInstance().getOtherWorkspaceSet(member, "en",
        SmartPhoneManager.getInstance().getRecentWorkspaceSortedSet(member, "en"), "zeta")));

    // A news portlet in the recent space; its title is expected as the label of a workspace
    // service after Search.
    news("Team news", recent);
    List<String> services = new ArrayList<String>();
    for (SmartPhoneService s : SmartPhoneWorkspaceManager.getInstance().getSortedServiceSet("en", recent, member, CollaborativeSpaceUsage.APPLICATION)) {
      services.add(s.getLabel("en"));
    }
    assertEquals(Arrays.asList("Search", "Team news"), services);
  }

  /** An open collaborative space (a workspace with a space portlet collection) of the member. */
  private Workspace space(String title) {
    Workspace w = new Workspace();
    w.setTitle(title);
    channel.load(w);
    w.getGroupSet().add(wsGroup);
    PortletCollection cs = new PortletCollection();
    cs.setWorkspace(w);
    channel.load(cs);
    return w;
  }

  /** a news list shows a page of its queries' results, sorted as the portlet says. */
  @Test
  public void newsLists() throws Exception {
    // Created in the order alpha, gamma, beta, so creation order differs from the title order the
    // portlet asks for.
    Content a = content("Gazette alpha", member);
    Content c = content("Gazette gamma", member);
    Content b = content("Gazette beta", member);
    PortletQueryForeach pqf = news("Latest", ws);
    pqf.setDisplayMode("dynamicPubList");
    // One query over Content whose text matches Gazette, so the three contents are the only
    // candidates.
    pqf.setQueries(new String[] { "types=com.daldator.jcms.Content&text=Gazette" });
    pqf.setOrderBy("title");
    // A single page size of 2: with 3 results the first page holds alpha and beta, and gamma is
    // left for the next.
    pqf.setPageSizes(new int[] { 2 });
    // The handler reads the portlet id and the start offset from these page parameters; 0 selects
    // the first page.
    JcmsContext ctx = page(member, "pqfId", pqf.getId(), "portletPager_start", "0");
    PortletQueryForeachQueryHandler handler = submit(new PortletQueryForeachQueryHandler());
    PortletQueryForeachPageResult result = handler.getPageResult();
    assertEquals(3, result.getTotalSize());
    assertEquals(Arrays.asList(a, b), result.getResultList());
    // An offset of 5, past the 3 results, must give an empty page.
    page(member, "pqfId", pqf.getId(), "portletPager_start", "5");
    assertTrue(submit(new PortletQueryForeachQueryHandler()).getPageResult().getResultList().isEmpty());

    // Called directly with the first context's request and response; the expected result is gamma
    // alone, the one title after the first two.
    assertEquals(Collections.singletonList(c), SmartPhoneManager.getInstance().getPortletQueryForeachResultSet(pqf, ctx.getRequest(),
        ctx.getResponse(), member, ws, 2, 2).getResultList());
  }

  /** the choosers page the categories, groups, members, publications and workspaces matching the text. */
  @Test
  public void choosers() throws Exception {
    Category parent = new Category();
    parent.setName("Parent");
    channel.load(parent);
    Category x1 = category("Yak one", parent);
    Category x2 = category("Yak two", parent);
    category("Other", parent);
    // The chooser is held to the parent's subtree, and lower-case "yak" must still find "Yak one"
    // and "Yak two", listed in that order, while "Other" is left out.
    assertEquals(Arrays.asList(x1.getId(), x2.getId()), ids(new SmartPhoneCategoryChooser("yak", ws, member, "en", CategoryFilter.READ, true,
        Collections.singleton(parent), null).getPageResult(0, 10).getResultList()));

    Group g = new Group();
    g.setName("Yak group");
    channel.load(g);
    // The partial text "yak grou" must still find the group; the default admin runs this search.
    assertEquals(Collections.singletonList(g.getId()), ids(new SmartPhoneGroupChooser("yak grou", ws, channel.getDefaultAdmin(), "en", null, null)
        .getPageResult(0, 10).getResultList()));

    Member yak = member("yakmember");
    // The member name is searched by its prefix "yakmem".
    assertEquals(Collections.singletonList(yak.getId()), ids(new SmartPhoneMemberChooser(member, ws, "yakmem", "en", true, false, 0)
        .getPageResult(0, 10).getResultList()));
    // Built by hand with first name Norah and name Fisher, so the text "norah" can match on the
    // first name only.
    Member norah = new Member();
    norah.setFirstName("Norah");
    norah.setName("Fisher");
    norah.addGroup(wsGroup);
    channel.load(norah);
    assertEquals(Collections.singletonList(norah.getId()), ids(new SmartPhoneMemberChooser(member, ws, "norah", "en", true, false, 0)
        .getPageResult(0, 10).getResultList()));

    // Content created by the member; the publication chooser must find it by one word of its
    // title.
    Content pub = content("Yak report", member);
    assertEquals(Collections.singletonList(pub.getId()), ids(new SmartPhonePublicationChooser("yak", ws, member, "en", null, null)
        .getPageResult(0, 10).getResultList()));

    // Given the full title of ws, the workspace chooser must return ws alone.
    assertEquals(Collections.singletonList(ws.getId()), ids(new SmartPhoneWorkspaceChooser(ws.getTitle(), ws, member, "en")
        .getPageResult(0, 10).getResultList()));
  }

  /**
   * Creates and stores a named category under the given parent.
   */
  private static Category category(String name, Category parent) {
    Category cat = new Category();
    cat.setName(name);
    cat.setParent(parent);
    channel.load(cat);
    return cat;
  }

  /** the explorer lists the documents of a category and the categories under a root, readable ones only. */
  @Test
  public void documentExplorer() throws Exception {
    // A folder under the root with one subcategory, so the explorer has one document and one
    // category to list.
    Category folder = category("Folder", channel.getRootCategory());
    Category sub = category("Sub", folder);
    FileDocument doc = new FileDocument();
    doc.setTitle("Plan");
    doc.setWorkspace(ws);
    doc.addCategory(folder);
    channel.load(doc);
    // A plain content put in the same folder; it must not be listed, since only the FileDocument
    // is expected.
    content("Not a file", member).addCategory(folder);

    assertEquals(Collections.singletonList(doc.getId()), ids(SmartPhonePluginExplorerManager.getInstance()
        .getExplorerPublications(member, null, 0, 10, folder.getId())));
    // The root category comes in as a request parameter, so the category list is read through the
    // page context; Sub is its only child.
    JcmsContext ctx = page(member, "rootCategory", folder.getId());
    assertEquals(Collections.singletonList(sub), SmartPhonePluginExplorerManager.getInstance().getExplorerCategories(member, "en", ctx.getRequest()));
  }

  /** the menus come from properties, sorted by their index. */
  @Test
  public void propertyMenus() throws Exception {
    // Adds a news entry with index 5 to the member menu; it is expected first, so the built-in
    // profile and alerts entries sort after index 5.
    props("jcmsplugin.smartphone.member-menu.news", "plugins/SmartPhonePlugin/jsp/member/news.jsp", "jcmsplugin.smartphone.member-menu.news.index", "5");
    List<String> memberMenu = new ArrayList<String>();
    for (SmartPhoneMemberMenuManager.MemberMenuItem item : SmartPhoneMemberMenuManager.getInstance().getMenuItems()) {
      memberMenu.add(item.getName());
    }
    assertEquals(Arrays.asList("news", "profile", "alerts"), memberMenu);
    List<String> bottom = new ArrayList<String>();
    for (SmartPhoneBottomNavManager.BottomNavItem item : SmartPhoneBottomNavManager.getInstance().getItems()) {
      bottom.add(item.getName());
    }
    // With no property added here, the bottom navigation holds home then search.
    assertEquals(Arrays.asList("home", "search"), bottom);
    // The first portal context-menu item opens the mobile portal editor.
    assertEquals("plugins/SmartPhonePlugin/jsp/portalEditor/mobilePortalEditor.jsp",
        SmartPhoneCtxMenuManager.getInstance().getPortalCtxMenuItems().iterator().next().getUrl());
    // The first full-display action of a content is the share page.
    assertEquals("plugins/SmartPhonePlugin/jsp/core/share.jsp",
        SmartPhonePublicationManager.getInstance().getFullDisplayActionItems(content("Shared", member)).iterator().next().getUrl());
  }

  /** sharing gives each target's URL with the shared URL in it, and the one target's link; not logged, nothing. */
  @Test
  public void share() throws Exception {
    // The shared URL holds the characters : / ? and =, which must come back percent-encoded in the
    // mail body.
    JcmsContext ctx = page(member, "sharedUrl", "https://site.example/p?id=1");
    ShareUrlHandler handler = submit(new ShareUrlHandler());
    assertEquals("mailto:?body=https%3A%2F%2Fsite.example%2Fp%3Fid%3D1", handler.getShareInfos().get(0).getUrl());
    // With the one mail target the handler redirects, and its URL adds opNext and a csrftoken
    // after the encoded body.
    assertTrue(handler.redirectToShareInfo());
    assertTrue(handler.getShareInfoUrl().startsWith("mailto:?body=https%3A%2F%2Fsite.example%2Fp%3Fid%3D1&opNext=true&csrftoken="));

    // With no member in the page, validation fails and the first message is the bad-authentication
    // key.
    ctx = page(null, "sharedUrl", "https://site.example/p?id=1");
    assertFalse(submit(new ShareUrlHandler()).validate());
    assertEquals("msg.login.bad-authentication", JcmsContext.getMsgList(ctx.getRequest()).get(0).getMessage());
  }

  /** "my day" moves a day back and forth from the chosen date, and opens an application's mobile page. */
  @Test
  public void myDay() throws Exception {
    AbstractShortcut agenda = shortcut("Agenda", "true");
    // The mobile URL set in the shortcut's extra data is what getServiceUrl is expected to return
    // for its id.
    agenda.setExtraData(SmartPhoneApplicationManager.EXTRADATA_SHORTCUT_MOBILE_URL, "plugins/SmartPhonePlugin/jsp/agenda.jsp");
    // The date is read as day/month/year; the expected neighbours are one day after and one day
    // before, and a fixed date is not today.
    page(member, "currentDate", "15/03/2024");
    SmartPhoneMyDayHandler handler = submit(new SmartPhoneMyDayHandler());
    assertEquals("16/03/2024", handler.getTomorrowDateFormatted());
    assertEquals("14/03/2024", handler.getYesterdayDateFormatted());
    assertFalse(handler.isCurrentDayToday());
    assertEquals("plugins/SmartPhonePlugin/jsp/agenda.jsp", handler.getServiceUrl(agenda.getId()));
  }

  /** mobile rendering (the manager's wiki attributes): the wiki filter's abstract and table of contents, link cleaning, the type template. */
  @Test
  public void mobileRendering() throws Exception {
    WikiRenderingHints hints = new WikiRenderingHints();
    // The hints start from the manager's wiki attributes, plus the TOC hint set to true that the
    // afterWikiRendering check needs.
    hints.setAttributes(SmartPhoneManager.getInstance().getWikiAttributeMap());
    hints.setAttribute(SmartPhoneWikiPageWikiPolicyFilter.SMARTPHONE_HINTS_TOC, "true");
    page(member);
    PolicyManager pm = PolicyManager.getInstance();
    // Before rendering, the abstract markers become a paragraph with class abstract, and the
    // paragraph that held them is split, leaving an empty p on each side.
    assertEquals("<p></p><p class='abstract'>Sum</p><p></p>", pm.beforeWikiRendering("<p>[abstract]Sum[/abstract]</p>", Locale.ENGLISH, hints));
    // After rendering, the [toc] marker becomes a toc table and each heading gets a numbered
    // anchor before it, the first being toc_1.
    String html = pm.afterWikiRendering("<p>[toc]</p><h1>A</h1>", Locale.ENGLISH, hints);
    assertTrue(html, html.contains("<table class='toc'>") && html.contains("<a name='toc_1' class='toc-anchor'></a><h1>A</h1>"));

    SmartPhoneManager spm = SmartPhoneManager.getInstance();
    // cleanLinks rewrites a jcms/<id>/<slug> link to the plug-in's data page with that id;
    // removeLinks drops the anchor and keeps its text.
    assertEquals("<a href='plugins/SmartPhonePlugin/jsp/core/data.jsp?id=j_5'>x</a>", spm.cleanLinks("<a href='jcms/j_5/report'>x</a>"));
    assertEquals("<p>t</p>", spm.removeLinks("<p><a href='x'>t</a></p>"));
    // With false as the last argument the Article type maps a type-specific template name to the
    // plug-in's generic full display; with true the map is empty.
    assertEquals(Collections.singletonMap("doSmartPhoneArticleFullDisplay.jsp", "../plugins/SmartPhonePlugin/templates/doSmartPhone_Type_FullDisplay.jsp"),
        pm.checkJSPMetaTemplates("Article", null, false));
    assertTrue(pm.checkJSPMetaTemplates("Article", null, true).isEmpty());
  }

  /** the LESS declarations are copied at start-up; the deep-link files are written from the templates. */
  @Test
  public void lessAndDeepLinkFiles() throws Exception {
    // The LESS property is already set before this test does anything, so it comes from start-up.
    assertEquals("plugins/SmartPhonePlugin/css/smartphone.less", channel.getProperty("channel.less.smartphone"));
    File webapp = Files.createTempDirectory("webapp").toFile();
    // Setting the webapp dir and the app id through props is the only step before the two files
    // are read.
    props("channel.webapp-dir", webapp.getPath(), "jcmsplugin.smartphone.mobileapp.deep-link.well-known.appId", "com.example.app");
    String android = new String(Files.readAllBytes(new File(webapp, ".well-known/assetlinks.json").toPath()), StandardCharsets.UTF_8);
    String ios = new String(Files.readAllBytes(new File(webapp, ".well-known/apple-app-site-association").toPath()), StandardCharsets.UTF_8);
    // The Android file carries the app id as package name along with a fingerprint list; the iOS
    // file puts TEAMID before the id.
    assertTrue(android, android.contains("\"package_name\":\"com.example.app\"") && android.contains("[\"00:00\"]"));
    assertTrue(ios, ios.contains("\"appID\":\"TEAMID.com.example.app\""));
  }
}
