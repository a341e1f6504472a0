/*
 * Works out the application portlets shown for a collaborative space and stores them on the space
 * the first time. resolve picks the space to read from: the model's space when applications are
 * synced, otherwise the space itself. retrieveTabsAndUpdateCSP returns a stored applications array
 * as is. Otherwise it builds one from the children kept from before the portal migration and hands
 * it to updateCSPApplications, which writes it through an update instance and returns what was
 * stored.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This resolver allows to manage the migration for Collaborative spaces
 */
public class CollaborativeSpaceApplicationsResolver {
  private static final Logger LOGGER = Logger.getLogger(CollaborativeSpaceApplicationsResolver.class);

  private CollaborativeSpace collaborativeSpace;

  public CollaborativeSpaceApplicationsResolver(CollaborativeSpace collaborativeSpace) {
    this.collaborativeSpace = collaborativeSpace;
  }

  /**
   * Returns null when applications are synced but the model workspace has no collaborative space.
   * In the synced case it is the model space, not this one, that may get updated.
   */
  public PortalElement[] resolve() {

    if (collaborativeSpace.isAppSynced()) {
      CollaborativeSpace modelSpace = CSManager.getInstance()
                                               .getCollaborativeSpace(collaborativeSpace.getModel());
      if (modelSpace == null) {
        return null;
      }
      return retrieveTabsAndUpdateCSP(modelSpace);
    }

    return retrieveTabsAndUpdateCSP(collaborativeSpace);
  }

  private PortalElement[] retrieveTabsAndUpdateCSP(CollaborativeSpace collaborativeSpace) {

    if (collaborativeSpace.getApplications() != null) {
      return collaborativeSpace.getApplications();
    }

    PortalElement[] childrenElements = collaborativeSpace.getChildrenBeforeJPortalMigration();

    if (Util.isEmpty(childrenElements)) {
      return null;
    }

    List<PortalElement> applicationsList = new ArrayList<>();
    // Children are ordered by content title in the workspace language. Passing them through a hash
    // set first also drops repeated elements.
    PortletSkinable.ContentTitleComparator portalCTC    = new PortletSkinable.ContentTitleComparator(collaborativeSpace.getWorkspace()
                                                                                                                   .getLanguage());
    TreeSet<PortalElement>                 sortedChilds = new TreeSet<>(portalCTC);
    sortedChilds.addAll(Util.getHashSet(childrenElements));

    for (PortalElement portalElement : sortedChilds) {

      // Only elements carrying the collaborative-space application ability are kept, and null
      // slots are skipped.
      boolean isApplication = portalElement != null &&
                              portalElement.hasAbility("portlet.ability.jcmsplugin.collaborativespace.application");

      if (!isApplication) {
        continue;
      }

      applicationsList.add(portalElement);
    }

    return updateCSPApplications(collaborativeSpace, applicationsList);
  }

  private PortalElement[] updateCSPApplications(final CollaborativeSpace collaborativeSpace,
                                                final List<PortalElement> applicationsList) {
    LOGGER.debug("START UPDATE CS APPLICATIONS");
    CollaborativeSpace updateInstance = (CollaborativeSpace) collaborativeSpace.getUpdateInstance();

    // An empty result is stored as null, so a later call finds no stored applications and builds
    // the list again.
    if (Util.notEmpty(applicationsList)) {
      updateInstance.setApplications(applicationsList.toArray(new PortalElement[0]));
    } else {
      updateInstance.setApplications(null);
    }

    // The update runs as the channel's default admin, with the option map flagging the slave data
    // controller for bypass.
    updateInstance.performUpdate(Channel.getChannel()
                                        .getDefaultAdmin(),
                                 Util.getHashMap("CollaborativeSpace.CSSlaveDataController.bypass-control", true));

    LOGGER.debug("END UPDATE CS APPLICATIONS");
    return updateInstance.getApplications();
  }

}
