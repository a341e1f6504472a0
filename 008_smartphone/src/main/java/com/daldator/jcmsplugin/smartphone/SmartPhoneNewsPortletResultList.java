/*
 * Holds an int count and a list of publications. Both can be set through the two-argument
 * constructor, or through the no-argument constructor followed by the setters, and the getters
 * return the stored values.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Publication;

import java.util.List;

public class SmartPhoneNewsPortletResultList {

  private int totalSize;

  private List<Publication> resultList;

  public SmartPhoneNewsPortletResultList() {
  }

  public SmartPhoneNewsPortletResultList(int totalSize, List<Publication> resultList) {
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
