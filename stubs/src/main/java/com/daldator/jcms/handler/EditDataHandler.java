// Stand-in for the host's EditDataHandler (not in the repo): a form handler whose op flags (opCreate,
// opUpdate, opDelete) lead to the matching validate…/perform… steps.
package com.daldator.jcms.handler;

import java.io.IOException;

public abstract class EditDataHandler extends JcmsFormHandler {

  protected boolean opCreate;
  protected boolean opUpdate;
  protected boolean opDelete;

  public abstract Class getDataClass();

  @Override
  public boolean processAction() throws IOException {
    if (validateCreate()) {
      return performCreate();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    if (validateDelete()) {
      return performDelete();
    }
    return false;
  }

  public boolean validateCreate() throws IOException {
    return opCreate;
  }

  public boolean performCreate() throws IOException {
    return false;
  }

  public boolean validateUpdate() throws IOException {
    return opUpdate;
  }

  public boolean performUpdate() throws IOException {
    return false;
  }

  public boolean validateDelete() throws IOException {
    return opDelete;
  }

  public boolean performDelete() throws IOException {
    return false;
  }

  public void setOpCreate(boolean opCreate) {
    this.opCreate = opCreate;
  }

  public void setOpUpdate(boolean opUpdate) {
    this.opUpdate = opUpdate;
  }

  public void setOpDelete(boolean opDelete) {
    this.opDelete = opDelete;
  }
}
