/*
 * Selects collaborative spaces whose workspace exists and is not closed.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

public class OpenCollaborativeSpaceSelector implements DataSelector {
  
  @Override
  public boolean isSelected(Data data) {
    // Data of any other type fails this cast with a ClassCastException.
    CollaborativeSpace cs = (CollaborativeSpace)data;
    Workspace ws = cs.getWorkspace();
    return ws != null && !ws.isClosed();
  }
}
