package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import generated.PortletJsp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.ScrollableResults;

/**
 * Initializes ESN portlets and followers if needed.
 */
public class ESNChannelListener extends ChannelListener implements ESNConstants {

  public static final String REVISION = "$Revision$";

  private static final Logger logger = Logger.getLogger(ESNChannelListener.class);

  private static final String ASSIGN_FOLLOWERS = "jcmsplugin.esn.assign-followers";

  Channel channel = Channel.getChannel();

  /**
   * The manager is instantiated on every node; the rest runs on the main leader only, so portlets
   * and follower sets are created once.
   */
  @Override
  public void initAfterStoreLoad() throws Exception {
    // Need to instantiate manager
    MemberActivityManager.getInstance();

    // Only main leader can change "stuff"
    if (!channel.isMainLeader()) {
      return;
    }

    // Initialize portlet
    JProperties params = new JProperties();
    initPortlets(params);
    initFollowers(params);

    // If not empty, commit properties
    if (Util.notEmpty(params)) {
      channel.updateAndSaveProperties(params);
    }
  }

  private void initPortlets(JProperties params) {
    Member member = channel.getDefaultAdmin();

    // A portlet gets the box skin only if its vid is also in PORTLET_BOX_VIDS.
    Set boxesSet = Util.getHashSet(PORTLET_BOX_VIDS);
    for (String vid : PORTLET_ALL_VIDS) {
      String id = generatePortlet(vid, member, boxesSet.contains(vid));
      if (id != null) {
        // The new portlet's id is stored with its vid as property key; portlets that already exist
        // return null and leave their property as is.
        params.put(vid, id);
      }
    }
  }

  /**
   * One-shot migration, run only while the property is true; it is written back as false at the
   * end so later starts skip it.
   */
  private void initFollowers(JProperties params) {
    boolean doFollowers = channel.getBooleanProperty(ASSIGN_FOLLOWERS, false);
    if (!doFollowers) {
      return;
    }

    List followersList = new ArrayList();
    ScrollableResults results = HibernateUtil.scroll(MemberData.class);
    while (results.next()) {
      MemberData data = (MemberData) results.get(0);
      Member member = data.getAuthor();

      // Check if member is not contact
      if (member == null || member.isContact()) {
        continue;
      }

      // Check if following set is not empty
      if (Util.notEmpty(data.getFollowingSet())) {
        continue;
      }

      // Check if Connnection is not empty
      Set connections = data.getConnectionSet();
      if (Util.isEmpty(connections)) {
        continue;
      }

      Set followers = new HashSet();
      // Only connections that resolve to a non-contact member are followed; the set may end up
      // empty and is still saved.
      for (String mbrId : (Set<String>) connections) {
        Member mbr = channel.getMember(mbrId);
        if (mbr == null || mbr.isContact()) {
          continue;
        }

        followers.add(mbrId);
      }

      // copy each connection as a follower
      data.setFollowingSet(followers);
      followersList.add(data);
    }
    results.close();

    // Perform finalize
    Member admin = channel.getDefaultAdmin();
    Iterator it = followersList.iterator();
    while (it.hasNext()) {
      MemberData data = (MemberData) it.next();
      data.performUpdate(admin);
    }

    params.put(ASSIGN_FOLLOWERS, "false");
  }

  /**
   * Generate portlet if not exists. Return the identifier of the portlet or
   * <code>null</code> if not created due to an error or if it already exists.
   * 
   * @param vid
   *          the portlet's vid
   * @param admin
   *          the admin used to generate portlet
   * @param box
   *          whether or not the portlet need to be generated in a "box skin"
   * @return the identifier of the portlet or <code>null</code>
   */
  private String generatePortlet(String vid, Member admin, boolean box) {
    // If portlet already exist do not generate it.
    PortletJsp portlet = (PortletJsp) channel.getData(PortletJsp.class, vid);
    // The vid is used as the data id, so an existing portlet is never recreated or changed.
    if (portlet != null) {
      return null;
    }

    // Get url associated with portlet
    String url = channel.getProperty("jcmsplugin.esn.jsp." + vid);

    // url is null when the jcmsplugin.esn.jsp.<vid> property is missing.
    portlet = new PortletJsp();
    // Titles exist only in en and fr, using the vid as the label key.
    portlet.setTitle("en", JcmsUtil.glp("en", vid, new Object[0]));
    portlet.setTitle("fr", JcmsUtil.glp("fr", vid, new Object[0]));
    portlet.setAuthor(admin);
    portlet.setJsp(url);
    if (box) {
      portlet.setSkin("box.esnSkin");
    }

    // Checks creation
    ControllerStatus cstatus = portlet.checkCreate(admin);
    if (cstatus.isOK()) {
      portlet.performCreate(admin);
    } else {
      logger.warn("Generate portlet " + portlet.getTitle() + " failed: " + cstatus.getMessage(channel.getLanguage()) + ", ESN plugin might not work correctly");
      return null;
    }

    if (portlet.isPersisted()) {
      logger.info("portlet " + portlet.getTitle() + " has successfully been generated.");
    } else {
      logger.warn("portlet " + portlet.getTitle() + " has NOT been generated, ESN plugin might not work correctly");
    }

    return portlet.getId();
  }

  /**********************************************
   * CHANNEL CALLBACKS
   **********************************************/

  public void initBeforeStoreLoad() throws Exception {
  }

  public void handleFinalize() {
  }
}
