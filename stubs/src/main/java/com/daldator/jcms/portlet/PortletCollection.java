// Stand-in for the host's PortletCollection (not in the repo): a portlet holding child portlets.
package com.daldator.jcms.portlet;

public class PortletCollection extends Portlet {

  protected PortalElement[] children = new PortalElement[0];

  public PortletCollection() {
  }

  public PortletCollection(PortletCollection other) {
    super(other);
    this.children = other.children.clone();
  }

  public PortalElement[] getChildren() {
    return children;
  }

  public void setChildren(PortalElement[] children) {
    this.children = children;
  }

  /** The first portlet of the class among the children, searched depth first. */
  public Portlet findFirstPortlet(Class<?> clazz) {
    for (PortalElement e : children) {
      if (clazz.isInstance(e)) {
        return (Portlet) e;
      }
      if (e instanceof PortletCollection) {
        Portlet found = ((PortletCollection) e).findFirstPortlet(clazz);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The children held by the named fields (rows) of the collection, in order; a field holds an element or an
   * array of them; unknown or empty fields add nothing, empty slots stay null.
   */
  public PortalElement[] getChildren(String... fields) {
    java.util.List<PortalElement> list = new java.util.ArrayList<PortalElement>();
    for (String field : fields) {
      Object value;
      try {
        value = getFieldValue(field);
      } catch (NoSuchFieldException ex) {
        continue;
      }
      if (value instanceof Object[]) {
        for (Object o : (Object[]) value) {
          list.add((PortalElement) o);
        }
      } else if (value instanceof PortalElement) {
        list.add((PortalElement) value);
      }
    }
    return list.toArray(new PortalElement[0]);
  }

  /** The children by id. */
  public java.util.Map<String, PortalElement> getCachedChildrenMap() {
    java.util.Map<String, PortalElement> map = new java.util.LinkedHashMap<String, PortalElement>();
    for (PortalElement e : children) {
      if (e != null) {
        map.put(e.getId(), e);
      }
    }
    return map;
  }
}
