// Stand-in for the host's QueryFilter (not in the repo): a query filter a descriptor declares (queryfilter);
// QueryHandler hands it the publications a query found, and it returns those to keep.
package com.daldator.jcms;

import com.daldator.jcms.handler.QueryHandler;

import java.util.Map;

public class QueryFilter {

  /** Keeps every publication found. */
  public QueryResultSet filterResultSet(QueryHandler queryHandler, QueryResultSet rset, Map extraParams) {
    return rset;
  }
}
