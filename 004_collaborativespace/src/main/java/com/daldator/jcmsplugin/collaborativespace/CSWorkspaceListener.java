/*
 * When a workspace is deleted, deletes every CSInvitation that CSManager lists for it; creation
 * and commit-update events do nothing.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Channel;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.util.List;

public class CSWorkspaceListener extends BasicStoreListener {

    public void handleCreate(Storable st, boolean isFirst) {

    }

    public void handleCommitUpdate(Storable old, Storable now, boolean isFirst) {

    }

    public void handleDelete(Storable st, boolean isFirst) {
        // Store events handled here are cast to Workspace; any other storable fails this cast.
        Workspace ws = (Workspace) (Object) st;
        cleanCSInvitations(ws);
    }

    private void cleanCSInvitations(Workspace ws) {
        if (ws == null) {
            return;
        }
        // Only the channel's main leader runs the cleanup; elsewhere the delete event is ignored,
        // and a null workspace does nothing.
        boolean isLeader = Channel.getChannel().isMainLeader();
        if (!isLeader) {
            return;
        }
        // Remove all invitations of the workspace (meaning Collaborative Space here)
        List<CSInvitation> invitationList = CSManager.getInstance().getInvitationList(ws);
        if (Util.notEmpty(invitationList)) {
            for (CSInvitation inv : invitationList) {
                inv.performDelete(null);
            }
        }
    }
}
