// Stand-in for the host's WorkspaceSettings (not in the repo): options of a workspace chooser widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

public class WorkspaceSettings extends ControlSettings<WorkspaceSettings> {
}
