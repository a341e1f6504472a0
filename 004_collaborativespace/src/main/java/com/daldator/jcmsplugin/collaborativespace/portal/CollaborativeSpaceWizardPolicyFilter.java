/*
 * After a wizard runs in a collaborative space workspace, this replaces each application of the
 * space that the wizard mapped to a publication with that publication, then saves the space.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicWizardPolicyFilter;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.WizardContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Arrays;

public class CollaborativeSpaceWizardPolicyFilter extends BasicWizardPolicyFilter {
  
  @Override
  public void afterWizard(WizardContext context) {
    Workspace ws = context.getWorkspace();

    // Not a CS workspace, do nothing
    if (ws == null || !ws.isCollaborativeSpace()) {
      return;
    }
    
    if (Util.isEmpty(context.getPublicationMap())) {
      return;
    }
    
    // Works on an update instance of the workspace's space. When the space has no applications,
    // the method returns before the parent's afterWizard runs, as it also does for the two checks
    // above.
    CollaborativeSpace colSpace = (CollaborativeSpace) ((CollaborativeSpace) ws.getCollaborativeSpace()).getUpdateInstance();
    // Don't manage the mobile portlets
    if (Util.isEmpty(colSpace.getApplications())) {
      return;
    }
    
    // Order and length are kept: each application found as a key of the publication map is
    // replaced by its publication, and the others stay as they are.
    PortalElement[] reorderedApps = Arrays.stream(colSpace.getApplications())
                                  .map(pe -> {
                                    Publication pub = (Publication) context.getPublicationMap().get(pe);
                                    if (pub == null) {
                                      return pe;
                                    }
                                    return pub;
                                  })
                                  .toArray(PortalElement[]::new);

    colSpace.setApplications(reorderedApps);
    // Saved as the wizard's author, before the parent's afterWizard runs.
    colSpace.performUpdate(context.getAuthor());
    
    super.afterWizard(context);
  }
  
}
