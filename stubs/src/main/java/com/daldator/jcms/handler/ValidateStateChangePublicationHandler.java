// Stand-in for the host's ValidateStateChangePublicationHandler (not in the repo): the workflow form moving the
// publication named by id to the posted pstatus, with the validator's note (extra info publication.wfnote).
package com.daldator.jcms.handler;

import com.daldator.jcms.Publication;
import com.daldator.jcms.WFNote;
import com.daldator.util.Util;

public class ValidateStateChangePublicationHandler extends EditPublicationHandler {

  protected String note;

  @Override
  public Class getDataClass() {
    return Publication.class;
  }

  @Override
  public void setPstatus(int pstatus) {
    super.setPstatus(pstatus);
    setOpUpdate(true);
  }

  public void setNote(String note) {
    this.note = note;
  }

  @Override
  protected void setFields(Publication pub) {
    pub.setPstatus(pstatus);
    if (Util.notEmpty(note)) {
      WFNote wfNote = new WFNote();
      wfNote.setAuthor(loggedMember);
      wfNote.setNote(note);
      pub.setExtraInfo("publication.wfnote", wfNote);
    }
  }

  /** False, with the missing-field message, when no value was given. */
  public boolean checkMissingField(Object value, String labelKey) {
    if (Util.isEmpty(value)) {
      setWarningMsg(glp("msg.edit.empty-field", glp(labelKey)));
      return false;
    }
    return true;
  }
}
