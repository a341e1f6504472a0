// Stand-in for the host's ContentTopValue (not in the repo): a content's name and its count in a top.
package com.daldator.jcms.analytics;

public class ContentTopValue {

  private final String name;
  private final int count;

  public ContentTopValue(String name, int count) {
    this.name = name;
    this.count = count;
  }

  public String getName() {
    return name;
  }

  public int getCount() {
    return count;
  }
}
