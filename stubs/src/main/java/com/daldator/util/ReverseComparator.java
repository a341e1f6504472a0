// Stand-in for the host's ReverseComparator (not in the repo): the order of the given comparator, reversed.
package com.daldator.util;

import java.util.Comparator;

public class ReverseComparator<T> implements Comparator<T> {

  private final Comparator<T> comparator;

  public ReverseComparator(Comparator<T> comparator) {
    this.comparator = comparator;
  }

  public int compare(T a, T b) {
    return comparator.compare(b, a);
  }
}
