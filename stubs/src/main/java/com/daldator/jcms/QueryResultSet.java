// Stand-in for the host's QueryResultSet (not in the repo): the publications a query found.
package com.daldator.jcms;

import java.util.Comparator;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class QueryResultSet extends HashSet<Publication> {

  public SortedSet<Publication> getAsSortedSet(Comparator<? super Publication> comparator) {
    SortedSet<Publication> set = new TreeSet<Publication>(comparator);
    set.addAll(this);
    return set;
  }
}
