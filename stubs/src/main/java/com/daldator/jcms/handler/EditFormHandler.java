// Stand-in for the host's EditFormHandler (not in the repo): the edit handler of a form type; the submitting
// member is recorded on the new form; any member may submit one.
package com.daldator.jcms.handler;

import com.daldator.jcms.Form;
import com.daldator.jcms.Publication;

public abstract class EditFormHandler extends EditPublicationHandler {

  /** Any member may submit the form; changing a submitted one needs the right to work on it. */
  @Override
  public boolean validateMember() throws java.io.IOException {
    return publication == null || super.validateMember();
  }

  @Override
  protected void setFields(Publication pub) {
    super.setFields(pub);
    if (pub instanceof Form && ((Form) pub).getSubmitMemberId() == null) {
      ((Form) pub).setSubmitMember(loggedMember);
    }
  }
}
