// Stand-in for the host's BasicStorable (not in the repo): id and creation date of a stored object.
package com.daldator.jstore;

import java.util.Comparator;
import java.util.Date;

public abstract class BasicStorable implements Storable, Comparable<BasicStorable> {

  protected String id;
  protected Date cdate;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Date getCdate() {
    return cdate;
  }

  public void setCdate(Date cdate) {
    this.cdate = cdate;
  }

  /** Natural order: oldest creation date first, then by id (see CdateComparator). */
  public int compareTo(BasicStorable other) {
    return new CdateComparator().compare(this, other);
  }

  /** Oldest creation date first (no date last), then by id. */
  public static class CdateComparator implements Comparator<BasicStorable> {
    public int compare(BasicStorable a, BasicStorable b) {
      int result = a.cdate == null || b.cdate == null ? (a.cdate == b.cdate ? 0 : a.cdate == null ? 1 : -1) : a.cdate.compareTo(b.cdate);
      return result != 0 ? result : String.valueOf(a.id).compareTo(String.valueOf(b.id));
    }
  }
}
