// Stand-in for the host's generated AbstractCollection (not in the repo): a portal made of child portal
// elements, with child bindings, templates' width and its own categories.
package generated;

import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortletCollection;

public abstract class AbstractCollection extends PortletCollection implements PortalInterface {

  protected String[] childrenBindings;
  protected String width;

  public AbstractCollection() {
  }

  public AbstractCollection(AbstractCollection other) {
    super(other);
    childrenBindings = other.childrenBindings;
    width = other.width;
  }

  public String[] getChildrenBindings() {
    return childrenBindings;
  }

  public void setChildrenBindings(String[] childrenBindings) {
    this.childrenBindings = childrenBindings;
  }

  /** With bindings, the children bound to the zones, in order; else the children held by fields of those names. */
  @Override
  public PortalElement[] getChildren(String... zones) {
    if (childrenBindings == null) {
      return super.getChildren(zones);
    }
    java.util.List<String> zoneList = java.util.Arrays.asList(zones);
    java.util.List<PortalElement> list = new java.util.ArrayList<PortalElement>();
    for (int i = 0; i < children.length && i < childrenBindings.length; i++) {
      if (zoneList.contains(childrenBindings[i])) {
        list.add(children[i]);
      }
    }
    return list.toArray(new PortalElement[0]);
  }

  public String getWidth() {
    return width;
  }

  public void setWidth(String width) {
    this.width = width;
  }
}
