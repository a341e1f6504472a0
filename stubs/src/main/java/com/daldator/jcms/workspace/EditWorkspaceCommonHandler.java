// Stand-in for the host's EditWorkspaceCommonHandler (not in the repo): the workspace form of the workspace
// administration pages.
package com.daldator.jcms.workspace;

public class EditWorkspaceCommonHandler extends EditWorkspaceHandler {
}
