/*
 * Update check for comments that, when edit moderation is enabled, refuses a change to a comment's
 * description made by a member other than its author. The refused object is evicted from the
 * Hibernate session so the unsaved change does not linger there. All other cases go on to the base
 * checks.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.Map;

public class DBCommentModeratorController extends BasicDataController {

  public DBCommentModeratorController() {
    super();
  }

  @Override
  public ControllerStatus checkWrite(Data data, int phase, Member member, boolean majorUpdate, Map ctxt) {
    if (phase == 1 && ctxt != null) {
      AbstractDBComment comment = (AbstractDBComment) data;
      // An empty context is filled by the data itself so the previous version under Data.previous
      // is available for the comparison.
      if (Util.isEmpty(ctxt)) {
        data.prepareUpdateContext(ctxt);
      }
      
      // Check whether current user can edit the Comment
      if (DBCommentManager.getInstance().isEditModerationEnabled() && member != null && !member.equals(data.getAuthor())) {
        Object previousData = ctxt.get("Data.previous");
        
        // Can't Edit if description has changed
        if (previousData != null && previousData instanceof AbstractDBComment && !((AbstractDBComment) previousData).getDescription().equals(comment.getDescription())) {
          ControllerStatus status = new ControllerStatus();
          status.setMessage(JcmsUtil.glp(channel.getCurrentUserLang(), "jcmsplugin.dbcomment.edit.lbl.warn.edit-moderation.disabled"));
          // Keep the cache update as the object has not been updated in DB
          HibernateUtil.evict(data);
          return status;
        }
      }
    }

    return super.checkWrite(data, phase, member, majorUpdate, ctxt);
  }

}
