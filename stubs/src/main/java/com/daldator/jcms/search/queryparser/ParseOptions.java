// Stand-in for the host's ParseOptions (not in the repo): what a search-engine query is parsed for (the query
// handler that asked for it).
package com.daldator.jcms.search.queryparser;

public class ParseOptions {

  private final Object queryHandler;

  public ParseOptions(Object queryHandler) {
    this.queryHandler = queryHandler;
  }

  public Object getQueryHandler() {
    return queryHandler;
  }
}
