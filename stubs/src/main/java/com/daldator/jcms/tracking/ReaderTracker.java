// Stand-in for the host's ReaderTracker (not in the repo): when a member first (cdate) and last (mdate) read a publication.
package com.daldator.jcms.tracking;

import java.util.Date;

public class ReaderTracker {

  private final Date cdate;
  private Date mdate;

  public ReaderTracker(Date cdate) {
    this.cdate = cdate;
  }

  public Date getCdate() {
    return cdate;
  }

  public Date getMdate() {
    return mdate;
  }

  public void setMdate(Date mdate) {
    this.mdate = mdate;
  }
}
