// Stand-in for the host's DBMember (not in the repo): a member kept in the database.
package com.daldator.jcms.dbmember;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;

public class DBMember extends Member implements DBData {

  public DBMember() {
  }

  public DBMember(DBMember other) {
    super(other);
  }
}
