// Stand-in for the host's WFNote (not in the repo): a workflow note written on a publication, kept in the database.
package com.daldator.jcms;

import com.daldator.jcms.db.DBData;

public class WFNote extends Data implements DBData {

  protected String publicationId;

  public WFNote() {
  }

  public WFNote(WFNote other) {
    super(other);
    this.publicationId = other.publicationId;
  }

  public void setPublicationId(String publicationId) {
    this.publicationId = publicationId;
  }

  protected String note;

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }
}
