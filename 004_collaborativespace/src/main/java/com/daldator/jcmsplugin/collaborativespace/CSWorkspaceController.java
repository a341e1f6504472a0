/*
 * Enforces limits on collaborative spaces when workspaces or spaces are written, and syncs
 * workspace changes to the plugin's data. Integrity and creation checks first consult the
 * channel's LimitController. They then count the CollaborativeSpace publications in the workspace
 * through checkWorkspace. After a workspace update, it compares the type and role maps with the
 * previous version and reports the differences to CSDataSyncManager.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.LimitController;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CSWorkspaceController extends BasicDataController {

    private static final Logger LOGGER = Logger.getLogger(CSWorkspaceController.class);

    @Override
    public ControllerStatus checkIntegrity(Data data) {

        Workspace workspace = null;
        // Both a CollaborativeSpace and a plain Workspace are checked through their workspace; any
        // other data goes straight to the superclass.
        if (data instanceof CollaborativeSpace) {
            workspace = ((CollaborativeSpace) data).getWorkspace();
        } else if (data instanceof Workspace) {
            workspace = (Workspace) data;
        }

        if (workspace == null) {
            return super.checkIntegrity(data);
        }

        LimitController controller = channel.getLimitController();

        if (controller != null && controller.checkCollaborativeSpaceLimit(false).hasFailed()) {
            ControllerStatus status = new ControllerStatus(3);
            status.setProp("jcmsplugin.collaborativespace.msg.edit.cslicense", new Object[0]);
            return status;
        }

        // Allows at most one space in the workspace. Example: with two spaces the count reaches 2,
        // 2 <= 1 fails, and the cs-max status is returned.
        if (!checkWorkspace(workspace, 1)) {
            ControllerStatus status = new ControllerStatus();
            status.setProp("jcmsplugin.collaborativespace.handler.msg.cs-max", new Object[0]);
            return status;
        }
        return super.checkIntegrity(data);
    }

    /**
     * Checks if a CS can be added
     * 
     * @return the controller status
     */
    @Override
    public ControllerStatus checkWrite(Data data, int operation, Member mbr, boolean backOffice, Map context) {
        // operation 0: creation
        if (operation == 0 && data instanceof CollaborativeSpace) {
            CollaborativeSpace newCS = (CollaborativeSpace) data;

            LimitController controller = channel.getLimitController();

            if (controller != null && controller.checkCollaborativeSpaceLimit(true).hasFailed()) {
                ControllerStatus status = new ControllerStatus(3);
                status.setProp("jcmsplugin.collaborativespace.msg.edit.cslicense", new Object[0]);
                return status;
            }

            // With maxCS 0, a single existing collaborative space in the workspace is enough to
            // refuse creation.
            if (!checkWorkspace(newCS.getWorkspace(), 0)) {
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.collaborativespace.handler.msg.cs-max", new Object[0]);
                return status;
            }
        }
        // else nothing to check

        return super.checkWrite(data, operation, mbr, backOffice, context);
    }

    /**
     * Checks if a WS or CS can be created
     * 
     * @param ws
     * @param maxCS
     *            max allowed CS (in addition to the given workspace)
     * 
     * @return true if it is possible to add a workspace/CS
     */
    protected boolean checkWorkspace(Workspace ws, int maxCS) {
        Set<PortalInterface> set = ws.getPublicationSet(PortalInterface.class);

        // No publication set means no spaces, so the workspace passes.
        if (set == null) {
            return true;
        }

        int count = 0;
        // Counting stops once it exceeds maxCS, because the result is already false; portals that
        // are not collaborative spaces are not counted.
        for (Iterator it = set.iterator(); it.hasNext() && count <= maxCS;) {
            Object obj = it.next();
            if (obj instanceof CollaborativeSpace) {
                count++;
            }
        }

        return count <= maxCS;
    }

    @Override
    public void afterWrite(Data data, int operation, Member loggedMember, Map context) {
        // operation 1: update
        if (1 == operation && data instanceof Workspace && context != null) {
            Workspace ws = (Workspace) data;
            // Needs the previous version under "Data.previous"; without it nothing is synced.
            Workspace p = (Workspace) context.get("Data.previous");

            if (p != null) {
                boolean mapTypeChanged = !Util.isSameContent(ws.getTypeMap(), p.getTypeMap());
                boolean mapRoleChanged = !Util.isSameContent(ws.getRoleMap(), p.getRoleMap());
                // Each flag tells the sync manager whether that map's content differs from the
                // previous version.
                CSDataSyncManager.getInstance().syncWorkspaceAttributes(ws, mapTypeChanged, mapRoleChanged);
            }
        }
    }

}
