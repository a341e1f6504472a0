/*
 * Selects portal elements that either belong to the given workspace or are marked as references.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;

public class ReferencePortletSelector implements DataSelector {

  private Workspace workspace;

  public ReferencePortletSelector(Workspace workspace) {
    this.workspace = workspace;
  }

  @Override
  public boolean isSelected(Data d) {
    PortalElement e = (PortalElement) d;
    // Workspaces are compared by identity, not by id; elements of any other workspace fall through
    // to the reference flag.
    if (e.getWorkspace() == this.workspace) {
      return true;
    }
    
    return e.isReference();
  }
}
