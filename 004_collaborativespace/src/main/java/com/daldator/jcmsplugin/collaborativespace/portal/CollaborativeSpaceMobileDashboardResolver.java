/*
 * Works out the mobile dashboard portlets of a collaborative space and stores them on the space
 * when none are stored yet. resolve reads from the model's space for dashboard-synced spaces and
 * from the space itself otherwise. A stored array is returned as is. Otherwise
 * updateCSPApplications fetches the space's portlets through CSMobileDashboardUtils and saves
 * them.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.jmobile.CSMobileDashboardUtils;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Set;

/**
 * This resolver allows to manage the migration of the mobile portlets of Collaborative spaces.
 */
public class CollaborativeSpaceMobileDashboardResolver {

  private CollaborativeSpace collaborativeSpace;
  /**
   * Set only by the two-argument constructor. The one-argument constructor leaves it null, which
   * makes updateCSPApplications return an empty array without storing anything.
   */
  private Set<Portlet>                 portletList;

  public CollaborativeSpaceMobileDashboardResolver(final CollaborativeSpace collaborativeSpace, final Set<Portlet> portletList) {
    this.collaborativeSpace = collaborativeSpace;
    this.portletList = portletList;
  }

  public CollaborativeSpaceMobileDashboardResolver(final CollaborativeSpace collaborativeSpace) {
    this.collaborativeSpace = collaborativeSpace;
  }

  public PortalElement[] resolve() {

    // A missing model space gives an empty array, not null.
    if (collaborativeSpace.isDashboardSynced()) {
      CollaborativeSpace modelSpace = CSManager.getInstance().getCollaborativeSpace(collaborativeSpace.getModel());
      if (modelSpace == null) {
        return new PortalElement[0];
      }
      return retrievePortletsAndUpdateCSP(modelSpace);
    }

    return retrievePortletsAndUpdateCSP(collaborativeSpace);
  }

  private PortalElement[] retrievePortletsAndUpdateCSP(CollaborativeSpace collaborativeSpace) {
    if (collaborativeSpace.getMobilePortlets() != null) {
      return collaborativeSpace.getMobilePortlets();
    }

    return updateCSPApplications(collaborativeSpace);
  }

  private PortalElement[] updateCSPApplications(final CollaborativeSpace collaborativeSpace) {
    // The set is only checked for content. The portlets stored come from CSMobileDashboardUtils,
    // read as the default admin.
    if (Util.isEmpty(this.portletList)) {
      return new PortalElement[0];
    }

    PortalElement[] portalElements = CSMobileDashboardUtils.getCSPortletList(collaborativeSpace, Channel.getChannel().getDefaultAdmin())
                                                           .stream()
                                                           .map(p -> (PortalElement) p)
                                                           .toArray(PortalElement[]::new);

    CollaborativeSpace updateCollaborativeSpace = (CollaborativeSpace) collaborativeSpace.getUpdateInstance();
    updateCollaborativeSpace.setMobilePortlets(portalElements);
    // Saved without the controller bypass option the other resolvers in this package pass.
    updateCollaborativeSpace.performUpdate(Channel.getChannel().getDefaultAdmin());

    return updateCollaborativeSpace.getMobilePortlets();
  }

}
