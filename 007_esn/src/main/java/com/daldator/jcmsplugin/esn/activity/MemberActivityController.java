package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcmsplugin.esn.MemberActivity;
import com.daldator.jcmsplugin.esn.MemberActivityManager;

import java.util.List;
import java.util.Map;

/**
 * Generic database data tracker for MemberActivity
 *
 */
public class MemberActivityController extends BasicDataController {

  public final static String REVISION = "$Revision$";

  @Override
  public void afterWrite(Data data, int action, Member loggedMember, Map writeContext) {
    // Every write is tracked, before the workspace sync.
    MemberActivityManager.getInstance().trackMemberActivity(data, action, loggedMember, writeContext);

    // The workspace sync runs only for action 1.
    if (action == 1) {
      updateActivityWorkspace(data, writeContext);
    }
  }

  /**
   * If the workspace of the publication is changed we need to adapt the workspace of existing activities
   *
   * @param data
   * @param writeContext
   */
  private void updateActivityWorkspace(Data data, Map writeContext) {
    if (!(data instanceof Publication) || writeContext == null) {
      // In this case we cant get workspaces
      return;
    }

    Publication newPublication = (Publication) data;

    // previous publication
    Publication previousPublication = (Publication) writeContext.get("Data.previous");
    if (previousPublication == null || newPublication == null) {
      return;
    }
    // Workspaces are compared by reference, not with equals.
    if (newPublication.getWorkspace() == previousPublication.getWorkspace()) {
      return;
    }

    List<MemberActivity> memberActivityList = HibernateUtil.query(MemberActivity.class, "dataId", data.getId());
    for (MemberActivity activity : memberActivityList) {
      activity.setWorkspace(newPublication.getWorkspace());
      // Each activity is updated on its own, with no member given.
      activity.performUpdate(null);
    }
  }
}
