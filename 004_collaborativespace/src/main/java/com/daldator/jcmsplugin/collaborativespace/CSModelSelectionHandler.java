/*
 * Lets the user pick a model workspace, plus typologies and sync options, when creating or editing
 * a collaborative space. initModels runs the model query from buildModelSet and fills three
 * parallel arrays of spaces, titles and ids. getSelectedModel and the sync display helpers read
 * those arrays, which stay null until initModels has run. The request attributes "display-mode",
 * "display-multiple-typo" and "is-creation" override the matching handler properties. Sync mode
 * options are shown only when sync is activated and the selected model has no model sync mode of
 * its own.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.taglib.settings.impl.BooleanSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.EditCollaborativeSpaceHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class CSModelSelectionHandler extends EditCollaborativeSpaceHandler {
  
  private String          modelDisplayMode;
  
  /**
   * Typology category ids, filled by setCids and resolved by getCurrentTypologyCatSet.
   */
  private String []       currentTypos;
  
  private boolean         showMultipleTypology;

  private boolean         creation;
  
  private boolean         activateSync; 
  
  /**
   * Index i of models, modelLabels and modelValues describes the same workspace.
   */
  protected CollaborativeSpace [] models;

  final CSManager            csMgr     = CSManager.getInstance();
  
  protected String []             modelLabels;
  protected String []             modelValues;
  
  // ------------------------------------------------------------
  // Action
  // ------------------------------------------------------------  
  
  @Override
  public boolean processAction() throws IOException {
    return super.processAction();
  }
  
  // ------------------------------------------------------------
  // Init
  // ------------------------------------------------------------
  
  @Override
  protected void init() {
    // Disable the workspace compliance warning for this handler
    setWorkspaceComplianceWarning(false);
    super.init();
  }
  
  public void addFrontEndDependencies() {
    addCSSHeader("plugins/CollaborativeSpacePlugin/css/model-selection.css");
    addJavaScript("plugins/CollaborativeSpacePlugin/js/model-selection.js");
  }
  
  public void initModels() {
    Set <Workspace> models = buildModelSet();
    
    this.models = new CollaborativeSpace[models.size()];
    this.modelLabels = new String[models.size()];
    this.modelValues = new String[models.size()];
    
    // A single counter keeps the three arrays aligned, in the set's iteration order.
    int i = 0;
    for (Workspace ws : models) {
      CollaborativeSpace cs;
      cs = (CollaborativeSpace) ws.getCollaborativeSpace();
      this.models[i] = cs;
      modelLabels[i] = ws.getTitle(userLang);
      modelValues[i] = ws.getId();
      i++;
    }
  }
  
  protected Set <Workspace> buildModelSet () {
    CSQueryBuilder qb = new CSQueryBuilder().model(true);
    
    // Without a typology root, the query is limited by noTypologies instead of a category list.
    if (Util.isEmpty(csMgr.getTypologyRoot())) {
      qb.noTypologies();
    }
    else {
      // During creation with no submitted typology ids, models are filtered by the first typology
      // under the root. Otherwise they are filtered by the submitted cids or, failing those, by
      // the current space's typology descendants.
      if (isCreation() && getCurrentTypologyCatSet() == null) {
        qb.typologies(Arrays.asList(getFirstTypology()));
      }
      else {
        // Model should share at least typology(ies) with the current to-be-created CS 
        Set <Category> cats = getCategorySet("cids");
        if (Util.isEmpty(cats)) {
          cats = csMgr.getCollaborativeSpace(workspace).getDescendantCategorySet(CSManager.getInstance().getTypologyRoot(), false, loggedMember);
        }
        qb.typologies(cats);
      }
    }
    
    Set <Workspace> res = qb.getResults();
    
    // When the query finds nothing, the workspace named by the model property becomes the only
    // candidate.
    if (Util.isEmpty(res)) {
      Workspace modelWs = Channel.getChannel().getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
      res = Util.getHashSet(modelWs);
    }
    return res;
  }
  
  // ------------------------------------------------------------
  // Validation
  // ------------------------------------------------------------
  
  public boolean validateWorkspace() throws IOException {
    if (workspace == null) {
      sendForbidden();
      return false;
    }

    return true;
  }
  
  // ------------------------------------------------------------
  // Others
  // ------------------------------------------------------------

  public Category getFirstTypology() {
    Category root = csMgr.getTypologyRoot();
    if (Util.isEmpty(root)) {
      return null;
    }
    
    // Children are sorted by custom order when the root uses one, otherwise by name in the user's
    // language; the first in that order is returned.
    Comparator<Category> cmp = root.isCustomOrder() ? Category.getOrderComparator(userLang) : Category.getNameComparator(userLang);
    Set<Category> cats = new TreeSet<>(cmp);
    cats.addAll(root.getChildrenSet());
    return Util.getFirst(cats);
  }
  

  public String[] getModelValues() {
    return modelValues;
  }

  public String[] getModelLabels() {
    return modelLabels;
  }
  
  /**
   * The available model is used only if its id is among the listed model ids, otherwise the first
   * listed id is used. Example: values [w1,w2] with available model w3 select w1.
   */
  public Workspace getSelectedModel() {
    if (Util.isEmpty(modelValues)) {
      return null;
    }
    Workspace res = getAvailableModel();
    if (res != null && Arrays.asList(modelValues).contains(res.getId())) {
      return res;
    }
    String first = Util.getFirst(modelValues);
    return channel.getWorkspace(first);
  }

  public String getModelAndTypologyDisplayMode() {
    // The override is also stored in the field, so getModelDisplayMode returns it afterwards.
    String override = (String) request.getAttribute("display-mode");
    if (Util.notEmpty(override)) {
      modelDisplayMode = override;
    }
    
    if (Util.notEmpty(modelDisplayMode)) {
      return modelDisplayMode;
    }
    // The default "field-vertical" is stored so that later calls return the same value.
    modelDisplayMode = "field-vertical";
    return modelDisplayMode;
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
    // The attribute's presence alone forces multiple display, whatever its value.
    if(request.getAttribute("display-multiple-typo") == null) {
      return showMultipleTypology;
    } else {
      return true;
    }
  }
  
  public String[] getCurrentTypos() {
    return currentTypos;
  }

  public void setCurrentTypos(String[] currentTypos) {
    this.currentTypos = currentTypos;
  }
  
  /**
   * Returns the typology categories matching the current typology ids.
   */
  public Set <Category>  getCurrentTypologyCatSet() {
    // Returns null rather than an empty set when no ids are set; buildModelSet tests for null.
    if (Util.isEmpty(currentTypos)) {
      return null;
    }
    
    return JcmsUtil.idCollectionToDataSet(Arrays.asList(currentTypos), Category.class);
  }
  
  @Override
  public String[] getAvailableSyncMode() {
    // During creation, with no syncMode field submitted and sync not activated, no sync modes are
    // offered.
    if (isFieldMissing("syncMode") && isCreation() && !activateSync) {
      return null;
    }
    
    return super.getAvailableSyncMode();
  }
  
  public CollaborativeSpace [] getModels() {
    return models;
  }
  
  @Override
  public void setCids(String [] cids) {
    setCurrentTypos(cids);
    // Must be called after setCurrentTypos
    super.setCids(cids);
  }
  
  public boolean isCreation() {
    // The request attribute takes precedence, and the creation field is passed as the fallback
    // value.
    return Util.toBoolean(request.getAttribute("is-creation"), creation);
  }
  
  public void setCreation(boolean creation) {
    this.creation = creation;
  }
  
  public BooleanSettings getActivateSyncSettings() {
    return (BooleanSettings) (Object) new BooleanSettings().value(isActivateSync());
  }
  
  public boolean isActivateSync() {
    // During creation the submitted flag decides. When editing, sync counts as active whenever any
    // sync mode is available.
    if (isCreation()) {
      return activateSync;
    }
    return Util.notEmpty(getAvailableSyncMode());
  }
  
  public void setActivateSync(boolean activateSync) {
    this.activateSync = activateSync;
  }
  
  public boolean showActivateSyncMode() {
    // The activate option is shown only when the selected model defines no model sync mode.
    CollaborativeSpace modelCs = (CollaborativeSpace)getSelectedModel().getCollaborativeSpace();
    return Util.isEmpty(modelCs.getModelSyncMode()); 
  }
  
  public boolean showSyncModeOptions() {
    return isActivateSync() && showActivateSyncMode();
  }
  
  public String getActivateModeCss() {
    // Adds the "hide" class when the activate option must not be shown.
    return showActivateSyncMode() ? "" : "hide"; 
  }
  
  public String getSyncModesCss() {
    // The picker is hidden unless sync is active and the model leaves the mode open.
    return showSyncModeOptions() ? "sync-mode-picker" : "sync-mode-picker hide"; 
  }
  
}
