package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceSyncMode;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Manage synchronization of workspace model data according to workspace model instance synchronization options.
 */
@SuppressWarnings("unchecked")
public class CSDataSyncManager implements CSConstants {
  private static final Logger   logger   = Logger.getLogger(CSDataSyncManager.class);

  /**
   * The singleton is built when the class loads, so the channel is captured once, at that time.
   */
  private static final CSDataSyncManager SINGLETON = new CSDataSyncManager(); 
  
  private Channel channel; 

  private CSDataSyncManager() {
    channel = Channel.getChannel();
    init();
  }

  /**
   * Return singleton {@link CSDataSyncManager} instance.
   * 
   * @return the singleton.
   */
  public static CSDataSyncManager getInstance() {
    return SINGLETON;
  }

  /**
   * Initialize the object (call from constructor).
   */
  private void init() {
  }

  /**
   * Synchronize workspace attributes between model workspace and instances.
   * 
   * @param modelWorkspace        workspace model
   * @param syncTypes             if true type map is synchronized
   * @param syncRoles             if true role map is synchronized
   */
  public void syncWorkspaceAttributes(Workspace modelWorkspace, boolean syncTypes, boolean syncRoles) {
    // No synchronization
    if (!syncTypes && !syncRoles) return;

    // Only model workspaces push changes to their instances. A null or non-model workspace returns
    // at once.
    if (modelWorkspace == null || !modelWorkspace.isModel()) return;
    
    // Reload the workspace registered under this id, so the checks and maps below read the
    // channel's copy rather than the argument.
    modelWorkspace = channel.getWorkspace(modelWorkspace.getId());
    if (!modelWorkspace.isCollaborativeSpace()) return;

    // Only instances linked to this model whose sync mode includes DATA are changed.
    Set<CollaborativeSpace> instanceSet = getModelInstanceSet(modelWorkspace, CollaborativeSpaceSyncMode.DATA);
    Member member = channel.getDefaultAdmin();
    for (CollaborativeSpace cs : instanceSet) {
      Workspace workspace = cs.getWorkspace(); 
      // Edits go to the update instance and are saved once by performUpdate. The original
      // workspace is still used when roles are created.
      Workspace updateWorkspace = (Workspace) workspace.getUpdateInstance();

      boolean needUpdate = false;
      
      // Synchronize type map
      if (syncTypes) {
        needUpdate = syncTypeMap(modelWorkspace, updateWorkspace);
      }
      
      // synchronize role map
      if (syncRoles) {
        // The call comes before "|| needUpdate" so the role sync always runs, even after the type
        // map already changed. Swapping the operands would skip it.
        needUpdate = syncRoleMap(modelWorkspace, workspace, updateWorkspace, member) || needUpdate;
      }
      
      // Perform update
      if (needUpdate) {
        // The sync context marks this as a sync operation, which isSyncAuthorized accepts for any
        // member.
        updateWorkspace.performUpdate(member, getDataSyncContext());
      }
    }
  }

  /**
   * Synchronize type map between model workspace and instance workspace <br>
   * Simple map replacement with values of model workspace 
   */
  private boolean syncTypeMap(Workspace modelWorkspace, Workspace updateWorkspace) {
    HashMap<String, String> typeMap = modelWorkspace.getTypeMap();
    // Equal content means no update is issued for the type map.
    if (Util.isSameContent(typeMap, updateWorkspace.getTypeMap())) {
      return false;
    }
    
    // Store a copy, so the instance never holds the model's own map object.
    updateWorkspace.setTypeMap(new HashMap<>(typeMap));
    return true;
  }

  /**
   * Synchronize role map between model workspace and instance workspace<br>
   * Check if new roles have been added and perform roles creation in instance workspace<br>
   * Check if some roles have been removed and delete them in instance workspace database
   */
  private boolean syncRoleMap(Workspace modelWorkspace, Workspace workspace, Workspace updateWorkspace, Member member) {
    // Init role maps to compare
    boolean isUpdated = false;
    Map<String, WKRole> modelRoleMap = modelWorkspace.getRoleMap();
    Map<String, WKRole> instanceRoleMap = updateWorkspace.getRoleMap();

    // A null model map, or equal content, leaves the instance roles untouched.
    if (modelRoleMap == null || Util.isSameContent(modelRoleMap, instanceRoleMap)) {
      return false;
    }
    
    // Init key set to compare
    Set<String> instanceKeyset = instanceRoleMap == null ? Collections.emptySet() : instanceRoleMap.keySet();
    // Work on a copy and install it at the end with setRoleMap instead of mutating the instance's
    // map.
    HashMap<String, WKRole> instanceRoleMapMod = instanceRoleMap == null ? new HashMap<>() : new HashMap<String, WKRole>(instanceRoleMap); 
    Set<String> modelKeyset = modelRoleMap.keySet();
    // Key differences only. For model {a, b} and instance {b, c}: added = {a}, deleted = {c}.
    // Roles present under the same key are not compared here.
    Set<String> addedRole = Util.subSet(modelKeyset, instanceKeyset);
    Set<String> deletedRole = Util.subSet(instanceKeyset, modelKeyset);
    
    // New roles have been added perform creation
    if (Util.notEmpty(addedRole)) {
      isUpdated = true;
      for (String keyString : addedRole) {
        WKRole modelRole = modelRoleMap.get(keyString);
        // The copy is created against the original instance workspace, not the update instance.
        WKRole createdRole = createWKRole(modelRole, workspace);
        if (createdRole != null) {
          instanceRoleMapMod.put(keyString, createdRole);
        }
      }
    }

    // Some roles have been deleted, perform deletion
    if (Util.notEmpty(deletedRole)) {
      isUpdated = true;
      for (String keyString : deletedRole) {
        WKRole instRole = instanceRoleMap.get(keyString);
        // The role is deleted right away, before the workspace update that drops it from the map
        // is saved.
        instRole.performDelete(member, getDataSyncContext());
        // The two-argument remove drops the key only while it still maps to this role.
        instanceRoleMapMod.remove(keyString, instRole);
      }
    }
    
    // Both sets empty means the same keys with different values, which this method does not
    // propagate.
    if (!isUpdated) return false;
    
    updateWorkspace.setRoleMap(instanceRoleMapMod);
    return true;
  }

  /**
   * Create a role based on a role model.
   * 
   * @param role      role model.
   * @param workspace the workspace that the new role must be added it.
   * @return created role
   */
  private WKRole createWKRole(WKRole role, Workspace workspace) {
    // Clear the id after cloning so creation assigns a new id instead of touching the model role.
    WKRole instWKRole = (WKRole) role.clone();
    instWKRole.clearId();
    instWKRole.setWorkspace(workspace);
    // Point the copy at the instance groups and tag it with the model id before creating it, so
    // the created role is already linked to the model.
    updateWKRoleGroupList(instWKRole, workspace);
    addModelExtraData(instWKRole, role.getId());
    
    ControllerStatus status = instWKRole.checkAndPerformCreate(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot create role \"" + instWKRole + "\" in workspace \""+workspace+"\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    }
    
    return instWKRole;
  }

  /**
   * Replace group list of the role by groups that come from the model.
   */
  private void updateWKRoleGroupList(WKRole instWKRole, Workspace workspace) {
    ArrayList<Group> groupList = instWKRole.getGroupList();
    if (groupList == null) return;
    
    // Edit a copy of the list. A group with no instance match (by "cs.model") keeps the model
    // group.
    ArrayList<Group> instanceList = new ArrayList<>(groupList);
    
    boolean needUpdate = false;
    
    for (int i = 0 ; i < instanceList.size() ; i++) {
      String groupId = JcmsUtil.getId(instanceList.get(i));
      // Search group in workspace
      for (Group group : workspace.getGroupSet()) {
        // An instance group is the one whose "cs.model" extra data equals the model group id.
        if (!groupId.equals(group.getExtraData("cs.model"))) continue;
        instanceList.set(i, group);
        needUpdate = true;
        break;
      }
    }
    
    if (!needUpdate) return;
    instWKRole.setGroupList(instanceList);
  }
  
  /**
   * Deals group synchronization.
   * 
   * @param modelWorkspace        workspace model
   * @param group                 group to synchronize
   * @param action                action ( 0: create, 1: update, 2: delete)
   */
  public void syncGroup(CollaborativeSpace modelWorkspace, Group group, int action) {
    // Get instance set to synchronize
    Set<CollaborativeSpace> instanceSet = getModelInstanceSet(modelWorkspace.getWorkspace(), CollaborativeSpaceSyncMode.DATA);
    
    // Perform synchronization with action parameter
    if (0 == action) {
      // Action codes other than 0, 1 and 2 do nothing.
      for (CollaborativeSpace cs : instanceSet) {
        createSyncGroup(group, cs.getWorkspace());
      }
    }
    else if (1 == action) {
      for (CollaborativeSpace cs : instanceSet) {
        updateSyncGroup(group, cs.getWorkspace());
      }
    }
    else if (2 == action) {
      for (CollaborativeSpace cs : instanceSet) {
        deleteSyncGroup(group, cs.getWorkspace());
      }
    }
  }
  
  /**
   * Deals group creation.
   * 
   * @param group     group to synchronize
   * @param workspace workspace of synchronized group
   */
  private void createSyncGroup(Group group, Workspace workspace) {
    Group instGroup = (Group) group.clone();
    instGroup.clearId();
    // The target workspace must be set first, because replaceGroupParent reads it from the group.
    instGroup.setWorkspace(workspace);
    // The source group's workspace serves as the model, so only parents from that workspace are
    // swapped.
    replaceGroupParent(instGroup, group.getWorkspace());
    replaceGenericName(instGroup, workspace);
    addModelExtraData(instGroup, group.getId());
    
    ControllerStatus status = instGroup.checkAndPerformCreate(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot create group \"" + instGroup + "\" in workspace \""+workspace+"\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Replace group parent.
   * If parents belong to <code>modelWorkspace</code>, replace them by the group
   * in <code>workspace</code> built from the parents. 
   * 
   * @param group: group to be synchronized 
   * @param modelWorkspace
   */
  private void replaceGroupParent(Group group, Workspace modelWorkspace) {
    Set<Group> parentSet = group.getParentSet();
    if (Util.isEmpty(parentSet)) return;
    Workspace workspace = group.getWorkspace();
    Set<Group> groupSet = new HashSet<>();
    boolean needUpdate = false;
    for (Group parent : parentSet) {
      // Workspaces are compared by reference.
      if (parent.getWorkspace() == modelWorkspace) {
        groupSet.add(getGroupFromModel(workspace, parent));
        needUpdate = true;
      }
      else {
        groupSet.add(parent);
      }
    }
    
    if (!needUpdate) return;
    group.setParentSet(groupSet);
  }

  /**
   * Get instance group from synchronized group.
   * 
   * @param instanceWorkspace instance defining the {@link Workspace} 
   * @param group             synchronized {@link Group}
   */
  public Group getGroupFromModel(CollaborativeSpace instanceWorkspace, Group group) {
    if (instanceWorkspace == null) return null;
    
    return getGroupFromModel(instanceWorkspace.getWorkspace(), group);
  }
  
  /**
   * Get instance group from synchronized group.
   * 
   * @param workspace workspace containing instance group
   * @param group     synchronized {@link Group}
   */
  public Group getGroupFromModel(Workspace workspace, Group group) {
    if (workspace == null || group == null) return null;
    String modelId = group.getId();
    
    for (Group instanceGroup : workspace.getGroupSet()) {
      // The first group tagged with the model id wins.
      if (!modelId.equals(instanceGroup.getExtraData("cs.model"))) continue;
      return instanceGroup;
    }
    return null;
  }

  /**
   * Prefix the names of a group with the title of the instance workspace.
   * 
   * @param group         group
   * @param instWorkspace instance workspace
   */
  private void replaceGenericName(Group group, Workspace instWorkspace) {
    String wsTitle = instWorkspace.getTitle();
    // This local channel hides the field of the same name.
    Channel channel = Channel.getChannel();
    for (String lang : channel.getLanguageList()) {
      String name = group.getName(lang, false);
      // Languages with no name of their own are left unset.
      if (!Util.notEmpty(name)) continue;
      group.setName(lang, JcmsUtil.getPrefixedTitle(wsTitle, name, true));
    }
  }
  
  /**
   * Deals group update.
   * 
   * @param group         updated group
   * @param instWorkspace instance workspace
   */
  private void updateSyncGroup(Group group, Workspace instWorkspace) {
    String modelId = group.getId();
    Group instGroup = null;
    for (Group instanceGroup : instWorkspace.getGroupSet()) {
      if (!modelId.equals(instanceGroup.getExtraData("cs.model"))) continue;
      
      instGroup = instanceGroup;
      break;
    }
    
    if (instGroup == null) return;
    
    // Take the model's current state but keep the instance id, workspace and extra data. The
    // update then targets the instance group and keeps its "cs.model" link.
    Group newGroup = (Group) group.clone();
    replaceGenericName(newGroup, instWorkspace);
    newGroup.setId(instGroup.getId());
    newGroup.setWorkspace(instGroup.getWorkspace());
    newGroup.setExtraDataMap(instGroup.getExtraDataMap());
    
    ControllerStatus status = newGroup.checkAndPerformUpdate(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot update group \"" + instGroup + "\" in workspace \"" + instWorkspace + "\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Deals group deletion.
   * 
   * @param group         deleted group
   * @param instWorkspace instance workspace
   */
  private void deleteSyncGroup(Group group, Workspace instWorkspace) {
    String modelId = group.getId();
    Group instGroup = null;
    for (Group instanceGroup : instWorkspace.getGroupSet()) {
      if (!modelId.equals(instanceGroup.getExtraData("cs.model"))) continue;
      
      instGroup = instanceGroup;
      break;
    }
    
    if (instGroup == null) return;
    
    ControllerStatus status = instGroup.checkAndPerformDelete(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot delete group \"" + instGroup + "\" in workspace \"" + instWorkspace + "\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Deals role synchronization.
   * 
   * @param role      role to synchronize
   * @param action    action performed on the role
   */
  public void syncWKRole(WKRole role, int action) {
    Workspace modelWorkspace = role.getWorkspace();
    // A role outside a model workspace is not synced.
    if (modelWorkspace == null || !modelWorkspace.isModel()) return;
    
    // Get instance set to synchronize
    Set<CollaborativeSpace> instanceSet = getModelInstanceSet(modelWorkspace, CollaborativeSpaceSyncMode.DATA);
    
    // The action code is ignored. Every call only updates instance copies that already exist.
    for (CollaborativeSpace cs : instanceSet) {
      updateSyncWKRole(role, cs.getWorkspace());
    }
  }
  
  /**
   * Deals role update.
   * 
   * @param role         updated role
   * @param instWorkspace instance workspace
   */
  private void updateSyncWKRole(WKRole role, Workspace instWorkspace) {
    String modelId = role.getId();
    HashMap<String, WKRole> instRoleMap = instWorkspace.getRoleMap();
    // An instance with no role map gets an empty one, even when no copy is found.
    if (instRoleMap == null) {
      instRoleMap = new HashMap<String, WKRole>();
      instWorkspace.setRoleMap(instRoleMap);
    }
    
    WKRole instRole = null;
    for (WKRole instanceRole : instRoleMap.values()) {
      if (!modelId.equals(instanceRole.getExtraData("cs.model"))) continue;
      
      instRole = instanceRole;
      break;
    }
    
    // No tagged copy means nothing is created here.
    if (instRole == null) return;
    
    WKRole newRole = (WKRole) role.clone();
    newRole.setId(instRole.getId());
    newRole.setWorkspace(instRole.getWorkspace());
    updateWKRoleGroupList(newRole, instWorkspace);
    newRole.setExtraDataMap(instRole.getExtraDataMap());
    ControllerStatus status = newRole.checkAndPerformUpdate(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot update role \"" + instRole + "\" in workspace \"" + instWorkspace + "\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Deals category synchronization.
   * 
   * @param category     Category to synchronize
   * @param action       Action to perform (0: create, 1: update, 2: delete)
   * @param context      context
   */
  public void syncCategory(Category category, int action, Map context) {
    // A category under no model's root category is not synced.
    Workspace modelWorkspace = getWorkspaceModelCategory(category);
    if (modelWorkspace == null) return;
    
    // Categories follow the CATEGORIES sync mode, not DATA.
    Set<CollaborativeSpace> instanceSet = getModelInstanceSet(modelWorkspace, CollaborativeSpaceSyncMode.CATEGORIES);
    if (0 == action) {
      for (CollaborativeSpace cs : instanceSet) {
        createSyncCategory(category, cs.getWorkspace(), modelWorkspace);
      }
    }
    else if (1 == action) {
      // "Data.previous" holds the category as it was before the change. Its parent is compared to
      // detect a move.
      Category previousParent = (Category) context.get("Data.previous");
      for (CollaborativeSpace cs : instanceSet) {
        updateSyncCategory(category, previousParent, cs.getWorkspace());
      }
    }
    else if (2 == action) {
      for (CollaborativeSpace cs : instanceSet) {
        deleteSyncCategory(category, cs.getWorkspace());
      }
    }
  }
  
  /**
   * Get model category workspace.
   * @param category: the category to synchronize.
   * @return The model workspace if category belong to a model category.
   *         null otherwise 
   */
  private Workspace getWorkspaceModelCategory(Category category) {
    // Models whose first category is an ancestor of this category.
    Set<Workspace> wsSet = channel.getDataSet(CollaborativeSpace.class)
                     .stream().map(cs -> cs.getWorkspace())
                     .filter(ws -> ws.isModel())
                     .filter(ws -> category.hasAncestor(Util.getFirst(ws.getCatSet())))
                     .collect(Collectors.toSet());

    int nbWsModel = wsSet.size();
    
    if (nbWsModel == 0)  return null;
    
    if (nbWsModel == 1) return Util.getFirst(wsSet);
    
    // Category belong to several workspaces model category
    int nbGen = Integer.MAX_VALUE;
    Workspace instWS = null;
    
    for (Workspace ws : wsSet) {
      Category rootCat = Util.getFirst(ws.getCatSet());
      List<Category> catList = category.getAncestorList(rootCat, false);
      int size = catList.size();
      if (size < nbGen) {
        instWS = ws;
        nbGen = size;
      }
    }

    return instWS;
  }
  
  /**
   * Create a category based on a category model.
   * 
   * @param category      category model.
   * @param instWorkspace the workspace that the new category must be added to.
   * @param modelWS       model workspace 
   */
  private void createSyncCategory(Category category, Workspace instWorkspace, Workspace modelWS) {  
    Category modelParent = category.getParent();
    Category instParent = null;
    
    // A direct child of the model root goes under the instance root. Deeper categories find their
    // parent through the "cs.model" tag.
    if (modelParent == Util.getFirst(modelWS.getCatSet())) {
      instParent = Util.getFirst(instWorkspace.getCatSet());
    }
    else {
      instParent = getCategoryFromModel(instWorkspace, modelParent);
    }
    
    // A parent with no instance copy yet cannot host the category, so it is skipped and logged.
    if (instParent == null) {
      logger.warn("Cannot found parent category \"" + category.getParent() + "\" in workspace \"" + instWorkspace + "\" : "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      return;
    }
    
    Category instCat = (Category) category.clone();
    instCat.clearId();
    instCat.setParent(instParent);
    replaceGenericName(instCat, instWorkspace);
    addModelExtraData(instCat, category.getId());
    
    ControllerStatus status = instCat.checkAndPerformCreate(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot create category \"" + instCat + "\" in workspace \""+instWorkspace+"\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Prefix the names of a category with the title of the instance workspace.
   * 
   * @param category      category
   * @param instWorkspace instance workspace
   */
  private void replaceGenericName(Category category, Workspace instWorkspace) {
    String wsTitle = instWorkspace.getTitle();
    Channel channel = Channel.getChannel();
    for (String lang : channel.getLanguageList()) {
      String name = category.getName(lang, false);
      if (!Util.notEmpty(name)) continue;
      category.setName(lang, JcmsUtil.getPrefixedTitle(wsTitle, name, true));
    }
  }
  
  /**
   * Deals category update.
   * 
   * @param category         updated category
   * @param previousParent   previous version of the updated category
   * @param instWorkspace    instance workspace
   */
  private void updateSyncCategory(Category category, Category previousParent, Workspace instWorkspace) {  
    Category instCat = getCategoryFromModel(instWorkspace, category);
   
    if (instCat == null) return;

    Category instParent = instCat.getParent();
    // Look up the parent again only when the model category moved. Parents are compared by
    // reference.
    if (previousParent != null && previousParent.getParent() != category.getParent()) instParent = getCategoryFromModel(instWorkspace, category.getParent());
    
    Category newCategory = (Category) category.clone();
    replaceGenericName(newCategory, instWorkspace);

    newCategory.setId(instCat.getId());
    newCategory.setParent(instParent);
    // Keeping the instance extra data preserves the "cs.model" link for later updates and deletes.
    newCategory.setExtraDataMap(instCat.getExtraDataMap());

    ControllerStatus status = newCategory.checkAndPerformUpdate(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot update category \"" + instCat + "\" in workspace \"" + instWorkspace + "\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Deals category deletion.
   * 
   * @param category         deleted category
   * @param instWorkspace    instance workspace
   */
  private void deleteSyncCategory(Category category, Workspace instWorkspace) {
    String modelId = category.getId();
    Category instCategory = null;
    Category rootCat = Util.getFirst(instWorkspace.getCatSet());
    // Only descendants of the instance's first category are searched.
    for (Category instanceCat : rootCat.getDescendantSet()) {
      if (!modelId.equals(instanceCat.getExtraData("cs.model"))) continue;
      
      instCategory = instanceCat;
      break;
    }
    
    if (instCategory == null) return;
    
    ControllerStatus status = instCategory.checkAndPerformDelete(channel.getDefaultAdmin(), getDataSyncContext());
    if (!status.isOK()) {
      logger.warn("Cannot delete category \"" + instCategory + "\" in workspace \"" + instWorkspace + "\" : " + status.getMessage("en")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  /**
   * Get instance category from category synchronized.
   */
  public Category getCategoryFromModel(CollaborativeSpace instanceWorkspace, Category category) {
    if (instanceWorkspace == null) return null;
    
    return getCategoryFromModel(instanceWorkspace.getWorkspace(), category);
  }
  
  /**
   * Get instance category from category synchronized.
   * 
   * @param workspace workspace containing instance category
   * @param category  synchronized {@link Category}
   */

  public Category getCategoryFromModel(Workspace workspace, Category category) {
    if (workspace == null || category == null) return null;
    String modelId = category.getId();
    Category rootCat = Util.getFirst(workspace.getCatSet());
    for (Category instanceCategory : rootCat.getDescendantSet()) {
      if (!modelId.equals(instanceCategory.getExtraData("cs.model"))) continue;
      return instanceCategory;
    }
    return null;
  }
  
  /**
   * Add model Extra data to a dataext.
   */
  public void addModelExtraData(Data instData, Data modelData) {
    // Copy extra data map
    Map<String, String> modelExtraDataMap = modelData.getExtraDataMap();
    // An empty model map leaves the instance's own extra data in place. The "cs.model" tag is
    // added in either case.
    if (Util.notEmpty(modelExtraDataMap)) {
      instData.setExtraDataMap(new HashMap<>(modelExtraDataMap));
    }
    
    // Add id extra data 
    addModelExtraData(instData, modelData.getId());
  }
  
  /**
   * Add model Extra data to a dataext.
   */
  public void addModelExtraData(Data instData, String modelId) {
    // Copy extra data map
    HashMap<String, String> extraDataMap = instData.getExtraDataMap();
    if (extraDataMap != null) {
      // Put into a fresh map, so a map object the data held before is not modified.
      extraDataMap = new HashMap<>(extraDataMap);
    }
    else {
      extraDataMap = new HashMap<>();
    }
    instData.setExtraDataMap(extraDataMap);

    extraDataMap.put("cs.model", modelId);
  }
   
  /**
   * Get workspace instance set that have to be synchronized.
   * 
   * @param modelWorkspace        workspace model
   * @param syncMode              synchronization mode of synchronized resource
   */
  private Set<CollaborativeSpace> getModelInstanceSet(Workspace modelWorkspace, CollaborativeSpaceSyncMode syncMode) {
    return channel.getDataSet(CollaborativeSpace.class).stream()
                      .filter(cs -> JcmsUtil.isSameId(cs.getModel(), modelWorkspace))
                      .filter(cs -> cs.isSynced(syncMode))
                      .collect(Collectors.toSet());
  }
  
  /**
   * Check whether a data can be synchronized.
   * @param data: the data to be synchronized.
   * @param loggedMember: the member who perfom update
   * @param krContext: Context to perform update
   * @return true if sync is authorized, false otherwise
   */
  public boolean isSyncAuthorized(Data data, Member loggedMember, Map<String, Object> krContext) {
    // Administrator can perform sync
    if (loggedMember != null && loggedMember.isAdmin()) {
      return true; 
    }
    
    // Any change carrying the sync context is allowed.
    if (krContext.get("cs.datasync") != null) {
     return true; 
    }
    
    if (data == null) {
      return true;
    }
    
    // Data whose "cs.model" does not resolve to existing data is freely editable. A live model
    // copy may be changed only by an admin or through sync.
    if (channel.getData(data.getExtraData("cs.model")) == null) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Get context to pass to data syncrhonization 
   */
  private Map<String, Object> getDataSyncContext() {
    // A new map on each call, so callers never share context state.
    return Util.getHashMap("cs.datasync", Boolean.TRUE);
  }
}
