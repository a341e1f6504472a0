// Stand-in for the host's JPortalUIMapping (not in the repo): the container CSS of a JPortal.
package com.daldator.jcms.jportal.json;

public class JPortalUIMapping {

  private String container;

  public String getContainer() {
    return container;
  }

  public void setContainer(String container) {
    this.container = container;
  }
}
