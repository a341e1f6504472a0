// Stand-in for the host's JPortletMapping (not in the repo): the portlet (id, title) a JPortal block shows.
package com.daldator.jcms.jportal.json;

public class JPortletMapping {

  private String id;
  private String title;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
