// Stand-in for the host's DisplayContext (not in the repo): how a publication is about to be displayed (its portal).
package com.daldator.jcms.portlet;

public class DisplayContext {

  private PortalInterface portal;

  public DisplayContext(PortalInterface portal) {
    this.portal = portal;
  }

  public PortalInterface getPortal() {
    return portal;
  }

  public void setPortal(PortalInterface portal) {
    this.portal = portal;
  }

  private String redirect;

  /** Where the display sends the browser instead, when a filter set it. */
  public String getRedirect() {
    return redirect;
  }

  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

  private com.daldator.jcms.Category portalCategory;
  private com.daldator.jcms.Category currentCategory;
  private com.daldator.jcms.Publication publication;

  /** The category the portal shows. */
  public com.daldator.jcms.Category getPortalCategory() {
    return portalCategory;
  }

  public void setPortalCategory(com.daldator.jcms.Category portalCategory) {
    this.portalCategory = portalCategory;
  }

  public com.daldator.jcms.Category getCurrentCategory() {
    return currentCategory;
  }

  public void setCurrentCategory(com.daldator.jcms.Category currentCategory) {
    this.currentCategory = currentCategory;
  }

  /** The publication displayed. */
  public com.daldator.jcms.Publication getPublication() {
    return publication;
  }

  public void setPublication(com.daldator.jcms.Publication publication) {
    this.publication = publication;
  }
}
