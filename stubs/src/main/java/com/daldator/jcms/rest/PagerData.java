// Stand-in for the host's REST pager data (not in the repo): the collection a REST resource answers, and the
// tag name of its items in XML.
package com.daldator.jcms.rest;

import java.util.ArrayList;
import java.util.Collection;

public class PagerData {

  private Collection<?> collection = new ArrayList<Object>();
  private String itemTagName = "item";

  public Collection<?> getCollection() {
    return collection;
  }

  public void setCollection(Collection<?> collection) {
    this.collection = collection == null ? new ArrayList<Object>() : collection;
  }

  public String getItemTagName() {
    return itemTagName;
  }

  public void setItemTagName(String itemTagName) {
    this.itemTagName = itemTagName;
  }
}
