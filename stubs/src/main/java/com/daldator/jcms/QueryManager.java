// Stand-in for the host's QueryManager (not in the repo): related publications are those sharing a category.
package com.daldator.jcms;

import com.daldator.jcms.handler.QueryHandler;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class QueryManager {

  private static final QueryManager instance = new QueryManager();

  public static QueryManager getInstance() {
    return instance;
  }

  /** The publications the query selects that share a category with the publication (itself excluded). */
  public Set<Publication> getRelatedPublicationSet(Publication pub, QueryHandler qh) {
    Set<Publication> set = new LinkedHashSet<Publication>();
    if (pub == null) {
      return set;
    }
    for (Publication other : qh.getResultSet()) {
      if (!other.equals(pub) && !Collections.disjoint(other.getCategorySet(), pub.getCategorySet())) {
        set.add(other);
      }
    }
    return set;
  }
}
