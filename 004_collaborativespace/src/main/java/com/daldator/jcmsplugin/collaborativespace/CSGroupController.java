/*
 * Guards and propagates group writes for collaborative spaces. checkWrite refuses type-1 writes on
 * groups whose workspace's space has synced data, unless CSDataSyncManager authorizes them.
 * afterWrite hands any write on a group of a model workspace to CSDataSyncManager, passing the
 * write type along.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import java.util.Map;

public class CSGroupController extends BasicDataController {
  
  @Override
  public ControllerStatus checkWrite(Data data, int wt, Member loggedMember, boolean managerRights, Map context) {
    // Only write type 1 is checked; every other type passes here.
    if (wt != 1) {
      return ControllerStatus.OK;
    }
    
    if (!isSyncGroup((Group) data)) {
      return ControllerStatus.OK;
    }
    
    if (CSDataSyncManager.getInstance().isSyncAuthorized(data, loggedMember, context)) {
      return ControllerStatus.OK;
    }

    // The failing status carries a message property with the group name as its parameter.
    ControllerStatus cs = new ControllerStatus();
    cs.setProp("jcmsplugin.collaborativespace.msg.cannot-update-sync-data", new Object[]{((Group)data).getName()});
    
    return cs;
  }
  
  private boolean isSyncGroup(Group group) {
    Workspace ws = group.getWorkspace();
    if (ws == null) {
      return false;
    }
    
    CollaborativeSpace cs = (CollaborativeSpace) ws.getCollaborativeSpace();
    if (cs == null) {
      return false;
    }
    
    return cs.isDataSynced();
  }
  
  @Override
  public void afterWrite(Data data, int wt, Member loggedMember, Map context) {
    Group group = (Group) data;
    Workspace workspace = group.getWorkspace();
    // Only groups of model workspaces that have a collaborative space are synced.
    if (workspace == null || !workspace.isModel()) {
      return;
    }
    
    CollaborativeSpace cs = (CollaborativeSpace) workspace.getCollaborativeSpace();
    if (cs == null) {
      return;
    }
    
    CSDataSyncManager.getInstance().syncGroup(cs, group, wt);
  }
}
