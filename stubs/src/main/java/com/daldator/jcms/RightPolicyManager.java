// Stand-in for the host's RightPolicyManager (not in the repo): the RightInfo and the context map of the rights
// check the current thread is making, set by the host before it runs the rights policy filters.
package com.daldator.jcms;

import java.util.Map;

public class RightPolicyManager {

  private static final RightPolicyManager instance = new RightPolicyManager();
  private static final ThreadLocal<RightInfo> currentRightInfo = new ThreadLocal<RightInfo>();
  private static final ThreadLocal<Map> currentContextMap = new ThreadLocal<Map>();

  public static RightPolicyManager getInstance() {
    return instance;
  }

  /** Starts a rights check on this thread (nulls end it). */
  public void setCurrent(RightInfo rightInfo, Map contextMap) {
    currentRightInfo.set(rightInfo);
    currentContextMap.set(contextMap);
  }

  public RightInfo getCurrentRightInfo() {
    return currentRightInfo.get();
  }

  public Map getCurrentContextMap() {
    return currentContextMap.get();
  }
}
