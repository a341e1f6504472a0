package com.daldator.jcmsplugin.collaborativespace.guest.selector;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;

/**
 * {@link DataSelector} implementation that selects {@link Member} which are guest accounts.
 *
 */
public class GuestAccountMemberSelector implements DataSelector {

  /**
   * The "guest account" group.
   */
  private Group guestAccountGroup = null;

  /**
   * The flag according to which this selector will select members
   */
  private boolean isActive = false;

  /**
   * Creates a new GuestAccountMemberSelector, active only if the guest accounts group exists.
   */
  public GuestAccountMemberSelector() {
    // The group is looked up only once, here. If it is missing at construction, this selector
    // stays inactive for its whole life, even if the group is created later.
    this.guestAccountGroup = GuestAccountManager.getInstance().getGuestAccountsGroup();
    if (this.guestAccountGroup != null) {
      isActive = true;
    }
  }

  /**
   * Returns true if the given member is a "Guest Account" one.
   * 
   * @param data
   *          A Member
   * @return true if the selector is active and the member is a guest account
   */
  @Override
  public boolean isSelected(Data data) {
    // When active, data must be a Member or the cast throws. When inactive, the short-circuit
    // skips the cast, so any data is just rejected.
    return isActive && GuestAccountManager.getInstance().isGuestAccount((Member) data);
  }

}
