// Stand-in for the host's PortalRedirect (not in the repo): a portal that only sends the visitor to a URL.
package com.daldator.jcms.portlet;

public class PortalRedirect extends PortalElement implements PortalInterface {

  protected String url;

  public PortalRedirect() {
  }

  public PortalRedirect(PortalRedirect other) {
    super(other);
    this.url = other.url;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
