package com.daldator.jcmsplugin.collaborativespace.guest.selector;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import org.apache.log4j.Logger;

/**
 * Content Selector to select which JWorkspace are administrated by a member.
 */
public class AdministratedWorkspaceSelector implements DataSelector {

  private static final Logger LOGGER = Logger.getLogger(AdministratedWorkspaceSelector.class);

  /**
   * Member considered for the selection (should be authorized to administrate selected Workspaces
   * if any)
   * 
   */
  protected final Member mbr;

  public AdministratedWorkspaceSelector(Member mbr) {
    this.mbr = mbr;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isSelected(Data data) {
    // A non-Workspace data is never selected, whatever the member.
    if (!Workspace.class.isInstance(data))
      return false;
    // The constructor accepts a null member; in that case nothing is selected instead of failing
    // on the admin check.
    if (mbr == null)
      return false;

    Workspace ws = (Workspace) data;
    boolean isAdmin = ws.isAdmin(this.mbr);
    // The guard keeps the message from being built unless trace logging is on.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(mbr.getFullName() + " is " + (isAdmin ? "" : "not ") + "admin of workspace : "
          + ws);
    }
    return isAdmin;
  }
}
