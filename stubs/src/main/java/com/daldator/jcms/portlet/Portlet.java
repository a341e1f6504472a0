// Stand-in for the host's Portlet (not in the repo): a page block publication with abilities.
package com.daldator.jcms.portlet;

public class Portlet extends PortalElement {

  public Portlet() {
  }

  public Portlet(Portlet other) {
    super(other);
  }
}
