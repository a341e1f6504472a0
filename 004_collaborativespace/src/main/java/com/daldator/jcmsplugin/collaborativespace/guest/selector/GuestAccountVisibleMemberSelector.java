package com.daldator.jcmsplugin.collaborativespace.guest.selector;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.util.Util;

import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A {@link DataSelector} that selects visible Member by {@link Member} that are enabled and share
 * at least one workspace with the guest account.
 */
public class GuestAccountVisibleMemberSelector implements DataSelector {

  private static final Logger LOGGER = Logger.getLogger(GuestAccountVisibleMemberSelector.class);

  /**
   * The "viewer" considered for selection. Several Members will be selected thanks to this Member
   */
  private final Member guestAccount;

  /**
   * Creates a new {@link GuestAccountVisibleMemberSelector}.
   * 
   * @param guestAccount
   *          the guest account {@link Member} to consider for selection. Must not be null.
   * 
   * @throws IllegalArgumentException
   *           iff guestAccount is null.
   */
  public GuestAccountVisibleMemberSelector(Member guestAccount) {
    if (guestAccount == null) {
      throw new IllegalArgumentException("guestAccount must not be null.");
    }
    this.guestAccount = guestAccount;
  }

  /**
   * Gets true if a Member is enabled and if it belongs to at least one workspace of the
   * guestAccount.
   * 
   * @param data
   *          a {@link Member}
   * @return true if the Member data is enabled and if it belongs to at least one workspace of the
   *         guestAccount, false otherwise.
   */
  @Override
  public boolean isSelected(Data data) {
    // data must be a Member, otherwise this cast throws ClassCastException.
    Member checkedMbr = (Member) data;
    // A password of "x" marks a disabled member
    if ("x".equals(checkedMbr.getPassword())) {
      // The trace text is only assembled when trace logging is enabled, so the usual path does no
      // string work.
      if (LOGGER.isTraceEnabled()) {
        StringBuilder traceBld = new StringBuilder();
        traceBld.append("Guest ");
        traceBld.append(JcmsUtil.dataToString(guestAccount));
        traceBld.append(" cannot see Member ");
        traceBld.append(JcmsUtil.dataToString(data));
        traceBld.append(" (because member is disabled)");
        LOGGER.trace(traceBld.toString());
      }
      return false;
    }

    // A member is visible only if its workspaces and the guest's workspaces have at least one in
    // common. If either set is empty, the member is not selected.
    boolean isSelected = Util.notEmpty(Util.interSet(new TreeSet<>(checkedMbr.getWorkspaceSet()),
        GuestAccountManager.getInstance().getWorkspaceSet(guestAccount)));

    // The same message is built for both outcomes; only the verb and the reason change with
    // isSelected.
    if (LOGGER.isTraceEnabled()) {
      StringBuilder traceBld = new StringBuilder();
      traceBld.append("Guest ");
      traceBld.append(JcmsUtil.dataToString(guestAccount));
      if (isSelected) {
        traceBld.append(" can");
      } else {
        traceBld.append(" cannot");
      }
      traceBld.append(" see Member ");
      traceBld.append(JcmsUtil.dataToString(data));
      if (isSelected) {
        traceBld.append(" (because they do share at least one common workspaces)");
      } else {
        traceBld.append(" (because they do not share any common workspaces)");
      }
      LOGGER.trace(traceBld.toString());
    }

    return isSelected;
  }

}
