/*
 * After a type-1 write on a member, finds the workspaces of the groups the member has just gained.
 * In each open workspace, it deletes that member's signup requests whose status is -201. The
 * previous member state comes from the write context under "Data.previous"; when that entry is
 * absent, no signup is touched. For handled writes the inherited afterWrite still runs at the end.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CSSignupRequest;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CSMemberController extends BasicDataController {

  private static final Logger LOGGER     = Logger.getLogger(CSMemberController.class);
  private static final CSManager CS_MGR    = CSManager.getInstance();
  
  @Override
  public void afterWrite(Data data, int wt, Member loggedMember, Map context) {
    if(!(data instanceof Member)) {
      return;
    }
    if(wt != 1) {
      return;
    }
    Member curMbr = (Member)data;
    // A null previous state means added groups cannot be computed, so signup handling is skipped.
    Member oldMbr = (Member)context.get("Data.previous");
    if(oldMbr != null) {
      handleCSSignupRequests(curMbr, oldMbr, loggedMember);
    }
    super.afterWrite(data, wt, loggedMember, context);
  }

  private static void handleCSSignupRequests(Member curMbr, Member oldMbr, Member loggedMember) {
    HashSet<Group> oldMbrGrpSet = Util.getHashSet(oldMbr.getGroups());
    // Example: old groups {A,B} and current groups {B,C} give newGrpSet {C}.
    Set<Group>     newGrpSet    = Util.subSet(Util.getHashSet(curMbr.getGroups()), oldMbrGrpSet);
    
    if (LOGGER.isDebugEnabled() && Util.notEmpty(newGrpSet)) {
      CSUtil.logDataCollection("handleCSSignupRequests: added groups for " + CSUtil.dataToString(curMbr), newGrpSet, LOGGER);
    }
    
    // A group without a workspace maps to null, and the set can keep that null; the loop below
    // skips it.
    Set<Workspace> wsSet = newGrpSet.stream()
        .map(Group::getWorkspace)
        .collect(Collectors.toSet());
    
    if (LOGGER.isDebugEnabled() && Util.notEmpty(wsSet)) {
      CSUtil.logDataCollection("handleCSSignupRequests: added workspaces for " + CSUtil.dataToString(curMbr), wsSet, LOGGER);
    }
    
    if (Util.isEmpty(wsSet)) {
      return;
    }
    
    for(Workspace ws : wsSet) {
      // Closed workspaces keep their signup requests.
      if(ws == null || ws.isClosed()) {
        continue;
      }
      Collection<CSSignupRequest> signupColl = CS_MGR.getSignupList(ws, curMbr);
      if(Util.isEmpty(signupColl)) {
        continue;
      }
      // Only signups with status -201 are deleted, the others remain
      for(CSSignupRequest signup : signupColl) {
        if(signup.getPstatus() == -201) {
          if (signup instanceof DBData) {
            // Precache dbdata collections before the signup is deleted
            signup.initializeDBDataCollections();
          }
          CS_MGR.deleteSignup(signup, loggedMember);
        }
      }
    }
  }  
}
