// Stand-in for the host's DBData (not in the repo): marks a data kept in the database through Hibernate.
package com.daldator.jcms.db;

public interface DBData {
  public String getId();

  public long getRowId();
}
