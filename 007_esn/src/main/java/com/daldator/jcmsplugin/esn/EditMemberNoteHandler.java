/*
 * Handles the edit form for a MemberNote, a text written by an author about a member. Like the
 * link handler, it tries create, update and delete in that order, each as validate then perform.
 * setFields fills workingData from getAvailable* values, which fall back to the note loaded by
 * setId for fields the form omitted. The target member comes from setMid, and the text is stored
 * as given, without escaping.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.EditDataHandler;

import java.io.IOException;

public class EditMemberNoteHandler extends EditDataHandler {

  public static final String REVISION = "$Revision$";

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction()) {
      return false;
    }
    // Try Create
    if (validateCreate()) {
      return performCreate();
    }

    // Detaches the note built by a rejected create from the Hibernate session before the update is
    // tried.
    releaseWorkingData();

    // Try Update
    if (validateUpdate()) {
      return performUpdate();
    }

    releaseWorkingData();

    // Try Delete
    if (validateDelete()) {
      return performDelete();
    }
	    
    return false;
  }

  public boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }

    workingData = new MemberNote();
    setFields(workingData);

    if (!processStatus(workingData.checkCreate(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  public boolean performCreate() throws IOException {
    workingData.performCreate(loggedMember);
    return true;
  }

  public boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }

    // note is null when setId found no MemberNote for the id, so a bad-id warning is shown.
    if (note == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }

    // The update edits the instance returned by getUpdateInstance, filled with the merged author,
    // member and text.
    workingData = (MemberNote) note.getUpdateInstance();
    setFields(workingData);

    if (!processStatus(workingData.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  public boolean performUpdate() throws IOException {
    workingData.performUpdate(loggedMember);
    return true;
  }

  public boolean validateDelete() throws IOException {
    // Without a loaded note, delete fails silently before the delete flag is even checked.
    if (note == null) {
      return false;
    }

    if (!opDelete) {
      return false;
    }

    if (!processStatus(note.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }

    return true;
  }

  public boolean performDelete() throws IOException {
    note.performDelete(loggedMember);
    return true;
  }

  /**
   * Holds the instance from the last successful validate step; performCreate and performUpdate act
   * on it.
   */
  protected MemberNote workingData;

  protected void releaseWorkingData() {
    if (workingData == null) {
      return;
    }
    HibernateUtil.evict(workingData);
  }

  public Class getDataClass() {
    return MemberNote.class;
  }

  public void setFields(Data data) {
    super.setFields(data);
    MemberNote memberNote = (MemberNote) data;

    // Fields missing from an update form keep the stored note's values through the getAvailable*
    // methods.
    memberNote.setAuthor(getAvailableAuthor());
    memberNote.setMember(getAvailableMember());
    memberNote.setText(getAvailableText());
  }

  protected MemberNote note;

  public void setId(String id) {
    // super.setId receives the id even when no MemberNote matches; note then stays null and update
    // is refused with a warning.
    super.setId(id);
    note = (MemberNote) channel.getData(MemberNote.class, id);
  }

  /**
   * Returns the loaded note, or null when the id did not resolve.
   */
  public Data getData() {
    return note;
  }

  protected Member member;

  public void setMid(String mid) {
    // mid names the member the note is about; an unresolved id leaves member null.
    member = channel.getMember(mid);
  }

  public Member getAvailableMember() {
    if (note != null && isFieldMissing("member")) {
      return note.getMember();
    }
    return member;
  }

  protected String text = "";

  public void setText(String text) {
    this.text = text;
  }

  public String getAvailableText() {
    if (note != null && isFieldMissing("text")) {
      return note.getText();
    }
    return text;
  }

  protected Member author;

  public void setAuthor(String author) {
    this.author = channel.getMember(author);
  }

  public Member getAvailableAuthor() {
    if (note != null && isFieldMissing("author")) {
      return note.getAuthor();
    }
    // Falls back to the logged member when no author was given or it did not resolve.
    return author != null ? author : loggedMember;
  }

}
