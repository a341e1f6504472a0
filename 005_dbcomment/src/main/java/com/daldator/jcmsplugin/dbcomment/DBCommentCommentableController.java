/*
 * Write controller that, when the manager enables it, stamps newly created data that is not a
 * comment with the default commentable flag, stored as the string "true" or "false". The flag goes
 * to extra DB data for database data and to ordinary extra data otherwise. A value already present
 * in the store checked is never overwritten.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.util.Map;

@SuppressWarnings("unchecked")
public class DBCommentCommentableController extends BasicDataController {

  public DBCommentCommentableController() {
    super();
  }

  @Override
  public void beforeWrite(Data data, int phase, Member member, Map ctxt) {
    super.beforeWrite(data, phase, member, ctxt);
      
    if (!DBCommentManager.getInstance().isEditCommentableEnabled()) {
      return;
    }

    // Check only on creation
    if (phase != 0) {
      return;
    }

    // If there is no data or data is a Comment -> disable
    if (data == null || data instanceof AbstractDBComment) {
      return;
    }
    
    // If the commentable is already set -> disable
    if (data.isDBData() && Util.notEmpty(data.getExtraDBData("extradb.Publication.jcmsplugin.dbcomment.commentable"))) {
      return;
    }
    if (!data.isDBData() && Util.notEmpty(data.getExtraData("extra.Publication.jcmsplugin.dbcomment.commentable"))) {
      return;
    }
    
    if (data instanceof DBData) {
      // Database-backed data keep the flag in extra DB data and other data keep it in extra data,
      // each under the key checked above.
      data.setExtraDBData("extradb.Publication.jcmsplugin.dbcomment.commentable", DBCommentManager.getInstance().getCommentableDefaultValue() ? "true" : "false");
    } else {
      data.setExtraData("extra.Publication.jcmsplugin.dbcomment.commentable", DBCommentManager.getInstance().getCommentableDefaultValue() ? "true" : "false");
    } 
  }
}
