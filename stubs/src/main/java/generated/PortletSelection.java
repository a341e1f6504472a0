// Stand-in for the host's generated PortletSelection (not in the repo): a portlet showing one of its children.
package generated;

public class PortletSelection extends AbstractPortletSkinable {

  public PortletSelection() {
  }

  public PortletSelection(PortletSelection other) {
    super(other);
  }
}
