/*
 * Selects publications that are the home portal of their own workspace, by comparing the id of the
 * workspace's home portal with the publication's id.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

public class HomePortalSelector implements DataSelector {

    @Override
    public boolean isSelected(Data d) {
        Publication p = (Publication) d;
        Workspace csWs = p.getWorkspace();
        return JcmsUtil.isSameId((Data) csWs.getHomePortal(), p);
    }
}
