package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;

import generated.MemberCategories;
import generated.MemberJob;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/** Boots the host and gives each test its own workspace and members. */
public abstract class ESNTestBase {

  protected static final Channel channel = Channel.getChannel();
  protected static final ESNManager esn = ESNManager.getInstance();

  /** The plug-in's defaults a test may change, put back after each test. */
  private static final String[] DEFAULTS = { "jcmsplugin.esn.connection-request.enabled", "true",
      "jcmsplugin.esn.follower-notification", "false", "jcmsplugin.esn.external-contacts", "false",
      "jcmsplugin.esn.member-profile.open-access", "false", "jcmsplugin.esn.group-expertise.assignment", "false",
      "jcmsplugin.esn.categories", "", "jcmsplugin.esn.agreement.required", "false", "jcmsplugin.esn.agreement.terms.pub", "",
      "jcmsplugin.esn.agreement.terms.field", "", "jcmsplugin.esn.microblogging.Workspace", "",
      "jcmsplugin.esn.activity.min-time", "720", "jcmsplugin.esn.mbr-extended-search-limit", "100",
      "jcmsplugin.esn.mbr-index.MemberJob", "true", "jcmsplugin.esn.mbr-index.MemberLink", "false" };

  protected Workspace ws;
  protected Group wsGroup;
  protected Member alice;
  protected Member bob;
  protected Member carol;

  @Before
  public void setUpData() {
    ws = new Workspace();
    ws.setTitle("Team");
    channel.load(ws);
    wsGroup = new Group();
    channel.load(wsGroup);
    ws.getGroupSet().add(wsGroup);
    alice = member("Alice");
    bob = member("Bob");
    carol = member("Carol");
  }

  @After
  public void tearDown() {
    Channel.setCurrentJcmsContext(null);
    props(DEFAULTS);
  }

  protected static void props(String... keyValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    channel.updateAndSaveProperties(map);
  }

  /** An account of the test workspace, put in the store as at start-up. */
  protected Member member(String name) {
    Member m = new Member();
    m.setName(name + System.nanoTime());
    m.setFirstName(name);
    m.setLogin(m.getName());
    m.setEmail(m.getName() + "@example.org");
    m.addGroup(wsGroup);
    channel.load(m);
    return m;
  }

  /** A contact (usage 1) put in the store. */
  protected Member contact(String name) {
    Member m = member(name);
    m.setUsage(1);
    return m;
  }

  /** Plays a form: a page with these parameters, the handler's setters, then validate(). */
  protected static <T extends JcmsFormHandler> T post(Member member, Class<T> clazz, String... params) throws Exception {
    PageMock.open(member, params);
    T handler = clazz.getDeclaredConstructor().newInstance();
    PageMock.submit(handler);
    return handler;
  }

  protected static String warning() {
    return (String) channel.getCurrentServletRequest().getSession().getAttribute("warningMsg");
  }

  /** The names of the alerts of the ESN domain the member got. */
  protected static List<String> alerts(Member recipient) {
    List<String> names = new ArrayList<String>();
    for (Alert a : Alert.getAlertList(recipient)) {
      if ("jcmsplugin-esn".equals(a.getDomain())) {
        names.add(a.getName());
      }
    }
    return names;
  }

  protected static List<String> ids(java.util.Collection<? extends com.daldator.jcms.Data> coll) {
    return JcmsUtil.dataCollectionToIdList(coll);
  }

  /** A category under the parent, put in the store. */
  protected static Category category(String name, Category parent) {
    Category cat = new Category();
    cat.setName(name);
    cat.setParent(parent);
    channel.load(cat);
    return cat;
  }

  /** The activities of the property the member is the author of. */
  protected static List<MemberActivity> activities(Member author, String property) {
    List<MemberActivity> list = new ArrayList<MemberActivity>();
    for (MemberActivity a : HibernateUtil.query(MemberActivity.class, "authorId", author.getId())) {
      if (property.equals(a.getProperty())) {
        list.add(a);
      }
    }
    return list;
  }

  /** The member's expertise categories, put in the store. */
  protected static MemberCategories categories(Member author, Category... cats) {
    MemberCategories mc = new MemberCategories();
    mc.setTitle("Categories - " + author.getFullName());
    mc.setAuthor(author);
    for (Category cat : cats) {
      mc.addCategory(cat);
    }
    channel.load(mc);
    return mc;
  }

  /** A new job of the member (not written). */
  protected static MemberJob job(Member author, String title, Date start, Date end) {
    MemberJob job = new MemberJob();
    job.setTitle(title);
    job.setAuthor(author);
    job.setStartDate(start);
    job.setEndDate(end);
    return job;
  }

  /** The first of January of the year. */
  protected static Date date(int year) {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(year, Calendar.JANUARY, 1);
    return cal.getTime();
  }

  /** The activities of the property the member is the author of, on the data. */
  protected static List<MemberActivity> activities(Member author, String property, com.daldator.jcms.Data data) {
    List<MemberActivity> list = new ArrayList<MemberActivity>();
    for (MemberActivity a : activities(author, property)) {
      if (data.getId().equals(a.getDataId())) {
        list.add(a);
      }
    }
    return list;
  }
}
