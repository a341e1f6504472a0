/*
 * Before a write, clears the model field of a collaborative space whose workspace is itself a
 * model, whether the data written is the workspace or the space.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import java.util.Map;

import org.apache.log4j.Logger;

public class CSWorkspaceModelDataController extends BasicDataController {

    private static final Logger LOGGER = Logger.getLogger(CSWorkspaceModelDataController.class);

    @Override
    public void beforeWrite(Data data, int operation, Member loggedMember, Map context) {
        if (data instanceof Workspace) {
            Workspace ws = (Workspace) data;
            // Workspaces that are not collaborative spaces are left untouched.
            if (!ws.isCollaborativeSpace()) {
                return;
            }

            if (ws.isModel()) { // remove cs.model field if target is a model
                CollaborativeSpace cs = (CollaborativeSpace) ws.getCollaborativeSpace();
                // Reaches the space through the workspace, so the same rule holds when only the
                // workspace is saved.
                cs.setModel(null);
            }
        }

        if (data instanceof CollaborativeSpace) {
            CollaborativeSpace cs = (CollaborativeSpace) data;
            if (cs.getWorkspace().isModel()) { // remove cs.model field if its workspace is a model
                cs.setModel(null);
            }
        }
    }

}
