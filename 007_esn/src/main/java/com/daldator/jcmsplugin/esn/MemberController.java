/*
 * Keeps ESN data in step with member writes. On delete it removes the member's ESN info, unless
 * env marks the delete as a DB member conversion. On update it renames the member's profile and
 * MemberCategories when the full name changed. The old full name travels from beforeWrite to
 * afterWrite through the shared env map.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;

import java.util.Map;

public class MemberController extends BasicDataController {
  
  public static final String REVISION = "$Revision$";
  
  @Override
  public void beforeWrite(Data data, int flag, Member logged, Map env) {
    switch (flag) {
      case 1:
        // Only flag 1 is handled; the previous version in env supplies the name as it was before
        // the update.
        Member previousMember = (Member) env.get("Data.previous");
        if (previousMember == null) {
          return;
        }
        // Store the FullName as it was before the update.
        env.put("MemberController.FullName", previousMember.getFullName());
        break;
    }
  }
  
  @Override
  public void afterWrite(Data data, int flag, Member logged, Map env) {
    Member member = (Member) data;
    // The "dbmember.convertToMember" key in env skips the cleanup for that delete.
    if (flag == 2 && !env.containsKey("dbmember.convertToMember")) {
      ESNManager esnManager = ESNManager.getInstance();
      esnManager.removeAllMemberInfo(member);
    } else if (flag == 1) {
      // Rename Profile to reflect the firstname / lastname changes.
      if (!(data instanceof DBData)) {
        String fullName = (String) env.get("MemberController.FullName");
        if (fullName.equals(member.getFullName())) {
          return;
        }
      }
      ESNManager esnManager = ESNManager.getInstance();
      esnManager.renameProfile(member);
      esnManager.renameMemberCategories(member);
    }
  }
  
}
