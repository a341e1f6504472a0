// Stand-in for the host's WorkspaceQueryHandler (not in the repo): selects the stored workspaces by type
// ("ws" plain workspaces, "cs" collaborative spaces) and whether models are shown.
package com.daldator.jcms.workspace;

import com.daldator.jcms.handler.JcmsFormHandler;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class WorkspaceQueryHandler extends JcmsFormHandler {

  private String wsType;
  private boolean showModel;

  public void setWsType(String wsType) {
    this.wsType = wsType;
  }

  public void setShowModel(boolean showModel) {
    this.showModel = showModel;
  }

  public Set<Workspace> getResultSet(Comparator<? super Workspace> comparator) {
    Set<Workspace> set = new TreeSet<Workspace>(comparator);
    for (Workspace ws : channel.getDataSet(Workspace.class)) {
      if (!showModel && ws.isModel()) {
        continue;
      }
      if ("ws".equals(wsType) && ws.isCollaborativeSpace() || "cs".equals(wsType) && !ws.isCollaborativeSpace()) {
        continue;
      }
      set.add(ws);
    }
    return set;
  }
}
