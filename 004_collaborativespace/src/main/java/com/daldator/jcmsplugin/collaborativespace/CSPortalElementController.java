/*
 * Rejects a portal element that has the collaborative space application or dashboard ability and
 * sits in a model collaborative space that is private or secret. Copies, workspace references,
 * elements without either ability and workspaces that are not collaborative space models all pass
 * with OK. A failing check returns a status that carries only the message property key.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

/**
 * Data controller for portal elements in Collaborative Spaces
 */
public class CSPortalElementController extends BasicDataController implements CSConstants {

  public static final String SERVICE_NOT_IN_PUBLIC_MODEL_PROP = "jcmsplugin.collaborativespace.data-controller.msg.service-not-in-public-model";

  @Override
  public ControllerStatus checkIntegrity (Data data) {

    if (!(data instanceof PortalElement)) {
      return ControllerStatus.OK;
    }
    PortalElement portalElement = (PortalElement) data;
    Workspace workspace = portalElement.getWorkspace ();

    // Copies and workspace references pass before the ability and workspace checks run.
    if (portalElement.isCopy () || portalElement.isWorkspaceReference ()) {
      return ControllerStatus.OK;
    }

    // Check only collaborative space applications and dashboards.
    boolean isCSApplicationWAD = portalElement.hasAbility ("portlet.ability.jcmsplugin.collaborativespace.application");
    boolean isCSDashboard = portalElement.hasAbility ("portlet.ability.jcmsplugin.collaborativespace.dashboard");
    if (!isCSApplicationWAD && !isCSDashboard) {
      return ControllerStatus.OK;
    }
    // Both tests must hold, so a non-model collaborative space, or a model that is not a space,
    // passes.
    if (!workspace.isCollaborativeSpace () || !workspace.isModel ()) {
      return ControllerStatus.OK;
    }
    CollaborativeSpace space = CSManager.getInstance ().getCollaborativeSpace (workspace);
    boolean isPrivateCs = CSHelper.isPrivate (space);
    boolean isSecretCs = CSHelper.isSecret (space);
    if (!isPrivateCs && !isSecretCs) {
      return ControllerStatus.OK;
    }

    // The new status is marked as failing only by the property key set on it, with no message
    // arguments.
    ControllerStatus status = new ControllerStatus ();
    status.setProp (SERVICE_NOT_IN_PUBLIC_MODEL_PROP, new Object[0]);

    return status;
  }

}
