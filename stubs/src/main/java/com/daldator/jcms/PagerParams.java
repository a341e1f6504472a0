// Stand-in for the host's PagerParams (not in the repo): the paging state of a list (sort, order, start, page size, all).
package com.daldator.jcms;

public class PagerParams {

  private String sort;
  private boolean reverse;
  private int start;
  private int pageSize;
  private boolean pagerAll;

  public PagerParams sort(String sort) {
    this.sort = sort;
    return this;
  }

  public PagerParams reverse(boolean reverse) {
    this.reverse = reverse;
    return this;
  }

  public PagerParams start(int start) {
    this.start = start;
    return this;
  }

  public PagerParams pageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  public PagerParams pagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
    return this;
  }

  public String getSort() {
    return sort;
  }

  public boolean isReverse() {
    return reverse;
  }

  public int getStart() {
    return start;
  }

  public int getPageSize() {
    return pageSize;
  }

  public boolean isPagerAll() {
    return pagerAll;
  }
}
