/*
 * After a workspace role is updated, hands it with the operation code to
 * CSDataSyncManager.syncWKRole; other operations are ignored.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.WKRole;

import java.util.Map;

public class CSWKRoleController extends BasicDataController {

    @Override
    public void afterWrite(Data data, int operation, Member loggedMember, Map context) {
        // operation 1: update
        if (1 == operation) {
            WKRole wkRole = (WKRole) data;
            CSDataSyncManager.getInstance().syncWKRole(wkRole, operation);
        }
    }

}
