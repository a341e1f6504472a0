/*
 * Selects publications whose workspace matches a title through the workspace title selector.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

public class PublicationInWorkspaceTitleSelector implements DataSelector {
  
  private Workspace.TitleSelector titleSelector;
  
  public PublicationInWorkspaceTitleSelector(String title) {
    // The workspace selector is built once per instance; publications without a workspace are
    // rejected before it is consulted.
    this.titleSelector = new Workspace.TitleSelector(title);
  }
  
  @Override
  public boolean isSelected(Data data) {
    Workspace ws = ((Publication) data).getWorkspace();
    return ws != null && titleSelector.isSelected(ws);
  }
}
