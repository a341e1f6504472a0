// Stand-in for the host's generated EditWorkspaceExtensionHandler (not in the repo): the form of the extra
// fields types declare on workspaces (none here).
package generated;

import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.workspace.Workspace;

public class EditWorkspaceExtensionHandler extends EditDataHandler {

  @Override
  public Class getDataClass() {
    return Workspace.class;
  }
}
