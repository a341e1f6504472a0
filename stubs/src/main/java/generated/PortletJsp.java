// Stand-in for the host's generated PortletJsp (not in the repo): a portlet showing a JSP.
package generated;

public class PortletJsp extends AbstractPortletSkinable {

  protected String jsp;

  public PortletJsp() {
  }

  public PortletJsp(PortletJsp other) {
    super(other);
    jsp = other.jsp;
  }

  public String getJsp() {
    return jsp;
  }

  public void setJsp(String jsp) {
    this.jsp = jsp;
  }
}
