// Stand-in for the host's EditDataHandler (not in the repo): a form handler for one data. Its processAction
// runs the steps of a multi-step form (opCancel, opPrevious, opNext, opFinish) and answers true when the
// subclass may go on with its own ops (opCreate, opUpdate, opDelete, to their validate…/perform… steps); an
// update or delete goes on only if the stored data's own rule lets the logged member make it.
package com.daldator.jcms.handler;

import com.daldator.jcms.Data;

import java.io.IOException;

public abstract class EditDataHandler extends JcmsFormHandler {

  protected boolean opCreate;
  protected boolean opUpdate;
  protected boolean opDelete;
  protected boolean opCancel;
  protected boolean opPrevious;
  protected boolean opNext;
  protected boolean opFinish;
  protected int formStep;
  protected String id;

  public abstract Class getDataClass();

  @Override
  public boolean processAction() throws IOException {
    if (validateCancel()) {
      return performCancel();
    }
    if (validatePrevious()) {
      return performPrevious();
    }
    if (validateNext()) {
      return performNext();
    }
    if (validateFinish()) {
      return performFinish();
    }
    return validateStoredMember();
  }

  /** An update or delete is first checked on the stored data (its own rule on the logged member), before the posted fields. */
  protected boolean validateStoredMember() {
    Data stored = (opUpdate || opDelete) && getDataClass() != null ? channel.getData(getDataClass(), id) : null;
    return stored == null || processStatus(stored.checkMember(opUpdate ? 1 : 2, loggedMember, getControllerContext()));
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

  // ---- Steps of a multi-step form (formStep 0 … getFormStepCount() - 1)

  protected boolean validateCancel() throws IOException {
    return opCancel;
  }

  /** Leaves the form for the redirect URL, when one is set. */
  protected boolean performCancel() throws IOException {
    if (redirect != null) {
      sendRedirect(redirect);
    }
    return true;
  }

  protected boolean validatePrevious() throws IOException {
    return opPrevious && formStep > 0;
  }

  /** One step back; the form is shown again. */
  protected boolean performPrevious() throws IOException {
    formStep--;
    return false;
  }

  protected boolean validateNext() throws IOException {
    return opNext && formStep < getFormStepCount() - 1;
  }

  /** One step on; the form is shown again. */
  protected boolean performNext() throws IOException {
    formStep++;
    return false;
  }

  /** A finish takes the form past its last step (formStep == getFormStepCount()); a refused one steps back. */
  protected boolean validateFinish() throws IOException {
    if (opFinish) {
      formStep = getFormStepCount();
    }
    return opFinish;
  }

  protected boolean performFinish() throws IOException {
    return true;
  }

  public int getFormStepCount() {
    return 1;
  }

  /** The prefix of the language keys naming the steps. */
  public String getFormStepPrefixProp() {
    return null;
  }

  public int getFormStep() {
    return formStep;
  }

  public void setFormStep(int formStep) {
    this.formStep = formStep;
  }

  public boolean showPreviousButton() {
    return formStep > 0;
  }

  public boolean showNextButton() {
    return formStep < getFormStepCount() - 1;
  }

  public boolean showFinishButton() {
    return formStep == getFormStepCount() - 1;
  }

  public boolean showSaveButton() {
    return false;
  }

  /** The step and the id, carried from step to step. */
  @Override
  public String getFormStepHiddenFields() {
    return getHiddenField("formStep", String.valueOf(formStep)) + getHiddenField("id", id);
  }

  // ---- Fields

  /** Gives the posted fields to the data; a handler adds its own. */
  protected void setFields(Data data) {
  }

  /**
   * The data of the class whose ids a field posted (unknown ids left out); for a file document class, first new
   * documents on the files uploaded in the field (getUploadedFileDocuments).
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public <T extends Data> java.util.List<T> processDataIds(String field, String[] ids, Class<T> clazz) {
    java.util.List<T> list = com.daldator.jcms.FileDocument.class.isAssignableFrom(clazz)
        ? (java.util.List<T>) getUploadedFileDocuments(field, (Class) clazz) : new java.util.ArrayList<T>();
    list.addAll(channel.getDataList(ids, true, clazz));
    return list;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  // ---- Op flags: a posted flag (any value) sets it

  public void setOpCreate(boolean opCreate) {
    this.opCreate = opCreate;
    op |= opCreate;
  }

  public void setOpCreate(String value) {
    setOpCreate(value != null);
  }

  public void setOpUpdate(boolean opUpdate) {
    this.opUpdate = opUpdate;
    op |= opUpdate;
  }

  public void setOpUpdate(String value) {
    setOpUpdate(value != null);
  }

  public void setOpDelete(boolean opDelete) {
    this.opDelete = opDelete;
    op |= opDelete;
  }

  public void setOpDelete(String value) {
    setOpDelete(value != null);
  }

  public void setOpCancel(String value) {
    opCancel = value != null;
    op |= opCancel;
  }

  public void setOpPrevious(String value) {
    opPrevious = value != null;
    op |= opPrevious;
  }

  public void setOpNext(String value) {
    opNext = value != null;
    op |= opNext;
  }

  public void setOpFinish(String value) {
    opFinish = value != null;
    op |= opFinish;
  }
}
