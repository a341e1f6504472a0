// Stand-in for the host's ReaderTracker (not in the repo): when a member first (cdate) and last (mdate) read a
// publication (publicationId).
package com.daldator.jcms.tracking;

import com.daldator.jcms.Data;

import java.util.Date;

public class ReaderTracker extends Data {

  protected String publicationId;

  public ReaderTracker(Date cdate) {
    this.cdate = cdate;
  }

  public ReaderTracker(ReaderTracker other) {
    super(other);
    this.publicationId = other.publicationId;
  }

  public void setPublicationId(String publicationId) {
    this.publicationId = publicationId;
  }
}
