// Stand-in for the host's StrongLock (not in the repo): a lock a member puts on a data (written as a create,
// removed as a delete).
package com.daldator.jcms;

public class StrongLock {

  private final Data data;

  public StrongLock(Data data) {
    this.data = data;
  }

  public Data getData() {
    return data;
  }
}
