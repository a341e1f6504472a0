package com.daldator.jcmsplugin.collaborativespace.migration;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.CSQueryBuilder;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Handle collaborative space models migration.
 *
 */
public final class CSMigrationManager implements JPropertiesListener {

  private static final String CTXT_MODEL_MIGRATION = "CollaborativeSpace.ModelMigration";

  private static final String DEFAULT_SYNC_MODE_PROP = "jcmsplugin.collaborativespace.migrate.default-sync-mode";

  // Singleton
  private static final CSMigrationManager SINGLETON = new CSMigrationManager();

  private static final Logger LOGGER = Logger.getLogger(CSMigrationManager.class);

  /**
   * Captured when the singleton is built at class load, so the channel must exist before the first
   * getInstance().
   */
  private final Channel CHANNEL = Channel.getChannel();

  /**
   * Filled by init() and again whenever a properties change is notified.
   */
  private String[] defaultSyncModeProp;

  private CSMigrationManager() {
    this.init();
  }

  /**
   * Getter.
   * 
   * @return CSMigrationManager unique instance.
   */
  public static CSMigrationManager getInstance() {
    return SINGLETON;
  }

  @SuppressWarnings("deprecation")
  private void init() {
    // Registering as listener keeps defaultSyncModeProp in step with channel property changes.
    CHANNEL.addPropertiesListener(this);
    initProperties();
  }

  @SuppressWarnings("deprecation")
  public void propertiesChange(JProperties property) {
    initProperties();
  }

  private void initProperties() {
    defaultSyncModeProp = Channel.getChannel().getStringArrayProperty(DEFAULT_SYNC_MODE_PROP, null);

  }

  public String[] getDefaultSyncModeProp() {
    return defaultSyncModeProp;
  }

  /**
   * Each failed precondition returns an error status before any workspace is touched.
   * Every workspace is processed; the last failing per-workspace status is returned, else OK.
   */
  public ControllerStatus migrateWorkspaces(Collection<Workspace> workspaces, Workspace model, Collection<Category> theTypologies) {
    if (Util.isEmpty(workspaces)) {
      return new ControllerStatus("No workspaces provided");
    }
    if (Util.isEmpty(model)) {
      return new ControllerStatus("No model provided");
    }
    if (Util.isEmpty(theTypologies)) {
      return new ControllerStatus("No typologies provided");
    }
    if (CSManager.getInstance().getTypologyRoot() == null) {
      return new ControllerStatus("No typology root defined");
    }
    ControllerStatus result = ControllerStatus.OK;
    for (Workspace workspace : workspaces) {
      ControllerStatus status = updateWorkspaceModelAndTypologies(workspace, model, theTypologies);
      if (status != null && status.hasFailed()) {
        result = status;
      }
    }
    return result;
  }

  public ControllerStatus migrateWorkspaces(Collection<Workspace> workspaces, Workspace model) {
    if (Util.isEmpty(workspaces)) {
      return new ControllerStatus("No workspaces provided");
    }
    if (Util.isEmpty(model)) {
      return new ControllerStatus("No model provided");
    }
    ControllerStatus result = ControllerStatus.OK;
    for (Workspace workspace : workspaces) {
      ControllerStatus status = updateWorkspaceModel(workspace, model);
      if (status != null && status.hasFailed()) {
        result = status;
      }
    }
    return result;
  }

  /**
   * Sets only the model and sync mode; categories are left as they are.
   */
  public ControllerStatus updateWorkspaceModel(Workspace workspace, Workspace model) {

    CSManager csManager = CSManager.getInstance();

    if (Util.isEmpty(workspace)) {
      return new ControllerStatus("No workspace provided");
    }
    if (Util.isEmpty(model)) {
      return new ControllerStatus("No model provided");
    }

    CollaborativeSpace space = csManager.getCollaborativeSpace(workspace);
    // Changes go to an update instance and are applied only by checkAndPerformUpdate.
    CollaborativeSpace updateSpace = ((CollaborativeSpace) space.getUpdateInstance());
    updateSpace.setModel(model);

    // Reads the property at call time, unlike updateWorkspaceModelAndTypologies, which uses the
    // cached value.
    updateSpace.setSyncMode(Channel.getChannel().getStringArrayProperty(DEFAULT_SYNC_MODE_PROP, null));

    LOGGER.info(MessageFormat.format("Migrate collaborative space ''{0}'' to model ''{1}''",
                                     JcmsUtil.dataToString(space),
                                     JcmsUtil.dataToString(model)));

    Map prop = new HashMap();
    prop.put("noIntegrityCheck", true);
    prop.put("isBatchOperation", true);
    // This property is intended for a Data-Controller.
    prop.put(CTXT_MODEL_MIGRATION, true);
    // Only this path sets the CSSlaveDataController bypass flag.
    prop.put("CollaborativeSpace.CSSlaveDataController.bypass-control", true);

    // Performed as the channel default admin, not the requesting user.
    ControllerStatus checkAndPerformUpdate = updateSpace.checkAndPerformUpdate(Channel.getChannel().getDefaultAdmin(),
                                                                               prop);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Model has been updated on Collaborative Space " + space.getTitle());
    }

    return checkAndPerformUpdate;
  }

  public ControllerStatus updateWorkspaceModelAndTypologies(Workspace workspace, Workspace model, Collection<Category> typologies) {

    CSManager csManager = CSManager.getInstance();

    if (Util.isEmpty(workspace)) {
      return new ControllerStatus("No workspace provided");
    }
    if (Util.isEmpty(model)) {
      return new ControllerStatus("No model provided");
    }
    // An empty or null typology collection falls back to a model-only update. The typology-based
    // and automatic migrations rely on this to keep categories.
    if (Util.isEmpty(typologies)) {
      return updateWorkspaceModel(workspace, model);
    }

    CollaborativeSpace space = csManager.getCollaborativeSpace(workspace);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Prepare model update on Collaborative Space " + space.getTitle());
    }

    CollaborativeSpace updateSpace = ((CollaborativeSpace) space.getUpdateInstance());
    updateSpace.setModel(model);
    // If typology is provided and typology root exists then we replace any typology below typology root
    if (Util.notEmpty(typologies) && csManager.getTypologyRoot() != null) {
      Set<Category> collaborativeSpaceTypologies = Util.subSet(updateSpace.getCategorySet(),
                                                               csManager.getTypologyRoot().getDescendantSet());
      collaborativeSpaceTypologies.addAll(typologies);
      updateSpace.setCategorySet(collaborativeSpaceTypologies);
    }

    // Uses the value cached by init() and propertiesChange.
    updateSpace.setSyncMode(getDefaultSyncModeProp());

    LOGGER.info("Migrate collaborative space '" + space.getTitle() + "' to model '" + model.getTitle() + "'");

    Map prop = new HashMap();
    prop.put("noIntegrityCheck", true);
    prop.put("isBatchOperation", true);
    // This property is intended for a Data-Controller.
    prop.put(CTXT_MODEL_MIGRATION, true);

    ControllerStatus checkAndPerformUpdate = updateSpace.checkAndPerformUpdate(Channel.getChannel().getDefaultAdmin(),
                                                                               prop);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Model has been updated on Collaborative Space " + space.getTitle());
    }
    return checkAndPerformUpdate;
  }

  /**
   * Migrate all collaborative spaces attached to specified typology and with no model assigned to {@code theModel}.
   * Only direct collaborative spaces of the typology are targeted.
   * 
   * @param theTypology
   *          target typology
   * @param theModel
   *          model to use for migration
   * @return the last failing status, else OK.
   * 
   */
  public ControllerStatus migrateWorkspaces(Category theTypology, Workspace theModel) {
    Set<Workspace> collaborativeSpaces = new CSQueryBuilder().typology(theTypology)
                                                             .model(false)
                                                             .hasModel(CSQueryBuilder.HasModelFilter.WITHOUT_MODEL)
                                                             .getResults();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Migrate workspaces in typology " + theTypology + " to model " + theModel + " - Found "
                   + Util.getSize(collaborativeSpaces) + "workspaces to migrate");
    }
    if (Util.isEmpty(collaborativeSpaces)) {
      return ControllerStatus.OK;
    }
    ControllerStatus result = ControllerStatus.OK;
    for (Workspace csWorkspace : collaborativeSpaces) {
      // Passing null typologies routes to updateWorkspaceModel, so categories stay unchanged.
      ControllerStatus status = updateWorkspaceModelAndTypologies(csWorkspace, theModel, null);
      if (status != null && status.hasFailed()) {
        result = status;
      }
    }
    return result;
  }

  // ------------------------------------------------------------------------------------------------
  // Method for Auto migration
  // ------------------------------------------------------------------------------------------------

  /**
   * This method tries to retrieve model in all collaborative spaces.
   * <p>
   * First we migrate all collaborative spaces without a typology and we set the default global model. Next we migrate
   * all the typologies in one rush. First we try to retrieve from workspaces which are models. If there are mutliples
   * models with the same typology the first is choosed and if no models are found, we try the parent typology bottom-up
   * migration.
   * </p>
   */
  public void autoMigrate() {
    CHANNEL.appendMilestone("Starting CollaborativeSpace-8.0 model migration");
    LOGGER.info("Starting auto migration of collaborative space to retrieve their models");

    // Migrate all collaborative spaces without typologies
    migrateAllCollaborativeSpacesWithoutTypologyToDefaultModel();

    // Spaces without typology are handled first with the default model. After that, each top-level
    // typology starts its own recursive walk.
    Category typologyRoot = CSManager.getInstance().getTypologyRoot();
    // If there are typologies, start migration
    if (typologyRoot != null) {
      // Migrate all typology starting with root typology categories
      Set<Category> rootChildrenTypologies = typologyRoot.getChildrenSet();
      for (Category rootChildrenTypology : rootChildrenTypologies) {
        // No parent model at top level: the default model is used when no model is found.
        migrateTypology(rootChildrenTypology, null);
      }
    }
    LOGGER.info("Ending auto migration of collaborative space");
    CHANNEL.appendMilestone("End of CollaborativeSpace-8.0 model migration");
  }

  public void migrateMobileDashboard() {

  }

  /**
   * If getWorkspace yields null for the default model, each update returns "No model provided" and
   * the spaces keep no model.
   */
  private void migrateAllCollaborativeSpacesWithoutTypologyToDefaultModel() {
    Workspace defaultModel = Channel.getChannel().getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
    Set<Workspace> collaborativeSpacesWithoutTypologies = getWorkspaceWithoutTypologyAndWithoutModel();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Found " + Util.getSize(collaborativeSpacesWithoutTypologies) + " workspaces without typology");
    }
    for (Workspace collaborativeSpace : collaborativeSpacesWithoutTypologies) {
      updateWorkspaceModelAndTypologies(collaborativeSpace, defaultModel, null);
    }
  }

  private Set<Workspace> getWorkspaceWithoutTypologyAndWithoutModel() {
    return new CSQueryBuilder().noTypologies().hasModel(CSQueryBuilder.HasModelFilter.WITHOUT_MODEL).getResults();
  }

  /**
   * Model inheritance, parent before children: a typology's own first model, else the parent's
   * model, else the default model. Example: A has model M, A/B has none, A/B/C has N. Spaces in A
   * and B get M; spaces in C get N.
   */
  private void migrateTypology(Category typology, Workspace parentModel) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Migrating " + typology.getName());
    }
    // Collect all models with the same typology
    Set<Workspace> modelsWithSameTypology = new CSQueryBuilder().model(true).typology(typology).getResults();
    // When no own model exists, currentModel stays parentModel. At top level that is null, so
    // children also fall back to the default model.
    Workspace currentModel = parentModel;
    if (Util.getSize(modelsWithSameTypology) == 0) {
      // If we have a parent model, we use it for migration
      if (Util.notEmpty(parentModel)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("No model found for typology " + typology.getName() + " try use the parent one : " + parentModel.getTitle());
        }
        // Migrate on all collaborative space attached to this typology
        CSMigrationManager.getInstance().migrateWorkspaces(typology, parentModel);
      } else { // We are at top level of migration take the default model
        Workspace defaultModel = Channel.getChannel().getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
        if (LOGGER.isDebugEnabled() && defaultModel != null) {
          LOGGER.debug("No model found for typology " + typology.getName()
                       + " and no typology found on parent, use default global model: " + defaultModel.getTitle());
        }
        // Migrate on all collaborative space attached to this typology
        CSMigrationManager.getInstance().migrateWorkspaces(typology, defaultModel);
      }
    } else {
      if (Util.getSize(modelsWithSameTypology) > 1) {
        LOGGER.info("Multiple models found for typology " + typology.getName() + ". Perform migration on first model");
      }
      // "First" depends on the iteration order of the returned set.
      Workspace model = (Workspace) Util.getFirst(modelsWithSameTypology);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("One model found for typology " + typology.getName() + ", migrate on : " + model.getTitle());
      }
      // Migrate on all collaborative space attached to this typology according to model
      CSMigrationManager.getInstance().migrateWorkspaces(typology, model);
      currentModel = model;
    }
    migrateSubTypologies(typology, currentModel);
  }

  private void migrateSubTypologies(Category typology, Workspace parentModel) {
    Set<Category> children = typology.getChildrenSet();
    for (Category child : children) {
      migrateTypology(child, parentModel);
    }
  }

}
