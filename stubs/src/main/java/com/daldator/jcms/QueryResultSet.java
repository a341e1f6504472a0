// Stand-in for the host's QueryResultSet (not in the repo): the publications a query found.
package com.daldator.jcms;

import java.util.Comparator;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class QueryResultSet extends HashSet<Publication> {

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public SortedSet getAsSortedSet(Comparator comparator) {
    SortedSet<Publication> set = new TreeSet<Publication>(comparator);
    set.addAll(this);
    return set;
  }

  /** The number of publications the query found. */
  public int getResultSize() {
    return size();
  }

  /** Sorted by creation date, newest first (raw: each caller casts it to the type it queried). */
  @SuppressWarnings("rawtypes")
  public SortedSet getAsSortedSet() {
    return getAsSortedSet(com.daldator.jcms.comparator.ComparatorManager.getComparator(Publication.class, "cdate", true));
  }

  /** Sorted by the property of the class (creation date when none), reversed or not. */
  public SortedSet<Publication> getAsSortedSet(Class<? extends Publication> clazz, String sort, boolean reverse) {
    Comparator<Publication> comparator = com.daldator.jcms.comparator.ComparatorManager.getComparator(Publication.class, sort == null ? "cdate" : sort, reverse);
    return getAsSortedSet(comparator);
  }
}
