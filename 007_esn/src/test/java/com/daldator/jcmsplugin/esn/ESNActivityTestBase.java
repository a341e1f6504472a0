package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.PageMock;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.activity.ActivityEntry;
import com.daldator.jcmsplugin.esn.activity.ActivityEntryPageResult;
import com.daldator.jcmsplugin.esn.activity.MemberActivityHandler;

import generated.PortletMemberActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;

/** The activity wall of the tests: contents, walls and aged activities. */
public abstract class ESNActivityTestBase extends ESNTestBase {

  @After
  public void resetActivitySettings() {
    props("channel.data-write-enabled", "true", "jcmsplugin.esn.activity.purge.enabled", "true",
        "jcmsplugin.esn.activity.other-purge-retention." + MemberActivityManager.PROP_UPDATE, "");
  }

  /** The wall of the portlet (null: the mode and member posted) as the member's page shows it in the test workspace. */
  protected ActivityEntryPageResult wall(Member member, PortletMemberActivity box, String... params) throws Exception {
    List<String> list = new ArrayList<>(Arrays.asList(params));
    if (box != null) {
      list.addAll(Arrays.asList("portletMemberActivityId", box.getId()));
    }
    PageMock.open(member, list.toArray(new String[0])).setWorkspace(ws);
    MemberActivityHandler handler = new MemberActivityHandler();
    PageMock.submit(handler);
    return handler.getActivityEntryPageResult();
  }

  /** The data of the page's entries, in order. */
  protected static List<Data> data(ActivityEntryPageResult page) {
    List<Data> list = new ArrayList<>();
    for (ActivityEntry entry : page.getActivityEntryList()) {
      list.add(entry.getActivityData());
    }
    return list;
  }

  /** A content of the workspace created by the author (its activity a little later than the last one). */
  protected static Content content(Member author, Workspace w, String title) throws InterruptedException {
    Thread.sleep(3);
    Content c = new Content();
    c.setTitle(title);
    c.setWorkspace(w);
    c.setAuthor(author);
    c.performCreate(author);
    return c;
  }

  /** An activity of alice saved days ago. */
  protected MemberActivity aged(String property, int days) {
    MemberActivity activity = MemberActivityManager.getInstance().saveActivity(property, alice, null, null, property, false);
    activity.setCdate(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
    HibernateUtil.update(activity);
    return activity;
  }

  protected static Workspace workspace(String title) {
    Workspace w = new Workspace();
    w.setTitle(title);
    channel.load(w);
    return w;
  }

  /** An activity wall portlet of the mode. */
  protected static PortletMemberActivity box(String mode) {
    PortletMemberActivity box = new PortletMemberActivity();
    box.setActivityMode(mode);
    channel.load(box);
    return box;
  }
}
