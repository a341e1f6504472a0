package com.daldator.jcmsplugin.collaborativespace.guest.selector;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import org.apache.log4j.Logger;

/**
 * A {@link DataSelector} that selects {@link Workspace} to which a guest account
 * {@link Member} belongs.
 *
 */
public class GuestAccountAccessibleWorkspaceSelector implements DataSelector {

  private static final Logger LOGGER = Logger
      .getLogger(GuestAccountAccessibleWorkspaceSelector.class);

  /**
   * The guest account {@link Member} considered for selection.
   */
  private final Member guestAccount;

  /**
   * Creates a new {@link GuestAccountAccessibleWorkspaceSelector}.
   * 
   * @param guestAccount
   *          the guest account {@link Member} to consider for selection. Must not be null
   * 
   * @throws IllegalArgumentException
   *           iff guestAccount is null.
   */
  public GuestAccountAccessibleWorkspaceSelector(Member guestAccount) {
    if (guestAccount == null) {
      throw new IllegalArgumentException("guestAccount must not be null.");
    }
    this.guestAccount = guestAccount;
  }

  /**
   * Selects a {@link Workspace} iff data is a Workspace (or a {@link CollaborativeSpace}) and the
   * guestAccount belongs to it.
   */
  @Override
  public boolean isSelected(Data data) {
    // Any data that is neither a Workspace nor a CollaborativeSpace is rejected before any cast.
    if (!(data instanceof Workspace) && !(data instanceof CollaborativeSpace)) {
      return false;
    }

    Workspace workspace = null;

    // Retrieve workspace
    if (data instanceof Workspace) {
      workspace = (Workspace) data;
    } else {
      // For a CollaborativeSpace, membership is tested against the workspace it holds, not the
      // space itself.
      workspace = ((CollaborativeSpace) data).getWorkspace();
    }

    // guestAccount is never null here, because the constructor rejects null.
    boolean isSelected = guestAccount.belongsToWorkspace(workspace);

    // The guard keeps the message and the getId calls from running unless debug logging is on.
    if (LOGGER.isDebugEnabled()) {
      if (isSelected) {
        LOGGER.debug("Workspace [" + workspace + " (" + JcmsUtil.getId(workspace)
            + ")] is selected cause Guest [" + guestAccount + " (" + JcmsUtil.getId(guestAccount)
            + ")] does belong to it.");
      } else {
        LOGGER.debug("Workspace [" + workspace + " (" + JcmsUtil.getId(workspace)
            + ")] is not selected cause Guest [" + guestAccount + " ("
            + JcmsUtil.getId(guestAccount) + ")] does not belong to it.");
      }
    }

    return isSelected;
  }

}
