/*
 * Selects publications whose workspace exists and is not closed; publications with no workspace
 * are never selected.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

public class PublicationInOpenWorkspaceSelector implements DataSelector {
  
  @Override
  public boolean isSelected(Data data) {
    Workspace ws = ((Publication) data).getWorkspace();
    return ws != null && !ws.isClosed();
  }
}
