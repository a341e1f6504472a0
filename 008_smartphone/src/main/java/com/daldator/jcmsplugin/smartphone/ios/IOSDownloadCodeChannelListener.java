/*
 * On the main leader only, after the store loads, makes sure the iOS download-code manager ACL and
 * its group exist. Each one is looked up by its virtual id and, when it is not found, created as
 * the default admin. The id of each newly created item is recorded under its virtual id, and all
 * of these are saved to the channel properties in one call once creation is done.
 */
package com.daldator.jcmsplugin.smartphone.ios;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.util.JProperties;

import java.util.HashMap;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class IOSDownloadCodeChannelListener extends ChannelListener {

  // Logger
  private static final Logger logger = Logger.getLogger(IOSDownloadCodeChannelListener.class);

  private static final String NAME_SUFFIX = ".name";

  private Channel channel;
  /**
   * Collects vid-to-id pairs for the items created during this run; it stays empty when everything
   * already existed.
   */
  private JProperties propToSave;

  public IOSDownloadCodeChannelListener() {
    super();
    this.channel = Channel.getChannel();
    this.propToSave = new JProperties();
  }

  @Override
  public void initAfterStoreLoad() throws Exception {
    // Only the main leader creates data, so other nodes never create a second copy.
    if (! channel.isMainLeader()) {
      return;
    }

    createData();
    channel.updateAndSaveProperties(propToSave);
  }

  /*
   * ======================================================= CREATE DATA
   * =======================================================
   */

  /**
   * Creates default data for iOS download codes
   */
  private void createData() {

    // - Create ACL Data
    createAclGroups();

  }

  private void createAclGroups() {
    // The ACL is created first because the group references it.
    createGroup(IOSDownloadCodeConstants.VID_GRP_MANAGER, createAcl(IOSDownloadCodeConstants.VID_ACL_CAN_MANAGE, IOSDownloadCodeConstants.ACL_CAN_MANAGE));
  }

  private AccessControlList createAcl(String vid, String resource) {
    AccessControlList creA = channel.getData(AccessControlList.class, vid);
    // Reuses the ACL found by its virtual id; otherwise builds and saves one. The result is null
    // if the save failed, and that null is what the group then receives.
    return creA != null ? creA : saveData(vid, buildAcl(vid, resource));
  }

  private AccessControlList buildAcl(String vid, String resource) {
    String name = JcmsUtil.glp(Channel.getChannel().getLanguage(), "acl.resource." + resource);

    AccessControlList acl = new AccessControlList();
    acl.setName(name);
    // Clears existing authorizations first so the ACL grants only this one resource.
    acl.clearExplicitAccessAuthorization();
    acl.setExplicitAccessAuthorization(resource, true);
    acl.setWorkspaceACL(false);

    return acl;
  }

  private Group createGroup(String vid, AccessControlList acl) {
    return createGroup(vid, null, acl);
  }

  private Group createGroup(String vid, HashMap<String, DataRight> rightMap, AccessControlList acl) {
    Group grp = channel.getGroup(vid);
    return (grp != null) ? grp : saveData(vid, buildGroup(vid, rightMap, acl));
  }

  private Group buildGroup(String vid, HashMap<String, DataRight> rightMap, AccessControlList acl) {
    Channel cm = Channel.getChannel();
    // Group names come from the language property data.<vid>.name, for the channel language and
    // for each entry of the language map.
    String keyName = "data." + vid + NAME_SUFFIX;
    String name = JcmsUtil.glp(cm.getLanguage(), keyName);
    HashMap<String, String> nameMap = (HashMap<String, String>) JcmsUtil.getJcmsLanguageMap(keyName);

    Group grp = new Group();
    grp.setName(cm.getLanguage(), name);
    grp.setNameML(nameMap);
    grp.setAuthor(cm.getDefaultAdmin());
    // rightMap is null when reached through the two-argument createGroup.
    grp.setRightFromClassMap(rightMap);
    grp.setAccessControlList(acl);

    return grp;
  }

  /*
   * ======================================================= UTIL methods
   * =======================================================
   */

  private <T extends Data> T saveData(String vid, T data) {
    ControllerStatus status = saveData(data);
    // A failed save returns null and records no property for the item.
    if (status.hasFailed()) {
      return null;
    }
    propToSave.setProperty(vid, data.getId());
    return data;
  }

  private <T extends Data> ControllerStatus saveData(T data) {
    ControllerStatus status = data.checkAndPerformCreate(channel.getDefaultAdmin());
    if (status.hasFailed()) {
      logger.warn(data.getClass().getSimpleName() + " " + data + " creation failed: " + status.getMessage(channel.getLanguage()));
    } else if(logger.isDebugEnabled()) {
      logger.debug(data.getClass().getSimpleName() + " " + data + " created");
    }
    return status;
  }

  @Override
  public void handleFinalize() {}

  @Override
  public void initBeforeStoreLoad() throws Exception {}

}
