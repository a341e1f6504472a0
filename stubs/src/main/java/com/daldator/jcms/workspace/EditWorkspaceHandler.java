// Stand-in for the host's EditWorkspaceHandler (not in the repo): the workspace form: the workspace named by
// id (else the current one) is updated with the posted administrators (the extension form set with
// setExtFormHandler has no fields here and is not run).
package com.daldator.jcms.workspace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.EditDataHandler;

import java.io.IOException;

public class EditWorkspaceHandler extends EditDataHandler {

  protected String[] administrators;
  protected EditDataHandler extFormHandler;
  protected boolean noRedirect;

  @Override
  public Class getDataClass() {
    return Workspace.class;
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    Workspace ws = channel.getWorkspace(id);
    if (ws != null) {
      workspace = ws;
    }
  }

  public void setAdministrators(String[] ids) {
    administrators = ids;
  }

  public Member[] getAvailableAdministrators() {
    return administrators != null ? JcmsUtil.stringArrayToDataArray(Member.class, administrators)
        : workspace == null ? new Member[0] : workspace.getAdministrators().toArray(new Member[0]);
  }

  public void setExtFormHandler(EditDataHandler extFormHandler) {
    this.extFormHandler = extFormHandler;
  }

  public void setNoRedirect(boolean noRedirect) {
    this.noRedirect = noRedirect;
  }

  public void sendForbidden() throws IOException {
    sendForbidden(request, response);
  }

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction()) {
      return false;
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    return false;
  }

  @Override
  public boolean validateUpdate() throws IOException {
    return opUpdate && workspace != null;
  }

  /** The workspace's update instance takes the administrators, checked then written. */
  @Override
  public boolean performUpdate() throws IOException {
    Workspace copy = (Workspace) workspace.getUpdateInstance();
    copy.setAdministrators(new java.util.ArrayList<Member>(java.util.Arrays.asList(getAvailableAdministrators())));
    ControllerStatus status = copy.checkAndPerformUpdate(loggedMember);
    if (!processStatus(status)) {
      return false;
    }
    if (!noRedirect && redirect != null) {
      sendRedirect(redirect);
    }
    return true;
  }
}
