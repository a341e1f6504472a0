// Stand-in for the host's EditPublicationHandler (not in the repo): the form handler that makes a new
// publication of getDataClass() from the posted fields and writes it through the checked write pipeline.
package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Publication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class EditPublicationHandler extends EditDataHandler {

  protected Map contextMap = new HashMap();
  protected Publication publication;
  protected String title;

  public void setTitle(String title) {
    this.title = title;
  }

  public Publication getPublication() {
    return publication;
  }

  /** Gives the posted fields to the publication; a type's handler adds its own. */
  protected void setFields(Publication pub) {
    pub.setTitle(title);
  }

  /** A new publication with the posted fields, author the logged member, checked then written; a refusal goes to warningMsg. */
  @Override
  public boolean performCreate() throws IOException {
    try {
      publication = (Publication) getDataClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("Cannot create " + getDataClass(), ex);
    }
    setFields(publication);
    publication.setAuthor(loggedMember);
    publication.setWorkspace(workspace);
    ControllerStatus status = publication.checkAndPerformCreate(loggedMember, contextMap);
    if (status.hasFailed()) {
      setWarningMsgSession(status.getMessage(userLang));
      return false;
    }
    return true;
  }
}
