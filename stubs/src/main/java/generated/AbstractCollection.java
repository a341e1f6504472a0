// Stand-in for the host's generated AbstractCollection (not in the repo): a portal made of child portal
// elements, with child bindings, templates' width and its own categories.
package generated;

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

  public String getWidth() {
    return width;
  }

  public void setWidth(String width) {
    this.width = width;
  }
}
