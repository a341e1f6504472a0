/*
 * Handles the settings form of a collaborative space on top of the generated edit handler,
 * changing only a limited set of fields. processAction first honours cancel, may point the
 * redirect at a settings modal when incoming mail is being switched on, then runs the inherited
 * processing and validates an attached workspace form. During setFields each header property is
 * resolved by its getAvailable getter: a submitted value wins, and otherwise the value already
 * stored in the space's JSON header settings is kept. The merged settings are serialized back to
 * JSON on the space. performUpdate deletes or saves the mirrored header image before the inherited
 * update runs.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.taglib.settings.impl.ImagePathSettings;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.EditWorkspaceHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.ui.model.CsHeaderSettings;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.EditCollaborativeSpaceHandler;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Handler for Collaborative Space settings edition. The space is not directly edited, but only a limited set of its fields, as described in the method {@code setFields}.
 *
 * @see CollaborativeSpace
 * @see #setFields(Publication)
 */
public class EditSettingsHandler extends EditCollaborativeSpaceHandler {
  // ================================================================
  // Initializations
  // ================================================================
  // ----------------------------------------------------------------
  // Constants, variables
  // ----------------------------------------------------------------
  private static final Logger LOGGER = Logger.getLogger(EditSettingsHandler.class);

  /* The Collaborative Space workspace form */
  protected EditWorkspaceHandler workspaceFormHandler;

  // -- HEADER_SETTINGS FORM
  public static final String PARAM_HEADER_THEME = "theme";
  /**
   * Each getter below passes its parameter name to isFieldMissing, so that a parameter absent from
   * the request falls back to the stored header settings rather than clearing the value.
   */
  public static final String PARAM_HEADER_TABS_COLOR = "headerTabsColor";
  public static final String PARAM_HEADER_TITLE_COLOR = "headerTitleColor";
  public static final String PARAM_HEADER_TABS_BG_COLOR = "headerTabsBgColor";
  public static final String PARAM_HEADER_TABS_OPACITY = "headerTabsOpacity";
  public static final String PARAM_HEADER_BG_COLOR = "headerBgColor";
  public static final String PARAM_HEADER_POS_X = "headerPosX";
  public static final String PARAM_HEADER_POS_Y = "headerPosY";
  public static final String PARAM_HEADER_REPEAT = "headerRepeat";
  public static final String PARAM_HEADER_CONDENSED = "headerCondensed";
  public static final String PARAM_HEADER_MIRROR = "headerMirror";
  public static final String PARAM_HEADER = "header";


  // ================================================================
  // Main process
  // ================================================================

  @Override
  public boolean processAction() throws IOException {

    // Cancel is checked before anything else, so a cancelled form saves nothing and never reaches
    // the incoming-mail redirect or the workspace form.
    if (validateCancel()) {
      return performCancel();
    }

    // Only the redirect changes here; processing goes on, so the settings are still saved and the
    // redirect then sends the user to the settings modal.
    if (validateIncomingMailIsEnabled()) {
      performIncomingMailIsEnabled();
    }

    // Presentation (edit)
    if (!super.processAction()) {
      // When the inherited processing fails, the workspace form is not validated at all.
      return false;
    }

    // Validate the workspace form as well if it exists
    if ((workspaceFormHandler != null) && opUpdate) {
      if (workspaceFormHandler.validate()) {
        return true;
      }
    }

    // End
    return false;
  }

  // ================================================================
  // Members
  // ================================================================

  @Override
  public boolean validateMember() throws IOException {

    // The request can be null, and then the permission check below is false and the decision goes
    // to the superclass.
    HttpServletRequest request = channel.getCurrentServletRequest();

    // This CSManager check can admit a member on its own; the superclass check is reached only
    // when it does not.
    boolean hasPermission = request != null
                            && loggedMember != null
                            && CSManager.getInstance()
                                        .canManageCSSettings(request, loggedMember, workspace);

    // Case 1 - member may manage the space settings
    if (hasPermission) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("LoggedMember [" + loggedMember + " (" + JcmsUtil.getId(loggedMember) + ")] has ACL_WS_SETTINGS, and the custom request attribute Flag has been found > return validateMember=true");
      }
      return true;
    } else {
      // Case 2 - validateMember called back normally
      return super.validateMember();
    }
  }

  // ================================================================
  // Set Fields Callback
  // ================================================================
  @Override
  public void setFields(Publication pub) {
    // The inherited fields are copied first; the header settings JSON set further down then
    // replaces whatever value that copy gave the space.
    super.setFields(pub);

    // Precondition: the publication must be a CollaborativeSpace, otherwise the cast throws
    // ClassCastException.
    CollaborativeSpace cs = (CollaborativeSpace) pub;

    // update the headerSettings field
    CsHeaderSettings headerSettings = this.getAvailableHeaderSettingsData();

    // Every getter falls back to the same stored settings, so a property not present in the
    // request is written back unchanged, while a submitted one replaces it.
    headerSettings.setTabsColor(this.getAvailableHeaderTabsColor());
    headerSettings.setTitleColor(this.getAvailableHeaderTitleColor());
    headerSettings.setTabsBgColor(this.getAvailableHeaderTabsBgColor());
    headerSettings.setTabsOpacity(this.getAvailableHeaderTabsOpacity());
    headerSettings.setBgColor(this.getAvailableHeaderBgColor());
    headerSettings.setHeaderPosX(this.getAvailableHeaderPosX());
    headerSettings.setHeaderPosY(this.getAvailableHeaderPosY());
    headerSettings.setRepeat(this.getAvailableHeaderRepeat());
    headerSettings.setMirror(this.getAvailableHeaderMirror());
    // Condensed is the only boolean property; its getter converts the submitted string.
    headerSettings.setCondensed(this.getAvailableHeaderCondensed());

    // Jackson serializes the settings bean through its getters into a JSON string.
    ObjectMapper mapper = new ObjectMapper();
    try {
      String jsonString = mapper.writeValueAsString(headerSettings);
      cs.setHeaderSettings(jsonString);
    } catch (JsonProcessingException e) {
      // A serialization failure is only logged; the space keeps the header settings value set by
      // super.setFields and the save is not stopped.
      LOGGER.error("Could not convert headerSettings object to JSON string: " + e.getMessage(), e);
    }
    // Set the redirect url on the workspace form handler
    if (workspaceFormHandler != null) {
      // The workspace form receives the same redirect, so both forms lead to the same page after
      // the update.
      workspaceFormHandler.setRedirect(redirect);
    }
  }

  // ================================================================
  // Other members
  // ================================================================

  private boolean validateIncomingMailIsEnabled() {
    // True only when the member is logged, the form asks for incoming mail, and the workspace as
    // currently stored in the channel does not yet have it, that is an off-to-on change. When the
    // first two conditions hold, workspaceFormHandler is dereferenced, so it must already be set.
    return isLogged && isIncomingMailEnabled && !channel.getWorkspace(workspaceFormHandler.getWorkspace().getId()).isIncomingMailEnabled();
  }

  private void performIncomingMailIsEnabled() {
    // The redirect is the space's display URL in the user's locale, with the settings JSP passed
    // as the modal parameter.
    redirect = getPublication().getDisplayUrl(userLocale) + "?modal=plugins/CollaborativeSpacePlugin/jsp/updateSettings.jsp";
  }

  /**
   * Optional; while it is null the workspace form is neither validated nor given the redirect.
   */
  public void setWorkspaceFormHandler(EditWorkspaceHandler fh) {
    this.workspaceFormHandler = fh;
  }

  /**
   * The value requested by the form, compared with the stored workspace in
   * validateIncomingMailIsEnabled.
   */
  protected boolean isIncomingMailEnabled = false;

  public void setIncomingMailEnabled(boolean b) {
    this.isIncomingMailEnabled = b;
  }

  /**
   * to generate the correct picture for "select" in the edition form
   */
  @Override
  public Object getEnumValues(String field) {
    // For accessPolicy and signupPolicy the choices come from PolicyManager instead of the
    // generated enumeration; every other field goes to the superclass.
    PolicyManager mana = PolicyManager.getInstance();
    if ("accessPolicy".equals(field))
      return mana.getAccessPolicies().toArray(new String[0]);
    if ("signupPolicy".equals(field))
      return mana.getSignupPolicies().toArray(new String[0]);
    return super.getEnumValues(field);
  }

  /**
   * Labels for the same two fields, in the requested language, taken from PolicyManager to go with
   * the values returned by getEnumValues.
   */
  @Override
  public Object getEnumLabels(String field, String lang) {
    PolicyManager mana = PolicyManager.getInstance();
    if ("accessPolicy".equals(field))
      return mana.getAccessPoliciesLabels(lang).toArray(new String[0]);
    if ("signupPolicy".equals(field))
      return mana.getSignupPoliciesLabels(lang).toArray(new String[0]);
    return super.getEnumLabels(field, lang);
  }

  // ---------------------------------------------------------------
  // Background color
  // ---------------------------------------------------------------
  private String headerBgColor;

  /**
   * An explicit value wins. Only an empty value whose parameter isFieldMissing reports as missing
   * falls back to the stored bgColor. Example: stored "#fff" and no headerBgColor parameter gives
   * "#fff"; the parameter sent empty, with isFieldMissing false, gives the empty value, which
   * setFields then stores.
   */
  public String getAvailableHeaderBgColor() {
    if (Util.isEmpty(headerBgColor) && this.isFieldMissing(PARAM_HEADER_BG_COLOR)) {
      return this.getAvailableHeaderSettingsData().getBgColor();
    }
    return headerBgColor;
  }

  public void setHeaderBgColor(String headerBgColor) {
    this.headerBgColor = headerBgColor;
  }

  // ---------------------------------------------------------------
  // Background tabs color
  // ---------------------------------------------------------------
  private String headerTabsBgColor;

  /**
   * Same fallback rule as the background color, applied to the tabs background color.
   */
  public String getAvailableHeaderTabsBgColor() {
    if (Util.isEmpty(headerTabsBgColor) && this.isFieldMissing(PARAM_HEADER_TABS_BG_COLOR)) {
      return this.getAvailableHeaderSettingsData().getTabsBgColor();
    }
    return headerTabsBgColor;
  }

  public void setHeaderTabsBgColor(String headerTabsBgColor) {
    this.headerTabsBgColor = headerTabsBgColor;
  }

  // ---------------------------------------------------------------
  // Tabs color
  // ---------------------------------------------------------------
  private String headerTabsColor;

  /**
   * Same fallback rule, applied to the tabs color.
   */
  public String getAvailableHeaderTabsColor() {
    if (Util.isEmpty(headerTabsColor) && this.isFieldMissing(PARAM_HEADER_TABS_COLOR)) {
      return this.getAvailableHeaderSettingsData().getTabsColor();
    }
    return headerTabsColor;
  }

  public void setHeaderTabsColor(String headerTabsColor) {
    this.headerTabsColor = headerTabsColor;
  }

  // ---------------------------------------------------------------
  // Title text color
  // ---------------------------------------------------------------
  private String headerTitleColor;

  /**
   * Same fallback rule, applied to the title color.
   */
  public String getAvailableHeaderTitleColor() {
    if (Util.isEmpty(headerTitleColor) && this.isFieldMissing(PARAM_HEADER_TITLE_COLOR)) {
      return this.getAvailableHeaderSettingsData().getTitleColor();
    }
    return headerTitleColor;
  }

  public void setHeaderTitleColor(String headerTitleColor) {
    this.headerTitleColor = headerTitleColor;
  }

  // ---------------------------------------------------------------
  // Tabs opacity
  // ---------------------------------------------------------------
  private String headerTabsOpacity;

  /**
   * Same fallback rule; the opacity stays a string here and is not parsed.
   */
  public String getAvailableHeaderTabsOpacity() {
    if (Util.isEmpty(headerTabsOpacity) && this.isFieldMissing(PARAM_HEADER_TABS_OPACITY)) {
      return this.getAvailableHeaderSettingsData().getTabsOpacity();
    }
    return headerTabsOpacity;
  }

  public void setHeaderTabsOpacity(String headerTabsOpacity) {
    this.headerTabsOpacity = headerTabsOpacity;
  }

  // ---------------------------------------------------------------
  // Header position along the x axis
  // ---------------------------------------------------------------
  private String headerPosX;

  /**
   * Same fallback rule, applied to the horizontal position.
   */
  public String getAvailableHeaderPosX() {
    if (Util.isEmpty(headerPosX) && this.isFieldMissing(PARAM_HEADER_POS_X)) {
      return this.getAvailableHeaderSettingsData().getHeaderPosX();
    }
    return headerPosX;
  }

  public void setHeaderPosX(String headerPosX) {
    this.headerPosX = headerPosX;
  }

  // ---------------------------------------------------------------
  // Header position along the y axis
  // ---------------------------------------------------------------
  private String headerPosY;

  /**
   * Same fallback rule, applied to the vertical position.
   */
  public String getAvailableHeaderPosY() {
    if (Util.isEmpty(headerPosY) && this.isFieldMissing(PARAM_HEADER_POS_Y)) {
      return this.getAvailableHeaderSettingsData().getHeaderPosY();
    }
    return headerPosY;
  }

  public void setHeaderPosY(String headerPosY) {
    this.headerPosY = headerPosY;
  }

  // ---------------------------------------------------------------
  // Background image repeated
  // ---------------------------------------------------------------
  private String headerRepeat;

  /**
   * Unlike the other getters, the fallback also has a default: when the stored repeat is empty it
   * becomes "repeat". An explicitly submitted value is returned as it is.
   */
  public String getAvailableHeaderRepeat() {
    if (Util.isEmpty(headerRepeat) && this.isFieldMissing(PARAM_HEADER_REPEAT)) {
      String repeat = this.getAvailableHeaderSettingsData().getRepeat();
      if (Util.isEmpty(repeat)){
        repeat = "repeat";
      }
      return repeat;
    }
    return headerRepeat;
  }

  public void setHeaderRepeat(String headerRepeat) {
    this.headerRepeat = headerRepeat;
  }

  // ---------------------------------------------------------------
  // Background image mirror
  // ---------------------------------------------------------------
  private String headerMirror;

  /**
   * The value also decides in updateMirroredHeader whether the mirrored image is deleted, with
   * null treated as "no-mirror".
   */
  public String getAvailableHeaderMirror() {
    if (Util.isEmpty(headerMirror) && this.isFieldMissing(PARAM_HEADER_MIRROR)) {
      return this.getAvailableHeaderSettingsData().getMirror();
    }
    return headerMirror;
  }

  public void setHeaderMirror(String headerMirror) {
    this.headerMirror = headerMirror;
  }

  // ---------------------------------------------------------------
  // Header condensed
  // ---------------------------------------------------------------
  private String headerCondensed;

  /**
   * The stored boolean is used when the value is empty and the parameter missing; otherwise the
   * string is converted by Util.toBoolean with false as the default.
   */
  public boolean getAvailableHeaderCondensed() {
    if (Util.isEmpty(headerCondensed) && this.isFieldMissing(PARAM_HEADER_CONDENSED)) {
      return this.getAvailableHeaderSettingsData().getCondensed();
    }
    return Util.toBoolean(headerCondensed, false);
  }

  public void setHeaderCondensed(String headerCondensed) {
    this.headerCondensed = headerCondensed;
  }

  // ---------------------------------------------------------------
  // Portlet "My Space Background" image
  // ---------------------------------------------------------------
  public ImagePathSettings getPortletImageSettings() {
    // A new ImagePathSettings bound to this handler's workspace is built on every call.
    return new ImagePathSettings().workspace(this.getWorkspace());
  }

  // ---------------------------------------------------------------
  // Header image settings data field
  // ---------------------------------------------------------------
  public CsHeaderSettings getAvailableHeaderSettingsData(){
    // The current headerSettings field value is parsed by CSManager; each getter calls this
    // method, so the JSON is parsed again on each call.
    String headerSettings = this.getAvailableHeaderSettings();
    return CSManager.getInstance().getHeaderSettings(headerSettings);
  }
  // performUpdate does the update of the space provided by EditCollaborativeSpaceHandler
  @Override
  public boolean performUpdate() throws IOException {
    if (LOGGER.isDebugEnabled()){
      LOGGER.debug("PerformUpdate");
    }
    // The header image is handled before the inherited update saves the space.
    this.updateMirroredHeader();
    return super.performUpdate();
  }

  // update the header image if needed
  private void updateMirroredHeader() {
    if (LOGGER.isDebugEnabled()){
      LOGGER.debug("updateMirroredHeader: available header is: " + this.getAvailableHeader());
    }
    // The uploaded mirrored image is optional and is null when the request carries no such file.
    DocUploadInfo mirroredHeaderInfo = (DocUploadInfo) this.getUploadedFile("mirroredHeader", false, false);

    //we delete the header if the noMirror or header was deleted
    boolean mirroredHeaderRemoved = Util.getString(this.getAvailableHeaderMirror(), "no-mirror").equals("no-mirror");
    boolean isHeaderRemoved = Util.isEmpty(this.getAvailableHeader());

    if (mirroredHeaderRemoved || isHeaderRemoved){
      // The deletion comes before the save below, so a new mirrored image in the same request
      // replaces the old one.
      CSManager.getInstance().deleteHeaderImage(this.theContent);
    }

    // if mirror provided, get the file and call the save function
    if (mirroredHeaderInfo != null && mirroredHeaderInfo.getStatus() <= 1) {
      File mirroredHeader = mirroredHeaderInfo.getFile();
      CSManager.getInstance().saveHeaderImage(this.theContent, mirroredHeader);
    } else {
      if (mirroredHeaderInfo != null){
        if (LOGGER.isDebugEnabled()){
          LOGGER.debug("updateMirroredHeader: " + mirroredHeaderInfo.getStatusMessage(this.getUserLang()));
        }
      }
      if (LOGGER.isDebugEnabled()){
        LOGGER.debug("updateMirroredHeader: no mirrored image received");
      }
    }
  }
  // Multi-instancing
  // ----------------------------------------------------------------
  public Set<Workspace> getModelInstances() {
    // The reset flag clears the name filter first, so the query runs with a null name.
    if (isResetCSPNameFilter()) {
      setFilterCSPName(null);
    }
    // Queries the workspaces that use this workspace as their model, filtered by the current name
    // filter.
    return new CSQueryBuilder().modelWorkspace(getWorkspace())
                               .name(filterCSPName)
                               .getResults();
  }
  // ----------------------------------------------------------------
  private boolean resetCSPNameFilter;

  /**
   * Set by the form to ask getModelInstances to drop the name filter.
   */
  public boolean isResetCSPNameFilter() {
    return resetCSPNameFilter;
  }

  public void setResetCSPNameFilter(boolean reset) {
    this.resetCSPNameFilter = reset;
  }

  // ----------------------------------------------------------------
  private String filterCSPName;

  public String getFilterCSPName() {
    return filterCSPName;
  }

  public void setFilterCSPName(String filterCSPName) {
    this.filterCSPName = filterCSPName;
  }

  /**
   * Just a typed alias of {@code setModel} to prevent UI/JSP typing issue.
   *
   * @param modelWs
   *          the model workspace
   */
  @SuppressWarnings("javadoc")
  public void setCsmodel(String modelWs) {
    // Only forwards the string to setModel, under a setter name the JSP can bind to.
    super.setModel(modelWs);
  }

} // - EditSettingsHandler -
