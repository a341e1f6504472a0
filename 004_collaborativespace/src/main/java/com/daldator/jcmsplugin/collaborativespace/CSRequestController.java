/*
 * Adds collaborative-space rules to writes of CSRequest data and leaves other data to the parent
 * controller. Before a write in mode 0 or 1, an accepted request is checked against the
 * collaborative space limit. After such a write, a request that has a submitting member is passed
 * to CSManager.processCSRequest with the acting member.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.LimitController;
import com.daldator.jcms.Member;

import generated.CSRequest;

import java.util.Map;

import org.apache.log4j.Logger;

public class CSRequestController extends BasicDataController {

  private static Logger LOGGER = Logger.getLogger(CSRequestController.class);

  /**
   * Values compared with getPstatus(); this class reads only PSTATUS_ACCEPTED and
   * PSTATUS_REJECTED.
   */
  public static final int PSTATUS_ACCEPTED = 60;
  public static final int PSTATUS_REJECTED = 50;
  public static final int PSTATUS_SUBMITTED = -201;
  public static final String CS_BOX_SKIN = "box.jcmsplugin.collaborativespace.skin";

  @Override
  public ControllerStatus checkWrite(Data data, int mode, Member user, boolean checkMode, Map reqParams) {

    if (!CSRequest.class.isInstance(data)) {
      return super.checkWrite(data, mode, user, checkMode, reqParams);
    }

    if (mode != 0 && mode != 1) {
      return super.checkWrite(data, mode, user, checkMode, reqParams);
    }

    CSRequest csRequest = (CSRequest) data;
    if (csRequest.getPstatus() != PSTATUS_ACCEPTED) {
      return super.checkWrite(data, mode, user, checkMode, reqParams); 
    }
    
    // Accepting a request creates a collaborative space: check the license limit
    LimitController ctrl = channel.getLimitController();
    // A null limit controller skips the check. A failed check returns a status carrying the
    // message key instead of calling the parent.
    if (null != ctrl && ctrl.checkCollaborativeSpaceLimit(true).hasFailed()) {
      ControllerStatus status = new ControllerStatus(3);
      status.setProp("jcmsplugin.collaborativespace.msg.edit.cslicense");
      return status;
    }
    return super.checkWrite(data, mode, user, checkMode, reqParams);
  }
  

  @Override
  public void afterWrite(Data data, int mode, Member user, Map reqParams) {
    // The parent's after-write handling runs first, for every data type and mode, before any
    // request processing.
    super.afterWrite(data, mode, user, reqParams);

    if (!CSRequest.class.isInstance(data)) {
      return;
    }

    if (mode != 0 && mode != 1) {
      return;
    }
    CSRequest csRequest = ((CSRequest) data);
    if (csRequest.getPstatus() == PSTATUS_ACCEPTED 
        && csRequest.getPstatus() == PSTATUS_REJECTED) {
      return;
    }

    // Requests with no submitting member are left unprocessed.
    if (csRequest.getSubmitMember() == null) {
      return;
    }

    CSManager.getInstance().processCSRequest((CSRequest) data, user);
  }
}
