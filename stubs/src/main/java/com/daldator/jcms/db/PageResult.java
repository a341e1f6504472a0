// Stand-in for the host's PageResult (not in the repo): one page of a query's results and the total count.
package com.daldator.jcms.db;

import java.util.List;

public class PageResult<T> {

  private List<T> resultList = new java.util.ArrayList<T>();
  private int totalSize;

  /** An empty page. */
  public PageResult() {
  }

  public PageResult(List<T> resultList, int totalSize) {
    this.resultList = resultList;
    this.totalSize = totalSize;
  }

  public List<T> getResultList() {
    return resultList;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public void setResultList(List<T> resultList) {
    this.resultList = resultList;
  }

  public void setTotalSize(int totalSize) {
    this.totalSize = totalSize;
  }

  private boolean totalAccurate = true;

  /** Whether the total size is exact (a filtered page may only estimate it). */
  public boolean isTotalAccurate() {
    return totalAccurate;
  }

  public void setTotalAccurate(boolean totalAccurate) {
    this.totalAccurate = totalAccurate;
  }
}
