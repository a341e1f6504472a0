/*
 * Handles collaborative-space actions for a logged member and reports each outcome as a JSON
 * string, which callers read through getJsonResponse. Request values arrive through the setters,
 * and processAction then tries four operations in a fixed order: reorder the applications, remove
 * an application, toggle the current workspace as a favorite, and drop a session attribute. Each
 * validate method checks its flag and loads into csp and service the data its perform method
 * needs, so a perform method must run only right after its own validate method returned true.
 * Every response is a CSActionResult serialized with Jackson.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.portal.CSActionResult.CSActionStatus;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Action handler to manage applications and favorite state of a
 * CollaborativeSpace
 *
 */
public class CSActionHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(CSActionHandler.class);

  /** {@link #processAction()} property */
  private String jsonResponse = "";
  /**
   * Id of the CollaborativeSpace targeted by the reorder and remove operations; the validators
   * resolve it through the Channel.
   */
  private String csId;
  private String[] appIds;
  private String appId;
  private int switchIndex;
  private boolean opAppTabSwitch;
  private boolean opRemoveApp;
  private boolean opToggleFavorite;
  private boolean opRemoveJMobileSessionAttribute;
  /**
   * Set by validateReorderApplications or validateRemoveApplication and read by the matching
   * perform method; it stays null for the favorite and session operations.
   */
  private CollaborativeSpace csp;
  /**
   * Application resolved from appId by validateRemoveApplication, then handed to
   * CSManager.removeService.
   */
  private PortalElement service;

  /**
   * Only the first operation whose validator returns true runs. If none does, the generic error
   * below replaces any message a validator wrote, so a FORBIDDEN response set during validation is
   * not what the caller receives.
   */
  @Override
  public boolean processAction() throws IOException {
    // Tests if the user is properly logged.
    if(!isLogged()) {
      setJsonResponse(getActionResultJson("User doesn't have the right to perform any action", CSActionStatus.FORBIDDEN));
      return false;
    }

    if (validateReorderApplications()) {
      return performReorderApplications();
    }
    if (validateRemoveApplication()) {
      return performRemoveApplication();
    }
    if (validateToggleFavorite()) {
      return performToggleFavorite();
    }
    if (validateRemoveJMobileSessionAttribute()) {
      return performRemoveJMobileSessionAttribute();
    }
    setJsonResponse(getActionResultJson("No action has been performed", CSActionStatus.ERROR));
    return false;
  }

  /**
   * Clears the forceSmartPhone attribute of the HTTP session; this operation always reports
   * success.
   */
  private boolean performRemoveJMobileSessionAttribute() {
    // HTTP session attribute forceSmartPhone
    getSession().removeAttribute("forceSmartPhone");
    setJsonResponse(getSuccessActionResultJSon());
    return true;
  }

  private boolean performToggleFavorite() {
    // This is the state before the toggle, and it is passed on unchanged so that the response
    // describes the change just made.
    boolean isFavorite = FavoriteWorkspaceManager.getInstance().isFavorite(getLoggedMember(), getWorkspace());
    if (isFavorite) {
      FavoriteWorkspaceManager.getInstance().remove(getLoggedMember(), getWorkspace());
      setJsonResponse(getActionResultAfterToggleFavorite(isFavorite));
    } else {
      FavoriteWorkspaceManager.getInstance().add(getLoggedMember(), new Workspace[] { getWorkspace() });
      setJsonResponse(getActionResultAfterToggleFavorite(isFavorite));
    }
    return true;
  }

  /**
   * isFavorite is the state before the toggle. When it is true, the workspace was just removed, so
   * the message says removed and the label and icon switch to their add variants; false gives the
   * opposite. The workspace title is inserted into the localized message.
   */
  private String getActionResultAfterToggleFavorite(boolean isFavorite) {
    String message = (isFavorite) ? "ui.com.msg.favorite-ws-removed" : "ui.com.msg.favorite-ws-added";
    String updatedLabel = (isFavorite) ? "ui.com.btn.add-favorite-ws" : "ui.com.btn.remove-favorite-ws";
    String iconName = (isFavorite) ? "jcmsplugin-collaborativespace-favorite-remove" : "jcmsplugin-collaborativespace-favorite-add";
    String label = (isFavorite) ? "ui.com.btn.add-favorite-ws" : "ui.com.btn.remove-favorite-ws";
    Map<String, Object> data = Util.getHashMap("updatedLabel", glp(updatedLabel));
    data.put("menuImage", IconManager.getInstance().getHtmlIcon(iconName));
    data.put("label", JcmsUtil.glp(getUserLang(), label));
    return getActionResultJson(glp(message, workspace.getTitle(getUserLang())), CSActionStatus.OK, data);
  }

  private boolean validateRemoveJMobileSessionAttribute() {
    return opRemoveJMobileSessionAttribute;
  }

  private boolean validateToggleFavorite() {
    return opToggleFavorite;
  }

  /**
   * Writes an ERROR response when the space or the application id does not resolve, and a
   * FORBIDDEN response when the member is not an admin of the space's workspace.
   */
  private boolean validateRemoveApplication() {
    if (!opRemoveApp) {
      return false;
    }
    csp = (CollaborativeSpace) Channel.getChannel().getData(CollaborativeSpace.class, csId);
    if (csp == null) {
      setJsonResponse(getActionResultJson("Missing collaborative space", CSActionStatus.ERROR));
      return false;
    }
    service = (PortalElement) Channel.getChannel().getData(PortalElement.class, appId);
    if (service == null) {
      setJsonResponse(getActionResultJson("Missing app id", CSActionStatus.ERROR));
      return false;
    }
    // Rights are checked on the collaborative space's own workspace, not on the handler's current
    // workspace.
    if(!loggedMember.isAdmin(csp.getWorkspace())) {
      setJsonResponse(getActionResultJson("User doesn't have the right to perform this action", CSActionStatus.FORBIDDEN));
      return false;
    }
    return true;
  }

  /**
   * A missing csId, null or empty appIds, or an unknown space makes this return false without
   * writing a response; only the admin check writes one.
   */
  private boolean validateReorderApplications() {
    if (!opAppTabSwitch) {
      return false;
    }
    if (csId == null) {
      return false;
    }
    if (appIds == null) {
      return false;
    }

    csp = (CollaborativeSpace) Channel.getChannel().getData(CollaborativeSpace.class, csId);
    if (csp == null) {
      return false;
    }
    if (Util.isEmpty(appIds)) {
      return false;
    }
    if(!loggedMember.isAdmin(csp.getWorkspace())) {
      setJsonResponse(getActionResultJson("User doesn't have the right to perform this action", CSActionStatus.FORBIDDEN));
      return false;
    }
    return true;
  }

  private boolean performRemoveApplication() {
    CSManager.getInstance().removeService(csp, service, loggedMember);
    setJsonResponse(getSuccessActionResultJSon());
    return true;
  }

  /**
   * Builds the new application list in the order of appIds, sets it on an update copy of csp and
   * saves it through checkAndPerformUpdate with the logged member's rights.
   */
  private boolean performReorderApplications() {
    List<PortalElement> paramApps = new ArrayList<>();
    for (String id : appIds) {
      // Ids that do not resolve are skipped silently: appIds {"a","x","b"} with x unknown saves
      // the order a, b.
      PortalElement elem = (PortalElement) Channel.getChannel().getData(PortalElement.class, id);
      if (elem != null) {
        paramApps.add(elem);
      }
    }
    LOGGER.debug("New applications order:");
    LOGGER.debug(paramApps);
    if (Util.notEmpty(paramApps)) {
      CollaborativeSpace update = (CollaborativeSpace) csp.getUpdateInstance();
      update.setApplications(paramApps.toArray(new PortalElement[0]));
      ControllerStatus status = update.checkAndPerformUpdate(loggedMember);
      if (status.isOK()) {
        setJsonResponse(getSuccessActionResultJSon());
      } else {
        setJsonResponse(getActionResultJson("Applications order could not be updated", CSActionStatus.ERROR));
      }
      // The returned value matches the status of the update, so a refused update yields false
      // together with an ERROR response.
      return status.isOK();
    }
    // When no id resolves, nothing is saved and no response is set, so getJsonResponse returns
    // "{}".
    return false;
  }

  /**
   * A success result carries only the OK status, with no message and no data.
   */
  private String getSuccessActionResultJSon() {
    CSActionResult action = new CSActionResult();
    action.setActionStatus(CSActionStatus.OK);
    return actionToJSon(action);
  }

  // JSON HELPERS
  private String getActionResultJson(String message, CSActionStatus actionStatus) {
    CSActionResult result = new CSActionResult();
    result.setMessage(message);
    result.setActionStatus(actionStatus);
    return actionToJSon(result);
  }

  // JSON HELPERS
  private String getActionResultJson(String message, CSActionStatus actionStatus, Map<String, Object> data) {
    CSActionResult result = new CSActionResult();
    result.setMessage(message);
    result.setActionStatus(actionStatus);
    result.setData(data);
    return actionToJSon(result);
  }

  /**
   * A serialization failure yields an empty string, which getJsonResponse then reports as "{}".
   */
  private String actionToJSon(CSActionResult result) {
    ObjectMapper objectMapper = new ObjectMapper();
    String json = "";
    try {
      json = objectMapper.writeValueAsString(result);
    } catch (JsonProcessingException e) {
      // an empty string is returned
    }
    return json;
  }

  /**
   * Results
   */
  public String getJsonResponse() {
    // An empty response, because no operation produced one or serialization failed, is returned as
    // an empty JSON object.
    if (!Util.isEmpty(jsonResponse)) {
      return jsonResponse;
    }
    return "{}";
  }

  /**
   * CollaborativeSpace ID
   */
  public String getCsId() {
    return csId;
  }

  public void setCsId(String csId) {
    this.csId = csId;
  }

  /**
   * Ids of the applications, in their new order
   */
  public String[] getAppIds() {
    return appIds;
  }

  public void setAppIds(String[] appIds) {
    this.appIds = appIds;
  }

  /**
   * Index of the other application to switch order with
   */
  public int getSwitchIndex() {
    return switchIndex;
  }

  public void setSwitchIndex(int switchIndex) {
    this.switchIndex = switchIndex;
  }

  public void setJsonResponse(String jsonResponse) {
    this.jsonResponse = jsonResponse;
  }

  public boolean isOpAppTabSwitch() {
    return opAppTabSwitch;
  }

  public void setOpAppTabSwitch(boolean opAppTabSwitch) {
    this.opAppTabSwitch = opAppTabSwitch;
  }

  public boolean isOpRemoveApp() {
    return opRemoveApp;
  }

  public void setOpToggleFavorite(boolean opToggleFavorite) {
    this.opToggleFavorite = opToggleFavorite;
  }

  public boolean isOpToggleFavorite() {
    return opToggleFavorite;
  }
  public void setOpRemoveApp(boolean opRemoveApp) {
    this.opRemoveApp = opRemoveApp;
  }

  /**
   * The application to manipulate
   */
  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public boolean isOpRemoveJMobileSessionAttribute() {
    return opRemoveJMobileSessionAttribute;
  }

  public void setOpRemoveJMobileSessionAttribute(boolean opRemoveJMobileSessionAttribute) {
    this.opRemoveJMobileSessionAttribute = opRemoveJMobileSessionAttribute;
  }
}
