// Stand-in for the host's WFState (not in the repo): a state of a workflow (a pstatus and its label key).
package com.daldator.jcms;

import java.util.ArrayList;
import java.util.List;

public class WFState {

  private final int pstatus;
  private final String labelKey;
  private final List<Integer> nextList = new ArrayList<Integer>();

  public WFState(int pstatus, String labelKey) {
    this.pstatus = pstatus;
    this.labelKey = labelKey;
  }

  public int getPstatus() {
    return pstatus;
  }

  public String getLabel(String lang) {
    return JcmsUtil.glp(lang, labelKey);
  }

  /** The pstatus of the states this one leads to. */
  public List<Integer> getNextList() {
    return nextList;
  }

  @Override
  public String toString() {
    return "WFState[" + pstatus + "]";
  }
}
