package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

/**
 * Selects the collaborative spaces whose workspace is a model.
 */
public class ModelCollaborativeSpaceSelector implements DataSelector {

  /** {@inheritDoc} */
  @Override
  public boolean isSelected(Data data) {
    // Data that is not a CollaborativeSpace fails the cast. A space with no workspace is never
    // selected.
    Workspace ws = ((CollaborativeSpace) data).getWorkspace();
    return ws != null && ws.isModel();
  }
}
