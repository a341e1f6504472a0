// Stand-in for the host's generated PortletWorkflow (not in the repo): a portlet listing the publications awaiting the member.
package generated;

public class PortletWorkflow extends AbstractPortletSkinable {

  public PortletWorkflow() {
  }

  public PortletWorkflow(PortletWorkflow other) {
    super(other);
  }
}
