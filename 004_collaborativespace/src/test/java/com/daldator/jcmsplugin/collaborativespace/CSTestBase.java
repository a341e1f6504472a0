/*
 * Before each test, builds a fresh fixture in the shared channel: an admin, a workspace with
 * default and followers groups, a root category, the collaborative space and a member and
 * outsider. Helpers create groups, members, spaces and model spaces, write properties, read alerts
 * and the session warning, and open and submit mock pages. After each test the current context is
 * cleared so page state does not carry over. Names carry a System.nanoTime() suffix so objects
 * stay distinct across tests in the same store.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/**
 * Boots the host with the plug-in, and gives each test a space loaded into the store as at start-up (the
 * licence refuses new spaces): a workspace with its default group, root category, admin and member.
 */
public abstract class CSTestBase {

  /**
   * Static, so every object a test loads stays in the channel for later tests; hence the unique
   * names.
   */
  protected static final Channel channel = Channel.getChannel();
  protected static final CSManager manager = CSManager.getInstance();

  protected Workspace ws;
  protected Group defaultGroup;
  protected Group followers;
  protected Category rootCat;
  protected CollaborativeSpace cs;
  protected Member admin;
  protected Member member;
  protected Member outsider;

  @Before
  public void setUpSpace() {
    admin = member("admin", null);
    ws = new Workspace();
    ws.setTitle("Space " + System.nanoTime());
    // The admin belongs to no group and administers ws; CSSignupRequest gets the "wfcssignup"
    // workflow before ws is loaded.
    ws.addAdmin(admin);
    ws.setTypeWorkflow(generated.CSSignupRequest.class, com.daldator.jcms.WorkflowManager.getInstance().getWorkflow("wfcssignup"));
    channel.load(ws);
    defaultGroup = group("Members", ws);
    ws.setDefaultGroup(defaultGroup);
    // Followers must exist before space() is called, since space() reads this field for the
    // followers group.
    followers = group("Followers", ws);
    rootCat = new Category();
    rootCat.setName(ws.getTitle());
    rootCat.setParent(channel.getRootCategory());
    channel.load(rootCat);
    ws.getCatSet().add(rootCat);
    cs = space(ws, rootCat, "public", "free");
    member = member("member", defaultGroup);
    outsider = member("outsider", null);
  }

  @After
  public void tearDown() {
    // Drops the context page() set up, so a later test starts without a logged member.
    Channel.setCurrentJcmsContext(null);
  }

  protected CollaborativeSpace space(Workspace workspace, Category root, String access, String signup) {
    CollaborativeSpace space = new CollaborativeSpace();
    space.setTitle(workspace.getTitle());
    space.setDescription("About " + workspace.getTitle());
    space.setIntroduction("Welcome");
    space.setWorkspace(workspace);
    space.setAccessPolicy(access);
    space.setSignupPolicy(signup);
    space.setFollowersGroup(followers);
    // The space is authored by the channel's default admin, not the workspace admin, and gets the
    // root category.
    space.setAuthor(channel.getDefaultAdmin());
    space.addCategory(root);
    channel.load(space);
    return space;
  }

  /** A model space whose model settings lock these sync modes. */
  protected CollaborativeSpace modelSpace(String... lockedModes) {
    Workspace model = new Workspace();
    model.setTitle("Model " + System.nanoTime());
    model.setModel(true);
    channel.load(model);
    Category root = new Category();
    root.setParent(channel.getRootCategory());
    channel.load(root);
    CollaborativeSpace space = space(model, root, "public", "free");
    // Locked modes are set after loading; with none given the array is empty.
    space.setModelSyncMode(lockedModes);
    return space;
  }

  protected static Group group(String name, Workspace workspace) {
    Group g = new Group();
    g.setName(name);
    g.setWorkspace(workspace);
    channel.load(g);
    // A group without workspace is only loaded, not attached to any group set.
    if (workspace != null) {
      workspace.getGroupSet().add(g);
    }
    return g;
  }

  protected static Member member(String name, Group group) {
    Member m = new Member();
    m.setName(name + " " + System.nanoTime());
    m.setLogin(name + System.nanoTime());
    m.setEmail(name + "@example.org");
    if (group != null) {
      m.addGroup(group);
    }
    channel.load(m);
    return m;
  }

  protected static void props(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    // Reads alternating keys and values; an odd count reads past the end and throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    channel.updateAndSaveProperties(map);
  }

  /** The names of the alerts the member got. */
  protected static List<String> alerts(Member m) {
    List<String> names = new ArrayList<String>();
    for (Alert a : Alert.getAlertList(m)) {
      names.add(a.getName());
    }
    return names;
  }

  /** The warning the last page left in its session. */
  protected static String warning() {
    // Reads the "warningMsg" attribute from the session of the current request.
    return (String) channel.getCurrentServletRequest().getSession().getAttribute("warningMsg");
  }

  /** Opens a page of the workspace for the logged member with these parameters. */
  protected static void page(Member logged, Workspace workspace, String... params) {
    // The workspace may be null, as the migration test does.
    PageMock.open(logged, params).setWorkspace(workspace);
  }

  protected static boolean submit(com.daldator.jcms.handler.JcmsFormHandler handler) throws java.io.IOException {
    return PageMock.submit(handler);
  }
}
