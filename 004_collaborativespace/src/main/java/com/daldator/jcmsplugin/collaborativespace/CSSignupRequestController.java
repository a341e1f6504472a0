/*
 * Validates and then processes collaborative-space signup requests. checkWrite keeps any failure
 * from the base checks, and for mode 1 it also rejects a request whose pstatus is 60 when its
 * workspace has no default group. afterWrite hands each mode-1 request to the CSManager singleton
 * once it has been written.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

import generated.CSSignupRequest;

import java.util.Map;

public class CSSignupRequestController extends BasicDataController {

  @Override
  public ControllerStatus checkWrite(Data data, int mode, Member loggedMember, boolean simulation, Map ctxt) {

    ControllerStatus controllerStatus = super.checkWrite(data, mode, loggedMember, simulation, ctxt);
    if (controllerStatus.hasFailed()) {
      return controllerStatus;
    }

    if (mode == 1) {
      CSSignupRequest signupRequest  = (CSSignupRequest) data;
      boolean         isRequestMode  = 60 == signupRequest.getPstatus();
      // Only a pstatus of 60 combined with a null getDefaultGroup(true) blocks the write; every
      // other pstatus passes whatever groups exist.
      boolean         hasDefaultMode = signupRequest.getWorkspace().getDefaultGroup(true) != null;

      if (isRequestMode && !hasDefaultMode) {
        ControllerStatus status = new ControllerStatus();
        status.setProp("jcmsplugin.collaborativespace.signup.error.workspace-no-group");
        return status;
      }
    }

    return ControllerStatus.OK;
  }

  @Override
  public void afterWrite(Data data, int mode, Member loggedMember, Map ctxt) {
    if (mode != 1) return;
    CSSignupRequest csSignup = (CSSignupRequest) data;
    CSManager.getInstance().processSignup(csSignup, loggedMember);
  }

}
