package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;

import java.util.List;
import java.util.Map;

/**
 * Controller for {@link AbstractMicroBlogging} data class.
 * <p>
 * Listen to all 'actions' done on the microblogging and perform some
 * only if the data is of type (or subclass) of {@link AbstractMicroBlogging}.
 * 
 */
public class MicroBloggingController extends BasicDataController implements DBConstants {

  /**
   * Before a write action, update the status cache of the author
   */
  public void beforeWrite(Data data, int action, Member author, Map params) {
    // The cache is updated from the data before the write proceeds, and only for microblogging
    // data.
    if (action == 1
        && data instanceof AbstractMicroBlogging) {
      AbstractMicroBlogging mb = (AbstractMicroBlogging) data;
      ESNManager.getInstance().updateMemberStatusCache(mb);
    }
    super.beforeWrite(data, action, author, params);
  };

  @Override
  public void afterWrite(final Data data, final int action, final Member author, final Map params) {
    // Other data types go straight to the default handling.
    if (!(data instanceof AbstractMicroBlogging)) {
      super.afterWrite(data, action, author, params);
      return;
    }
    
    // Actions 0 and 2: creation and deletion
    if (action == 0 || action == 2) {
      // After creation or deletion, the author's cached status is dropped rather than updated.
      ESNManager.getInstance().removeMemberStatusCache(data.getAuthor());
      
      if (action == 2) {
        // On deletion, every activity by the same author that points at this data is deleted as
        // well.
        for(MemberActivity tmp : (List<MemberActivity>) HibernateUtil.query(MemberActivity.class, new String[] {"authorId", "dataId"}, new String[] {data.getAuthor().getId(), data.getId()})) {
          MemberActivityManager.getInstance().deleteActivity(tmp, data.getAuthor());
        } 
      }
    }
    
    super.afterWrite(data, action, author, params);
  }
  
}
