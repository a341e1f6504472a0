// Stand-in for the host's AbstractChooserSettings (not in the repo): settings of a data chooser widget, limited to a workspace.
package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.workspace.Workspace;

public abstract class AbstractChooserSettings<T extends AbstractChooserSettings<T>> extends BasicSettings<T> {

  public T workspace(Workspace workspace) {
    return addOption("workspace", workspace);
  }
}
