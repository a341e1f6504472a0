/*
 * Creates, updates or deletes a MemberConnectionRequest from form parameters. processAction tries
 * create, then update, then delete, and returns the result of the first one whose validation
 * passes. A rejected working copy is handed to HibernateUtil.evict before the next attempt. setId
 * loads the existing request into mcr; for each field the form did not submit, the value falls
 * back to mcr, and the author defaults to the logged member.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.EditDataHandler;

import java.io.IOException;

public class EditMemberConnectionRequestHandler extends EditDataHandler {

  /**
   * Fresh instance for create, or the update copy, filled by setFields and then used by the
   * matching perform method.
   */
  protected MemberConnectionRequest workingData;
  /**
   * Existing request loaded by setId; null when no id was given or none matched.
   */
  protected MemberConnectionRequest mcr;
  protected Member author;
  protected Member member;

  @Override
  public boolean processAction() throws IOException {
    // A failure in the parent's processing stops before any operation is tried.
    if (!super.processAction()) {
      return false;
    }

    if (validateCreate()) {
      return performCreate();
    }
    // Runs whenever create was not validated, even if it was never attempted; it does nothing
    // while workingData is null.
    releaseWorkingData();

    if (validateUpdate()) {
      return performUpdate();
    }
    releaseWorkingData();

    if (validateDelete()) {
      return performDelete();
    }

    return false;
  }

  @Override
  public boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }

    workingData = new MemberConnectionRequest();
    setFields(workingData);
    // processStatus reports a non-OK check result, and false stops the operation.
    if (!processStatus(workingData.checkCreate(this.loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  @Override
  public boolean performCreate() throws IOException {
    workingData.performCreate(this.loggedMember);
    return true;
  }

  @Override
  public boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }
    if (mcr == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }

    // Updates operate on the copy from getUpdateInstance, not on mcr itself.
    workingData = (MemberConnectionRequest) mcr.getUpdateInstance();
    setFields(workingData);
    if (!processStatus(workingData.checkUpdate(this.loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  @Override
  public boolean performUpdate() throws IOException {
    workingData.performUpdate(this.loggedMember);
    return true;
  }

  @Override
  public boolean validateDelete() throws IOException {
    // Delete needs both an existing request and opDelete, and it is checked and performed on mcr
    // directly.
    if (mcr == null) {
      return false;
    }
    if (!opDelete) {
      return false;
    }
    if (!processStatus(mcr.checkDelete(this.loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  @Override
  public boolean performDelete() throws IOException {
    mcr.performDelete(this.loggedMember);
    return true;
  }

  protected void releaseWorkingData() {
    if (workingData == null) {
      return;
    }
    HibernateUtil.evict(workingData);
  }

  @Override
  public Class getDataClass() {
    return MemberConnectionRequest.class;
  }

  @Override
  public void setFields(Data data) {
    super.setFields(data);
    MemberConnectionRequest mcr = (MemberConnectionRequest) data;
    mcr.setAuthor(getAvailableAuthor());
    mcr.setMember(getAvailableMember());
    mcr.setMessage(getAvailableMessage());
    mcr.setRequestStatus(getAvailableRequestStatus());
  }

  @Override
  public void setId(String idStr) {
    super.setId(idStr);
    mcr = (MemberConnectionRequest) channel.getData(MemberConnectionRequest.class, idStr);
  }

  // /////////////////////
  //
  // External Data
  //
  // /////////////////////

  public void setMember(String idStr) {
    this.member = channel.getMember(idStr);
  }

  public Member getAvailableMember() {
    // When the form omitted the field, the existing request's member is kept.
    if (mcr != null && isFieldMissing("member")) {
      return mcr.getMember();
    }
    return member;
  }

  // /////////////////////
  //
  // Internal Data
  //
  // /////////////////////

  protected String message = "";

  public void setMessage(String mes) {
    // escapeHtml fix css style label HTML entities initialization
    message = JcmsUtil.escapeHtml(mes);
  }

  public String getAvailableMessage() {
    if (mcr != null && isFieldMissing("message")) {
      return mcr.getMessage();
    }
    return message;
  }

  /**
   * Defaults to 0 when the form does not set it.
   */
  protected int requestStatus;

  public void setRequestStatus(int st) {
    requestStatus = st;
  }

  public int getAvailableRequestStatus() {
    if (mcr != null && isFieldMissing("requestStatus")) {
      return mcr.getRequestStatus();
    }
    return requestStatus;
  }

  // //////////////////////
  //
  // Author Property
  //
  // //////////////////////

  public void setAuthor(String idStr) {
    this.author = channel.getMember(idStr);
  }

  /**
   * Resolution order: the existing request's author if the field is missing, then the submitted
   * author, then the logged member.
   */
  public Member getAvailableAuthor() {
    if (mcr != null && isFieldMissing("author")) {
      return mcr.getAuthor();
    }
    if (author != null) {
      return author;
    }
    return this.loggedMember;
  }

}
