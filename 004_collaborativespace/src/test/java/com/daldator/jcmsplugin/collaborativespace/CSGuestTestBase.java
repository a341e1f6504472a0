package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;

import org.junit.After;
import org.junit.Before;

/**
 * The space of CSTestBase on a site that requires authentication, with guest accounts on: a guest accounts group
 * (no workspace), a guest of the space, and the space admin allowed to manage guests (ACLs manageCSGuest and the
 * global member edition).
 */
public abstract class CSGuestTestBase extends CSTestBase {

  protected Group guests;
  protected Member guest;

  @Before
  public void setUpGuests() {
    guests = group("Guests", null);
    props("channel.authentication-required", "true", "jcmsplugin.collaborativespace.guestaccounts.enabled", "true",
        "$id.jcmsplugin.collaborativespace.guestaccounts.group", guests.getId());
    guest = member("guest", defaultGroup);
    guest.addGroup(guests);
  }

  @After
  public void tearDownGuests() {
    props("channel.authentication-required", "false", "jcmsplugin.collaborativespace.guestaccounts.enabled", "false",
        "$id.jcmsplugin.collaborativespace.guestaccounts.group", "", "$id.jcmsplugin.collaborativespace.guestaccounts.homepage-ws", "",
        "$id.GuestRequest.workspace", "");
  }

  /** The space admin may create guests and convert contacts. */
  protected void guestManager() {
    admin.getAclSet().add("plugins/collaborativespace/manageCSGuest");
    admin.getAclSet().add("admin/users/member");
  }

  protected Member contact(String name) {
    Member c = member(name, null);
    c.setUsage(1);
    return c;
  }

  protected String msg(String key, Object... args) {
    return channel.glp("en", key, args);
  }
}
