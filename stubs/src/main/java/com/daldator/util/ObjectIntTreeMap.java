// Stand-in for the host's ObjectIntTreeMap (not in the repo): a sorted map of keys to int counters, each held as int[1].
package com.daldator.util;

import java.util.TreeMap;

public class ObjectIntTreeMap extends TreeMap<Object, int[]> {

  public int getInt(Object key, int defaultValue) {
    int[] value = get(key);
    return value == null ? defaultValue : value[0];
  }

  public void put(Object key, int value) {
    put(key, new int[] { value });
  }

  public void inc(Object key, int n) {
    int[] value = get(key);
    if (value == null) {
      put(key, n);
    } else {
      value[0] += n;
    }
  }
}
