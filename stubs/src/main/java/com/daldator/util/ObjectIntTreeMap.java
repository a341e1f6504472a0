// Stand-in for the host's ObjectIntTreeMap (not in the repo): a sorted map of keys to int counters, each held as int[1].
package com.daldator.util;

import java.util.TreeMap;

public class ObjectIntTreeMap extends TreeMap<String, int[]> {

  public int getInt(Object key, int defaultValue) {
    int[] value = get(key);
    return value == null ? defaultValue : value[0];
  }

  public void inc(String key, int n) {
    int[] value = get(key);
    if (value == null) {
      put(key, n);
    } else {
      value[0] += n;
    }
  }

  /** The smallest counter (0 when empty). */
  public int getMin() {
    int min = Integer.MAX_VALUE;
    for (int[] value : values()) {
      min = Math.min(min, value[0]);
    }
    return isEmpty() ? 0 : min;
  }

  /** The largest counter (0 when empty). */
  public int getMax() {
    int max = Integer.MIN_VALUE;
    for (int[] value : values()) {
      max = Math.max(max, value[0]);
    }
    return isEmpty() ? 0 : max;
  }

  public void inc(String key) {
    inc(key, 1);
  }

  /** Sets the counter of a key of any comparable kind (a data, a number...). */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void put(Object key, int value) {
    ((TreeMap) this).put(key, new int[] { value });
  }
}
