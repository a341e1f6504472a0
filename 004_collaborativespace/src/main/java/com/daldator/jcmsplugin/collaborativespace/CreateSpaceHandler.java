/*
 * Drives a three-step wizard (model, space information and policies, attendees) that either
 * creates a collaborative space or, for members who may not create one, only records a CSRequest.
 * init points the handler at the request workspace and computes createCSRequest once. validateNext
 * checks each step's fields, and getFormStepHiddenFields carries the other steps' values through
 * hidden inputs so every submit holds the full state. processAction rebuilds the model list on
 * each request until a space exists. On finish, performFinish either delegates to performCreate
 * for a request, or validates, asks CSManager to build the space from the working CSRequest, and
 * keeps the result in cs.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.taglib.settings.impl.BooleanSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceWizardContext;
import com.daldator.util.Util;

import generated.CSRequest;
import generated.CollaborativeSpace;
import generated.EditCSRequestHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This class implement a multi step wizard for creating a CollaborativeSpace. 
 * <p>
 * Wizard steps :
 * <ul>
 * <li>Choose a model</li> 
 * <li>Fill in the space information and policies</li> 
 * <li>Invite people</li>
 * </ul>
 * </p>
 * Members who cannot create a CollaborativeSpace create a CSRequest instead.
 */
public class CreateSpaceHandler extends EditCSRequestHandler {

  private static final Logger       logger                   = Logger.getLogger(CreateSpaceHandler.class);

  /**
   * Zero-based step indexes compared with formStep. getFormStepCount returns 3, so a formStep of 3
   * or more means the wizard is past its last step.
   */
  public static final int           MODEL_STEP               = 0;
  public static final int           INFO_STEP                = 1;
  public static final int           ATTENDEE_STEP            = 2;

  /**
   * Request parameter names. The policy names are also the keys handled by getEnumValues and
   * getEnumLabels and written by getFormStepHiddenFields.
   */
  public static final String        PARENT_WORKSPACE_PARAM   = "parentId";

  public static final String        ACCESS_POLICY_PARAM      = "accessPolicy";
  public static final String        SIGNUP_POLICY_PARAM      = "signupPolicy";
  public static final String        NOTIFICATION_POLICY_PARAM = "notificationPolicy";

  /**
   * Last fallback in getAvailableNotificationPolicy, also compared there to decide whether a
   * submitted invitation policy is replaced.
   */
  private static final String       DEFAULT_NOTIFICATION_POLICY = "invitation";

  /**
   * Parallel arrays filled by initLanguages, only on multilingual channels; otherwise they stay
   * null.
   */
  protected String[]                languageLabels;
  protected String[]                languageValues;

  // ************************************************************************
  private String                    modelDisplayMode;

  /**
   * Category ids last passed to setCids; getCurrentTypologyCatSet turns them into categories for
   * buildModelSet.
   */
  private String[]      currentTypos;

  /**
   * Written back as a hidden field on every step, so its value survives the whole wizard.
   */
  private boolean activateSync;

  /**
   * Used by isTypologyMultipleDisplayMode when the request has no display-multiple-typo attribute.
   */
  private boolean                   showMultipleTypology;

  // ************************************************************************

  protected CollaborativeSpace[] models;
  /**
   * Parallel to models: index i holds the title in the user language and the id of the same model
   * workspace, as filled by initModels.
   */
  protected String[]                modelLabels;
  protected String[]                modelValues;
  /**
   * Set once a space has been created; processAction then returns at once without rebuilding the
   * models.
   */
  protected boolean                 isFinished;
  /**
   * The parent of the CollaborativeSpace to create. This field is used when a
   * CollaborativeSpace is created thanks to the "create subspace" button.
   */
  protected Workspace               parentWorkspace;

  /**
   * The newly created CollaborativeSpace. This field is only initialized once
   * the wizard has successfully created the CollaborativeSpace.
   */
  protected CollaborativeSpace      cs;

  /**
   * True when the logged member may not create a space. Computed in init, it decides whether
   * finishing stores a CSRequest or creates the space.
   */
  boolean createCSRequest;

  final CSManager csMgr = CSManager.getInstance();

  //
  // Methods
  //

  // ************************************************************************
  // CONTROLLER
  // ************************************************************************

  @Override
  protected void init() {
    initCSRequestWorkspace();
    super.init();
    // Add test to see if one can create CS
    createCSRequest = !csMgr.canCreateCS(loggedMember, false);
    setIgnoreWorkspaceCompliance(true);
    initLanguages();
  }

  /**
   * Falls back to the channel's default workspace when CSManager gives no request workspace.
   */
  private void initCSRequestWorkspace() {
    Workspace workspace = csMgr.getCSRequestWorkspace();
    if (workspace == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("No CSRequestWorkspace can be found. Use default workspace");
      }
      workspace = channel.getDefaultWorkspace();
    }
    setWorkspace(workspace);
  }

  /**
   * Only probes the policy lists; an IllegalStateException from either call turns its message into
   * a warning for the user.
   */
  private boolean validatePolicies() {
    PolicyManager pm = PolicyManager.getInstance();
    try {
      pm.getAccessPolicies();
      pm.getSignupPolicies();
    } catch (IllegalStateException e) {
      // No policies defined: warn and do not allow going to the next step
      this.addMsg(new JcmsMessage(JcmsMessage.Level.WARN, e.getMessage()));
      return false;
    }
    return true;
  }

  @Override
  public boolean showNextButton( ) {
    // With no policies defined, the Next button is hidden, so the user cannot leave the current
    // step.
    if (!validatePolicies()) {
      return false;
    }
    return super.showNextButton();
  }

  @Override
  protected boolean validateNext() throws IOException {
    // The parent's checks run first; the step-specific checks run only if they pass.
    if (!super.validateNext()) {
      return false;
    }
    // Each failed check adds its own status message and clears validated, so all errors of a step
    // are reported together rather than stopping at the first.
    boolean validated = true;
    switch (formStep) {
      case MODEL_STEP:
        if (Util.isEmpty(getAvailableModel())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", new Object[] { glp("jcmsplugin.collaborativespace.create.model.model"), null });
          processStatus(status);
          validated = false;
        }
        break;
      case INFO_STEP:
        // On a multilingual channel the name is read in the language chosen for the space;
        // otherwise the single-language value is used.
        final String name = channel.isMultilingual() ? getAvailableName(getAvailableLanguage()) : getAvailableName();
        if (Util.isEmpty(name)) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", new Object[] { glp("jcmsplugin.collaborativespace.create.info.name"), null });
          processStatus(status);
          validated = false;
        }
        // Validate unique name
        Set<Workspace> allWorkspaces = Workspace.getAllWorkspaceSet();
        // Rejects a name already used as a workspace title, compared through the selector in the
        // user language. This check runs even when the name is empty.
        Set<Workspace> checkName = JcmsUtil.select(allWorkspaces, new Workspace.TitleSelector(name, userLang, true), null);
        if (Util.notEmpty(checkName)) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.workspace-editor.name-used", new Object[] { name });
          processStatus(status);
          validated = false;
        }
        final String description = channel.isMultilingual() ? getAvailableDescription(getAvailableLanguage()) : getAvailableDescription();
        if (Util.isEmpty(description)) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", new Object[] { glp("jcmsplugin.collaborativespace.create.info.description"), null });
          processStatus(status);
          validated = false;
        }
        if (Util.isEmpty(getAvailableAccessPolicy())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", new Object[] { glp("jcmsplugin.collaborativespace.create.info.access"), null });
          processStatus(status);
          validated = false;
        }
        if (Util.isEmpty(getAvailableSignupPolicy())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("msg.edit.empty-field", new Object[] { glp("jcmsplugin.collaborativespace.create.info.signup"), null });
          processStatus(status);
          validated = false;
        }
        // Both policies may each be set, yet still be rejected as a pair by CSManager.
        if (!csMgr.isAccessSignupCompatible(getAvailableAccessPolicy(), getAvailableSignupPolicy())) {
          ControllerStatus status = new ControllerStatus();
          status.setProp("jcmsplugin.collaborativespace.data-controller.msg.incompatible-access-signup");
          processStatus(status);
          validated = false;
        }
        break;
    }
    return validated;
  }

  @Override
  public boolean processAction() throws IOException {
    // The parent runs the wizard operations first; once a space has been created, nothing else is
    // prepared.
    boolean processed = super.processAction();
    if (isFinished) {
      return true;
    }
    // Result ignored: called for the warning it adds when no policies exist.
    validatePolicies();
    // Init all models before displaying anything
    initModels();
    return processed;
  }

  // ************************************************************************

  @Override
  public boolean validateCreate() throws IOException {
    // When form is invalid, the wizard goes back to the previous step
    boolean validated = super.validateCreate();
    // opFinish limits the step back to the finish operation; a plain create leaves the step
    // unchanged.
    if (!validated && opFinish) {
      performPrevious();
    }
    return validated;
  }

  @Override
  public boolean performCreate() throws IOException {
    // Create the CSRequest
    // Do not attempt to redirect client
    super.performCreate();
    // performFinish forwards this false result when only a CSRequest is created.
    return false;
  }

  // --- Overriden superclass's methods

  @Override
  protected boolean validateFinish() throws IOException {
    if (!super.validateFinish()) {
      return false;
    }
    
    // Redirection is turned off for both outcomes.
    setNoRedirect(true);
    // Members who cannot create a CS only create a CSRequest
    if (createCSRequest) {
      // For a CSRequest, finishing is turned into a create operation by setting opCreate and
      // failing finish validation.
      opCreate = true;
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected boolean performFinish() throws IOException {
    super.performFinish();
    if (createCSRequest) {
      return performCreate();
    } else {
      // Create CS
      opCreate = true;
      boolean validated = validateCreate();
      opCreate = false;
      if (!validated) {
        return false;
      }

      // The working publication holds the collected wizard fields as a CSRequest; CSManager builds
      // the space from it for the logged member.
      CSRequest csRequest = (CSRequest) workingPub;
      WorkspaceWizardContext txt = csMgr.checkAndCreateCollaborativeSpace(csRequest, getLoggedMember());
      // A null context fails the finish without showing any message.
      if (txt == null) {
        return false;
      }
      // On failure the wizard steps back and shows the manager's status, translated into the user
      // language, inside a localized warning.
      if (txt.hasFailed()) {
        performPrevious();
        ControllerStatus failStatus = txt.getFailStatus();
        if (failStatus != null) {
          String msg = failStatus.getMessage(getUserLang());
          setWarningMsg(JcmsUtil.glp(userLang, "jcmsplugin.collaborativespace.space-wizard.msg.failed", msg));
        }
        return false;
      }

      // On success the space of the new workspace is kept for getNewCollaborativeSpace, the
      // working publication is released, op is cleared, and isFinished stops later processing in
      // processAction.
      Workspace workspace = txt.getWorkspace();
      cs = csMgr.getCollaborativeSpace(workspace);
      releaseDBWorkingPub();
      op = false;
      isFinished = true;
      return true;
    }
  }

  /**
   * The form is only validated when a CSRequest is created.
   */
  @Override
  public boolean validateForm() throws IOException {
    if (createCSRequest) {
      return super.validateForm();
    } else {
      return true;
    }
  }

  @Override
  public void setFields(Publication pub) {
    super.setFields(pub);
    // Handle multilingual field for CsRequest
    if (channel.isMultilingual()) {
      // The cast requires pub to be a CSRequest. The main language becomes the one chosen in the
      // wizard. An empty single-language name or description is then filled from the multilingual
      // values through getFieldInMainLanguage.
      CSRequest req = (CSRequest) pub;
      req.setMainLanguage(getAvailableLanguage());

      if (Util.isEmpty(req.getName())) {
        String name = (String)req.getFieldInMainLanguage(req.getName(), req.getNameML());
        if (logger.isDebugEnabled()) {
          logger.debug("FIX CSRequest's name in site language. Was empty. New value is: " + name);
        }
        req.setName(name);
      }

      if (Util.isEmpty(req.getDescription())) {
        String desc = (String)req.getFieldInMainLanguage(req.getDescription(), req.getDescriptionML());
        if (logger.isDebugEnabled()) {
          logger.debug("FIX CSRequest's description in site language. Was empty. New value is: " + desc);
        }
        req.setDescription(desc);
      }
    }
  }

  /**
   * Three steps; a formStep equal to this count is the state after the last step, which switches
   * the Cancel button for the Close button below.
   */
  public int getFormStepCount() {
    return 3;
  }

  public boolean showCancelButton() {
    return formStep < getFormStepCount();
  }

  public boolean showCloseButton() {
    return formStep >= getFormStepCount();
  }

  /**
   * Re-emits as hidden inputs every value not edited on the current step. Example on INFO_STEP:
   * the first block is skipped, and the output holds model, syncMode and cids, then members,
   * groups, notificationPolicy and admins, then parentId if set, then activateSync. The policies
   * are omitted on MODEL_STEP.
   */
  public String getFormStepHiddenFields() {
    StringBuilder hidden = new StringBuilder();
    if (formStep != INFO_STEP) {
      hidden.append(getHiddenFieldML("name", getAllAvailableNameML()));
      hidden.append(getHiddenFieldML("description", getAllAvailableDescriptionML()));
      if (formStep != MODEL_STEP) {
        hidden.append(getHiddenField(ACCESS_POLICY_PARAM, getAvailableAccessPolicy()));
        hidden.append(getHiddenField(SIGNUP_POLICY_PARAM, getAvailableSignupPolicy()));
      }
      hidden.append(getHiddenField("language", getAvailableLanguage()));
    }
    if (formStep != MODEL_STEP) {
      hidden.append(getHiddenField("model", getAvailableModel()));
      hidden.append(getHiddenField("syncMode", getAvailableSyncMode()));
      for (Category cat : getAvailableCategories()) {
        hidden.append(getHiddenField("cids", cat.getId()));
      }
    }
    if (formStep != ATTENDEE_STEP) {
      hidden.append(getHiddenField("members", getAvailableMembers()));
      hidden.append(getHiddenField("groups", getAvailableGroups()));
      hidden.append(getHiddenField(NOTIFICATION_POLICY_PARAM, getAvailableNotificationPolicy()));
      hidden.append(getHiddenField("admins", getAvailableAdmins()));
    }
    if (getAvailableParent() != null) {
      hidden.append(getHiddenField(PARENT_WORKSPACE_PARAM, getAvailableParent()));
    }
    hidden.append(getHiddenField("activateSync", activateSync));
    return hidden.toString();
  }

  public String getFormStepPrefixProp() {
    return "jcmsplugin.collaborativespace.create.steps.";
  }

  // ************************************************************************
  // VIEW
  // ************************************************************************

  public void initModels() {
    // Rebuilds three parallel arrays in the name order of buildModelSet. Each entry's space is the
    // first CollaborativeSpace published in that model workspace.
    Set<Workspace> models = buildModelSet();
    this.models = new CollaborativeSpace[models.size()];
    this.modelLabels = new String[models.size()];
    this.modelValues = new String[models.size()];
    int i = 0;
    for (Workspace ws : models) {
      this.models[i] = (CollaborativeSpace) Util.getFirst(ws.getPublicationSet(CollaborativeSpace.class));
      this.modelLabels[i] = ws.getTitle(userLang);
      this.modelValues[i] = ws.getId();
      i++;
    }
  }

  /**
   * Build the ordered set of model Workspaces to propose.
   * <p>
   * When typology categories are selected, the valid models of these
   * categories are used. Otherwise, starting from the first selected Category
   * (or the first child of the typology root), the category tree is walked up
   * to the typology root and the first level having valid models is used.
   * <p>
   * If nothing matches, all valid models are returned.
   * 
   * @return the model Workspaces sorted by name
   */
  protected Set<Workspace> buildModelSet() {
    Comparator<Workspace> comp = Workspace.getNameComparator(userLang);
    Set<Workspace> workspaces = Workspace.getAllWorkspaceSet();

    // Computed up front and returned whenever there is no typology root, no seed category, or no
    // level with a valid model.
    final Set<Workspace> fallback = getValidModelSet(workspaces, comp);

    // If no typology has been defined, simply returns all valid models
    Category rootCat = csMgr.getTypologyRoot();
    if (rootCat == null) {
      return fallback;
    }

    // Start from the first selected category, or the first child of the typology root
    Category seed = (Category) Util.getFirst(getCategorySet("cids"));
    if (seed == null) {
      // Children follow the root's custom order when it has one, otherwise their names, so the
      // seed is the first child in display order.
      Comparator<Category> catComp = rootCat.isCustomOrder() ? Category.getOrderComparator(userLang) : Category.getNameComparator(userLang);
      Set<Category> children = new TreeSet<Category>(catComp);
      children.addAll(rootCat.getChildrenSet());
      seed = (Category) Util.getFirst(children);
    }
    if (seed == null) {
      return fallback;
    }

    Set<Workspace> cases = new TreeSet<Workspace>(comp);
    // The walk stops at the root's parent, so the typology root itself is still examined.
    Category endCategory = rootCat.getParent();

    Set<Category> currentTypologyCatSet = getCurrentTypologyCatSet();
    // Explicitly chosen typology categories take priority over the tree walk; models from all of
    // them are merged before filtering.
    if (Util.notEmpty(currentTypologyCatSet)) {
      for (Category currentTypoCat : currentTypologyCatSet) {
        Set<CollaborativeSpace> spaces = currentTypoCat.getPublicationSet(CollaborativeSpace.class);
        if (spaces == null) {
          continue;
        }
        for (CollaborativeSpace cs : spaces) {
          Workspace ws = cs.getWorkspace();
          if (ws.isModel()) {
            cases.add(ws);
          }
        }
      }
      
      // Check if some Models are here. Otherwise suppose no Model available
      Set<Workspace> selected = getValidModelSet(cases, comp);
      if (!selected.isEmpty()) {
        return selected;
      }
    } else {
      // Looks for model Workspace by walking the category tree from the nearest
      // category to the top most category
      Category cat = seed;
      // Example: seed C under B under root R: C, then B, then R are examined. The first of them
      // with at least one valid model wins. Categories with no publication set are skipped.
      while (cat != endCategory) {
        Set<CollaborativeSpace> spaces = cat.getPublicationSet(CollaborativeSpace.class);
        if (spaces != null) {
          for (CollaborativeSpace cs : spaces) {
            Workspace ws = cs.getWorkspace();
            if (ws.isModel()) {
              cases.add(ws);
            }
          }
  
          // Stop at first level having some Models
          // Filter case by keeping only valid models (having categories)
          cases = getValidModelSet(cases, comp);
          if (!cases.isEmpty()) {
            return cases;
          }
        }
  
        cat = cat.getParent();
      }
    }

    return fallback;
  }

  /**
   * Given a Set of Workspace, keep only the CollaborativeSpace (filter out pub
   * workspace for instance) that are models and that have a non empty set of
   * categories
   */
  private Set<Workspace> getValidModelSet(Set<Workspace> workspaces, Comparator<Workspace> comp) {
    // A workspace passes only if it is a model, is a collaborative space, and its space has at
    // least one category; the result is sorted by comp.
    return JcmsUtil.select(workspaces,
        new AndDataSelector(new Workspace.ModelWorkspaceSelector(), new Workspace.CollaborativeSpaceSelector(), new ValidModelSelector()), comp);
  }

  protected void initLanguages() {
    if (!channel.isMultilingual()) {
      return;
    }

    List<String> langList = channel.getLanguageListOrdered();
    int i = 0;
    languageLabels = new String[langList.size()];
    languageValues = new String[langList.size()];
    for (String lang : langList) {
      // Labels come from the lang.<code> property for each language, in the channel's language
      // order.
      languageLabels[i] = glp("lang." + lang);
      languageValues[i] = lang;
      i++;
    }
  }

  public BooleanSettings getActivateSyncSettings() {
    // Initial value of the activateSync setting.
    return new BooleanSettings().value(isActivateSync());
  }
  
  // ************************************************************************
  // ACCESSORS
  // ************************************************************************

  public boolean isParentMode() {
    // True only after setParent has accepted a valid parent space.
    return parentWorkspace != null;
  }

  public String[] getLanguageLabels() {
    return languageLabels;
  }

  public String[] getLanguageValues() {
    return languageValues;
  }

  public CollaborativeSpace[] getModels() {
    return models;
  }

  public String[] getModelLabels() {
    return modelLabels;
  }

  public String[] getModelValues() {
    return modelValues;
  }

  /**
   * Returns the formAuthor of the CSRequest, read from property
   * $id.CSRequest.formAuthor. May be null.
   */
  public Member getAvailableAuthor() {
    Member author = channel.getMember("$id.CSRequest.formAuthor");
    // Warns on every call while the property does not resolve to a member.
    if (author == null) {
      logger.warn("formAuthor is not a valid Member. Please check property \"$id.CSRequest.formAuthor\"");
    }

    return author;
  }

  @Override
  public String getAvailableAccessPolicy( ) {
    // When the form sent no access policy, the chosen model's policy is used, which requires the
    // model workspace to have a CollaborativeSpace. Otherwise the submitted value is used, and
    // "public" only when that is null.
    if (isFieldMissing(ACCESS_POLICY_PARAM)) {
      Workspace ws = channel.getWorkspace(model);
      if (ws != null) {
        CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(ws);
        return cs.getAccessPolicy();
      }
    }
    String policy = super.getAvailableAccessPolicy();
    if (policy != null) {
      return policy;
    }
    // Default policy is public
    return "public";
  }

  @Override
  public String getAvailableSignupPolicy( ) {
    // Same resolution as the access policy: the model's signup policy when the field is missing,
    // else the submitted value, else "free".
    if (isFieldMissing(SIGNUP_POLICY_PARAM)) {
      Workspace ws = channel.getWorkspace(model);
      if (ws != null) {
        CollaborativeSpace model = CSManager.getInstance().getCollaborativeSpace(ws);
        return model.getSignupPolicy();
      }
    }
    String policy = super.getAvailableSignupPolicy();
    if (policy != null) {
      return policy;
    }
    // Default policy is free
    return "free";
  }

  @Override
  public String getAvailableNotificationPolicy( ) {
    // Depending on the access policy, block some possibilities
    String policy = super.getAvailableNotificationPolicy();
    if (policy != null) {
      if ("secret".equals(getAvailableAccessPolicy()) 
              && "invitation".equals(policy)
              && "invitation".equals(DEFAULT_NOTIFICATION_POLICY)) {
          return "mail";
      } else {
        return policy;
      }
    }
    
    // Default Notification Policy
    String accessPolicy = getAvailableAccessPolicy();
    if (Util.notEmpty(accessPolicy)) {
      if ("secret".equals(accessPolicy)) {
        // Secret collaborative spaces are notified by mail
        return "mail";
      }
    }
    
    return DEFAULT_NOTIFICATION_POLICY;
  }
  
  @Override
  public Member[] getAvailableAdmins( ) {
    Member[] members = super.getAvailableAdmins();
    // Without chosen admins, the logged member becomes the only admin.
    if (Util.isEmpty(members)) {
      members = new Member[] {loggedMember};
    }
    return members;
  }

  @Override
  public String getAvailableLanguage() {
    // Every branch also stores its result in language. On a multilingual channel the order is:
    // submitted language, then the chosen model workspace's language, then the channel language.
    if (!channel.isMultilingual()) {
      language = channel.getLanguage();
      return language;
    }
    String lang = super.getAvailableLanguage();
    if (Util.notEmpty(lang)) {
      return lang;
    }

    // In case of model, takes the model Workspace language
    String model = getAvailableModel();
    Workspace modelWS = (Workspace) channel.getData(Workspace.class, model);
    if (modelWS == null) {
      language = channel.getLanguage();
      return language;
    }
    lang = modelWS.getLanguage();
    if (Util.notEmpty(lang)) {
      language = lang;
      return language;
    }

    language = channel.getLanguage();
    return language;
  }

  /**
   * @return The new CollaborativeSpace created from the
   *         CollaborativeSpaceWizard. Currently a new Workspace
   *         is created.
   */
  public CollaborativeSpace getNewCollaborativeSpace( ) {
    return cs;
  }

  /**
   * Set the parent of the newly created CollaborativeSpace
   * 
   * @param parentId The identifier for the parent
   */
  public void setParentId(String parentId) {
    setParent(new String[]{parentId});
  }

  /**
   * Set the parent of the newly created CollaborativeSpace
   * 
   * @param parentIds The identifiers for the parent
   */
  @Override
  public void setParent(String[] parentIds) {
    // An empty array leaves the parent untouched.
    if (Util.isEmpty(parentIds)) {
      return;
    }
    super.setParent(parentIds);
    // The parent is accepted only if it is an open collaborative space the logged member can
    // access; each rejection reason is only debug-logged.
    Workspace parent = channel.getWorkspace(this.parent);
    if (parent != null) {
      if (!parent.isCollaborativeSpace()) {
        if (logger.isDebugEnabled()) {
          logger.debug("parent workspace must be a Collaborative Space, but was: " + parent);
        }
      } else if (parent.isClosed()) {
        if (logger.isDebugEnabled()) {
          logger.debug("parent workspace must be an opened Workspace. Workspace " + parent + " is closed.");
        }
      } else if (!csMgr.canAccess(parent, loggedMember)) {
        if (logger.isDebugEnabled()) {
          logger.debug("loggedMember cannot access the parent CS: " + parent);
        }
      } else {
        this.parentWorkspace = parent;
      }
    }
    // Unless a valid parent space has been recorded, parent is reset to an empty string.
    if (this.parentWorkspace == null) {
      this.parent = "";
    }
  }
  
  /**
   * Enumerated values of the access and signup policies.
   */
  @Override
  public  Object getEnumValues(String name) {
    // Policy choices come from PolicyManager, whose calls can throw IllegalStateException when
    // none are defined; other names go to the parent.
    PolicyManager pm = PolicyManager.getInstance();
    if (ACCESS_POLICY_PARAM.equals(name)) {
      return pm.getAccessPolicies().toArray(new String[] {});
    } else if (SIGNUP_POLICY_PARAM.equals(name)) {
      return pm.getSignupPolicies().toArray(new String[] {});
    }
    return super.getEnumValues(name);
  }
  @Override
  public  Object getEnumLabels(String name, String lang) {
    PolicyManager pm = PolicyManager.getInstance();
    // Labels are read in the given language rather than the user language.
    if (ACCESS_POLICY_PARAM.equals(name)) {
      return pm.getAccessPoliciesLabels(lang).toArray(new String[] {});
    } else if (SIGNUP_POLICY_PARAM.equals(name)) {
      return pm.getSignupPoliciesLabels(lang).toArray(new String[] {});
    }
    return super.getEnumLabels(name, lang);
  }

  // ************************************************************************
  // UTILITY
  // ************************************************************************

  private class ValidModelSelector implements DataSelector {
    private CSManager manager = CSManager.getInstance();
    public ValidModelSelector() {
    }

    @Override
    public boolean isSelected(Data data) {
      // Keeps only workspaces whose collaborative space has at least one category. The space is
      // used without a null check, so this is meant for workspaces that have one.
      if (!(data instanceof Workspace)) {
        return false;
      }

      Workspace ws = (Workspace) data;
      CollaborativeSpace cs = manager.getCollaborativeSpace(ws);
      int size = Util.getSize(cs.getCategorySet());
      return size > 0;
    }
  }

  /**
   * @return Whether the logged member is allowed to create a CollaborativeSpace
   */
  public boolean canCreateCS() {
    // Passes true as the second argument, where init passes false when computing createCSRequest.
    return CSManager.getInstance().canCreateCS(loggedMember, true);
  }
  
  // ************************************************************************
  // Model and Typology
  // ************************************************************************
  
  public String getModelAndTypologyDisplayMode() {
    // A display-mode request attribute overrides and is remembered in modelDisplayMode;
    // field-vertical is the default when neither is set.
    String dm = (String) request.getAttribute("display-mode");
    if (Util.notEmpty(dm)) {
      modelDisplayMode = dm;
    }
    if (Util.notEmpty(modelDisplayMode)) {
      return modelDisplayMode;
    }
    return (modelDisplayMode = "field-vertical");
  }
  
  public String getModelDisplayMode() {
    return modelDisplayMode;
  }

  public void setModelDisplayMode(String modelDisplayMode) {
    this.modelDisplayMode = modelDisplayMode;
  }
  
  public boolean isShowMultipleTypology() {
    return showMultipleTypology;
  }
  
  public void setShowMultipleTypology(boolean showMultipleTypology) {
    this.showMultipleTypology = showMultipleTypology;
  }

  public boolean isTypologyMultipleDisplayMode() {
    // Any non-null display-multiple-typo attribute turns on multiple typology display, whatever
    // its value.
    boolean isRequestDisplayMultipleTypology = request.getAttribute("display-multiple-typo") != null;
    if (isRequestDisplayMultipleTypology) {
      return true;
    } 
    else {
      return showMultipleTypology;
    }
  }

  public String[] getCurrentTypos() {
    return currentTypos;
  }
  
  public void setCurrentTypos(String[] currentTypos) {
    this.currentTypos = currentTypos;
  }
  
  public Set<Category> getCurrentTypologyCatSet() {
    // Null when no categories were set, which makes buildModelSet use the tree walk.
    return Util.isEmpty(currentTypos) ? null : JcmsUtil.idCollectionToDataSet(Arrays.asList(currentTypos), Category.class);
  }
  
  @Override
  public void setCids(String[] cidsArg) {
    // Kept in currentTypos as well as passed to the parent, so the chosen categories drive model
    // selection.
    setCurrentTypos(cidsArg);
    super.setCids(cidsArg);
  }

  public boolean isActivateSync() {
    return activateSync;
  }
  
  public void setActivateSync(boolean activateSync) {
    this.activateSync = activateSync;
  }
 
  
}
