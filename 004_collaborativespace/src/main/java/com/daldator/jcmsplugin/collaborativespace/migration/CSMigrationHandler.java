/*
 * Drives the migration modal. Request parameters fill the fields through the setters, and init
 * falls back to the current typology when no target was given. processAction runs a migration only
 * when opMigrate is set and the user is an administrator. Otherwise it defers to the parent
 * handler. The migration picks one of three CSMigrationManager overloads: migrate everything
 * without a model in a typology, set only the model, or set the model and replace the space's
 * typologies with the target. The remaining getters feed the form: typology options, candidate
 * models and the workspaces concerned.
 */
package com.daldator.jcmsplugin.collaborativespace.migration;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.taglib.settings.impl.SelectOption;
import com.daldator.jcms.taglib.settings.impl.SelectSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.CSQueryBuilder;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The current handler is in charge to manage Collaborative space modal.
 *
 */
public class CSMigrationHandler extends JcmsFormHandler {

  /**
   * Accumulates across setter calls; being a set, a repeated id is stored once.
   */
  private Set<Workspace>  workspacesToUpdate = new HashSet<>();
  private Category        currentTypology;
  private Category        targetTypology;
  private Workspace       model;
  private boolean         migrateAllTypology = false;
  /**
   * Set by setCurrentTypology("noTypology") instead of resolving a category.
   */
  private boolean         noTypology         = false;

  // Operation to perform on the form: migrate (when validation)
  private boolean         opMigrate;

  @Override
  protected void init() {
    super.init();
    // Target is set as default current typology if none specified
    if (Util.isEmpty(getAvailableTargetTypology())) {
      targetTypology = getAvailableCurrentTypology();
    }
  }


  @Override
  public boolean processAction() throws IOException {
    if (this.validateMigrate()) {
      return this.processMigrate();
    } else {
      return super.processAction();
    }
  }

  public Set<Workspace> getTypologyModels() {
    // Without a typology root, models with no typology are listed; otherwise models of the target
    // typology are listed.
    CSQueryBuilder builder = new CSQueryBuilder().model(true);
    if (Util.isEmpty(CSManager.getInstance().getTypologyRoot())) {
      builder.noTypologies();
    } else {
      builder.typology(getAvailableTargetTypology());
    }
    Set<Workspace> models = builder.getResults();
    Category availableTargetTypology = getAvailableTargetTypology();
    Category typologyRoot = CSManager.getInstance().getTypologyRoot();

    // Walk up the typology tree until a typology holding models is found
    while (Util.isEmpty(models) && availableTargetTypology != typologyRoot) {
      models = new CSQueryBuilder().typology(availableTargetTypology.getParent()).model(true).getResults();
      availableTargetTypology = availableTargetTypology.getParent();
    }

    // If no level held a model, the channel's default model workspace becomes the only option.
    if (Util.isEmpty(models)) {
      Workspace defaultModel = Channel.getChannel().getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
      models = Util.getHashSet(new Workspace[] { defaultModel });

    }
    return models;
  }

  public boolean showTypologyField() {
    return Util.notEmpty(CSManager.getInstance().getTypologyRoot());
  }

  public SelectSettings getTypologySettings() {
    SelectSettings selectSettings = new SelectSettings();
    List<SelectOption> selectOptions = new ArrayList();
    Category rootTypology = CSManager.getInstance().getTypologyRoot();
    Set<Category> childrenSet = rootTypology.getChildrenSet();
    // The root is not offered itself; its children start at level 0.
    for (Category category : childrenSet) {
      this.addSelectOptions(category, selectOptions, 0);

    }
    selectSettings.enumItems(selectOptions);
    selectSettings.dataAttribute("daldator-action", "ajax-refresh");
    return selectSettings;
  }

  private void addSelectOptions(Category category, List<SelectOption> selectOptions, int level) {

    // The prefix is one dash per level plus a space, so level 0 gives " Name" and level 2 gives
    // "-- Name".
    String depth = "";
    for (int i = 0; i < level; i++) {
      depth += "-";
    }
    depth += " ";
    selectOptions.add(new SelectOption(depth + category.getName(getUserLang()), category.getId()));
    Set<Category> childrenSet = category.getChildrenSet();

    if (Util.notEmpty(category.getChildrenSet())) {
      // Incremented once before the loop, so every child shares depth level + 1.
      level++;
      for (Category childCategory : childrenSet) {
        this.addSelectOptions(childCategory, selectOptions, level);
      }

    }
  }

  public boolean showModelField() {
    // The model field is hidden only when noTypology is set, a typology root exists and no target
    // typology is selected.
    if (!this.isNoTypology()) {
      return true;
    }
    if (Util.isEmpty(CSManager.getInstance().getTypologyRoot())) {
      return true;
    }
    return Util.notEmpty(this.getAvailableTargetTypology());
  }

  public Set<Workspace> getMatchingWorkspaces() {
    // In migrate-all mode, the non-model workspaces of the current typology that have no model are
    // queried. Otherwise the ids posted to setWorkspacesToUpdate are used.
    if (isMigrateAllTypology()) {
      return new CSQueryBuilder().typology(getAvailableCurrentTypology())
                                 .hasModel(CSQueryBuilder.HasModelFilter.WITHOUT_MODEL)
                                 .model(false)
                                 .getResults();
    }
    return getAvailableWorkspacesToUpdate();
  }

  // ---------------------------------------------------------------------
  // Specific methods
  // ---------------------------------------------------------------------
  private boolean validateMigrate() {
    return isOpMigrate() && (isAdmin() || checkAccess("admin"));
  }

  private boolean processMigrate() {
    ControllerStatus status = null;
    // In migrate-all mode the manager queries the workspaces itself, using the target typology
    // rather than the current one shown by getMatchingWorkspaces.
    if (isMigrateAllTypology()) {
      status = CSMigrationManager.getInstance().migrateWorkspaces(getAvailableTargetTypology(), getAvailableModel());
    } else {
      // Without a typology root, only the model is changed. Otherwise the space's typologies below
      // the root are replaced by the single target.
      if (Util.isEmpty(CSManager.getInstance().getTypologyRoot())) {
        status = CSMigrationManager.getInstance().migrateWorkspaces(getMatchingWorkspaces(), getAvailableModel());

      } else {
        status = CSMigrationManager.getInstance().migrateWorkspaces(getMatchingWorkspaces(),
                                                                    getAvailableModel(),
                                                                    Util.getHashSet(new Category[] { getAvailableTargetTypology() }));
      }
    }
    // True only when the manager reports an OK status.
    return status.isOK();
  }

  // ---------------------------------------------------------------------
  // Setters
  // ---------------------------------------------------------------------

  public Set<Workspace> getAvailableWorkspacesToUpdate() {
    return workspacesToUpdate;
  }

  public void setWorkspacesToUpdate(String[] ids) {
    for (String id : ids) {
      workspacesToUpdate.add(channel.getWorkspace(id));
    }
  }

  public Category getAvailableCurrentTypology() {
    return currentTypology;
  }

  public void setCurrentTypology(String id) {
    // If category is "noTypology" then isNoTypology is marked and shortcut is taken (preventing null value found from
    // channel)
    if ("noTypology".equals(id)) {
      noTypology = true;
    } else {
      // Any other value is resolved as a category id; noTypology is left unchanged.
      currentTypology = channel.getCategory(id);
    }
  }

  public Workspace getAvailableModel() {
    return model;
  }

  public void setModel(String id) {
    model = channel.getWorkspace(id);
  }

  public boolean isOpMigrate() {
    return opMigrate;
  }

  public void setOpMigrate(boolean opMigrate) {
    this.opMigrate = opMigrate;
  }

  public Category getAvailableTargetTypology() {
    return targetTypology;
  }

  public void setTargetTypology(String id) {
    targetTypology = channel.getCategory(id);
  }

  public boolean isMigrateAllTypology() {
    return migrateAllTypology;
  }

  public void setMigrateAllTypology(boolean migrateAllTypology) {
    this.migrateAllTypology = migrateAllTypology;
  }

  public boolean isNoTypology() {
    return noTypology;
  }

  public void setNoTypology(boolean noTypology) {
    this.noTypology = noTypology;
  }


}
