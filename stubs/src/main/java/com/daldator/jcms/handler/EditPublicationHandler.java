// Stand-in for the host's EditPublicationHandler (not in the repo): the form handler of a publication of
// getDataClass(). Create: a new publication (workingPub) takes the posted fields, is checked, then written;
// update: an update instance of the publication named by id takes them; delete: the publication is checked
// and deleted. A refused check leaves its message as warning (warningMsg) for the next page.
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class EditPublicationHandler extends EditDataHandler {

  protected Map contextMap = new HashMap();
  /** The publication the form edits (named by id), or the one it created. */
  protected Publication publication;
  /** The new publication, or the update instance, the fields are given to. */
  protected Publication workingPub;
  protected String title;
  protected Class pubClass = getDataClass();
  /** The posted publication date, or null. */
  protected Date pdate;
  /** The posted state; once the fields are given, the state of the publication. */
  protected int pstatus;
  private boolean pstatusPosted;
  protected String[] cids;
  protected boolean authorForced;
  protected Member forcedAuthor;

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction()) {
      return false;
    }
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

  public void setTitle(String title) {
    this.title = title;
  }

  /** The title in each language; the first one is the main-language title. */
  public void setTitle(String[] titles) {
    this.title = (String) Util.getFirst(titles);
  }

  public String getAvailableTitle() {
    return publication != null && title == null ? publication.getTitle() : title;
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    publication = channel.getData(Publication.class, id);
  }

  /** Whether the form lets the user choose the language of the fields. */
  public boolean showLanguageChooser() {
    return true;
  }

  public Publication getPublication() {
    return publication;
  }

  public void setPstatus(int pstatus) {
    this.pstatus = pstatus;
    this.pstatusPosted = true;
  }

  public void setPdate(Date pdate) {
    this.pdate = pdate;
  }

  /** The ids of the posted categories. */
  public void setCids(String[] cids) {
    this.cids = cids;
  }

  /** The posted categories, else those of the edited publication. */
  public Category[] getAvailableCategories() {
    if (cids == null) {
      return publication == null ? new Category[0] : publication.getCategorySet().toArray(new Category[0]);
    }
    return channel.getDataList(cids, true, Category.class).toArray(new Category[0]);
  }

  public boolean isInFrontOffice() {
    return channel.getCurrentJcmsContext().isInFrontOffice();
  }

  /** The workspace, when one is given, takes publications of the type. */
  public boolean validateWorkspace() throws IOException {
    if (workspace != null && !workspace.canPublish(pubClass)) {
      setWarningMsg(glp("msg.edit.bad-workspace"));
      return false;
    }
    return true;
  }

  /** Creating in a workspace needs the right to publish the type there; updating and deleting, to work on the publication. */
  public boolean validateMember() throws IOException {
    boolean allowed = publication == null ? workspace == null || (loggedMember != null && loggedMember.canPublish(pubClass, workspace))
        : loggedMember != null && loggedMember.canWorkOn(publication);
    if (!allowed) {
      setWarningMsg(glp("msg.edit.forbidden"));
    }
    return allowed;
  }

  /** When forced, the publication's author is the given member rather than the logged member. */
  public void setAuthorForced(boolean authorForced, Member author) {
    this.authorForced = authorForced;
    this.forcedAuthor = author;
  }

  /** Gives the posted fields to the publication; a type's handler adds its own. */
  protected void setFields(Publication pub) {
    pub.setTitle(getAvailableTitle());
    if (workspace != null && !pub.isPersisted()) {
      pub.setWorkspace(workspace);
    }
    if (pstatusPosted) {
      pub.setPstatus(pstatus);
    } else {
      // a new publication starts in the initial state of its workflow
      if (!pub.isPersisted() && pub.getWorkflow().getInitState() != null) {
        pub.setPstatus(pub.getWorkflow().getInitState().getPstatus());
      }
      pstatus = pub.getPstatus();
    }
    if (pdate != null) {
      pub.setPdate(pdate);
    }
    if (cids != null) {
      pub.setCategories(getAvailableCategories());
    }
  }

  @Override
  protected void setFields(Data data) {
    setFields((Publication) data);
  }

  @Override
  public boolean validateCreate() throws IOException {
    if (!opCreate || !validateWorkspace() || !validateMember() || !validateForm()) {
      return false;
    }
    try {
      workingPub = (Publication) getDataClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("Cannot create " + getDataClass(), ex);
    }
    setFields(workingPub);
    workingPub.setAuthor(authorForced ? forcedAuthor : loggedMember);
    if (workspace != null) {
      workingPub.setWorkspace(workspace);
    }
    return processStatus(workingPub.checkCreate(loggedMember, contextMap));
  }

  @Override
  public boolean performCreate() throws IOException {
    if (workingPub.getAuthor() == null) {
      workingPub.setAuthor(authorForced ? forcedAuthor : loggedMember);
    }
    if (workingPub.getWorkspace() == null) {
      workingPub.setWorkspace(workspace);
    }
    workingPub.performCreate(loggedMember, contextMap);
    publication = workingPub;
    return true;
  }

  @Override
  public boolean validateUpdate() throws IOException {
    if (!opUpdate || publication == null || !validateMember()) {
      return false;
    }
    workingPub = (Publication) publication.getUpdateInstance();
    setFields(workingPub);
    if (authorForced) {
      workingPub.setAuthor(forcedAuthor);
    }
    return processStatus(workingPub.checkUpdate(loggedMember, contextMap));
  }

  @Override
  public boolean performUpdate() throws IOException {
    workingPub.performUpdate(loggedMember, contextMap);
    return true;
  }

  @Override
  public boolean validateDelete() throws IOException {
    return opDelete && publication != null && validateMember() && processStatus(publication.checkDelete(loggedMember, contextMap));
  }

  @Override
  public boolean performDelete() throws IOException {
    publication.performDelete(loggedMember, contextMap);
    return true;
  }

  /** The workspace the publication goes to: the posted one, else the edited publication's. */
  public com.daldator.jcms.workspace.Workspace getAvailableWorkspace() {
    return workspace == null && publication != null ? publication.getWorkspace() : workspace;
  }

  /** The posted state, else the edited publication's. */
  public int getAvailablePstatus() {
    return !pstatusPosted && publication != null ? publication.getPstatus() : pstatus;
  }

  /** The posted publication date, else the edited publication's. */
  public Date getAvailablePdate() {
    return pdate == null && publication != null ? publication.getPdate() : pdate;
  }

  /** The author the form gives the publication (forced instead of the logged member). */
  public void setAuthor(String id) {
    setAuthorForced(true, channel.getMember(id));
  }

  /** The categories posted under the category field (cids here). */
  public java.util.Set<Category> getCategorySet(String field) {
    return new java.util.LinkedHashSet<Category>(java.util.Arrays.asList(getAvailableCategories()));
  }

  /** Checks the posted fields before a create; all pass here. */
  public boolean validateForm() throws IOException {
    return true;
  }
}
