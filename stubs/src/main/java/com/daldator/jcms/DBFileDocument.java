// Stand-in for the host's DBFileDocument (not in the repo): a file document kept in the database.
package com.daldator.jcms;

import com.daldator.jcms.db.DBData;

public class DBFileDocument extends FileDocument implements DBData {

  public DBFileDocument() {
  }

  public DBFileDocument(DBFileDocument other) {
    super(other);
  }
}
