package com.daldator.jcmsplugin.collaborativespace.guest.selector;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.workspace.Workspace;

import org.apache.log4j.Logger;

/**
 * Content Selector to select in which JWorkspace a member has the "admin-ws/member-edit" access.
 * 
 * "admin-ws/member-edit" is a specific ACL used to manage member edition rules inside workspaces.
 */
public class MemberEditWsACLWorkspaceSelector implements DataSelector {

  private static final Logger LOGGER = Logger.getLogger(MemberEditWsACLWorkspaceSelector.class);

  /**
   * Member considered for the selection (should have the "admin-ws/member-edit" access in
   * selected Workspaces if any)
   * 
   */
  protected final Member mbr;

  public MemberEditWsACLWorkspaceSelector(Member mbr) {
    this.mbr = mbr;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isSelected(Data data) {
    // A non-Workspace data is never selected.
    if (!Workspace.class.isInstance(data))
      return false;
    // A null member is accepted by the constructor and simply selects nothing.
    if (mbr == null)
      return false;

    Workspace ws = (Workspace) data;
    // The ACL is checked in the context of this workspace, so access granted in one workspace does
    // not select another.
    boolean hasAccess = mbr.checkAccess("admin-ws/member-edit",
        AccessControlUtil.getContext(ws));
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(mbr.getFullName() + " has " + (hasAccess ? "" : "not ")
          + "\"Member EDIT workspace ACL\" in : " + ws);
    }
    return hasAccess;
  }

}
