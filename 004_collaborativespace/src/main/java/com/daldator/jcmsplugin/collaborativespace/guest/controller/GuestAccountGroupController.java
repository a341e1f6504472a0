/*
 * Watches writes on groups. When the group the manager knows as the Guest Accounts Group is being
 * deleted, the controller blanks the virtual id property for that group. It then saves the channel
 * properties, so the property no longer names a removed group.
 */
package com.daldator.jcmsplugin.collaborativespace.guest.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;
import com.daldator.util.JProperties;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Clears the Guest Accounts Group virtual id property when that group is deleted.
 */
public class GuestAccountGroupController extends BasicDataController implements GuestAccountsConstants {

  private static final Logger LOGGER = Logger.getLogger(GuestAccountGroupController.class);
  
  @Override
  public void beforeWrite(Data data, int op, Member loggedMember, Map context) {
    // Writes with any other op value return at once, and only OP_DELETE or 3 go on.
    if (op != OP_DELETE && op != 3) {
      return;
    }
    GuestAccountManager manager = GuestAccountManager.getInstance();
    Group grp = manager.getGuestAccountsGroup();
    // The group is compared with the written data. Nothing happens when no Guest Accounts Group is
    // configured.
    if (grp != null && grp.equals(data)) {
      LOGGER.info("The Guest Accounts Group is deleted. Its virtual id property will be cleared.");
      JProperties props = new JProperties();
      props.setProperty(GUEST_ACCOUNTS_GROUP_ID_PROP, "");
      channel.updateAndSaveProperties(props);
    }
  }
}
