// Stand-in for the host's PortletCollection (not in the repo): a portlet holding child portlets.
package com.daldator.jcms.portlet;

import java.util.ArrayList;
import java.util.List;

public class PortletCollection extends Portlet {

  protected List<Portlet> children = new ArrayList<Portlet>();

  public PortletCollection() {
  }

  public PortletCollection(PortletCollection other) {
    super(other);
    this.children = new ArrayList<Portlet>(other.children);
  }

  public List<Portlet> getChildren() {
    return children;
  }

  /** The first portlet of the class among the children, searched depth first. */
  public Portlet findFirstPortlet(Class<?> clazz) {
    for (Portlet p : children) {
      if (clazz.isInstance(p)) {
        return p;
      }
      if (p instanceof PortletCollection) {
        Portlet found = ((PortletCollection) p).findFirstPortlet(clazz);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
