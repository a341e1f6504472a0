/*
 * Holds one page of publications for a query foreach portlet along with a total count that is set
 * separately, so totalSize can exceed the size of resultList.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Publication;

import java.util.List;

public class PortletQueryForeachPageResult {

  private int totalSize;

  private List<Publication> resultList;

  public PortletQueryForeachPageResult() {
    
  }
  
  public PortletQueryForeachPageResult(int totalSize, List<Publication> resultList) {
    this.totalSize = totalSize;
    this.resultList = resultList;
  }
  
  public void setResultList(List<Publication> resultList) {
    this.resultList = resultList;
  }
  public void setTotalSize(int totalSize) {
    this.totalSize = totalSize;
  }
  
  public List<Publication> getResultList() {
    return resultList;
  }
  
  public int getTotalSize() {
    return totalSize;
  }

}
