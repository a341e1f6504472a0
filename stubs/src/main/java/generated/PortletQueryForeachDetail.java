// Stand-in for the host's generated PortletQueryForeachDetail (not in the repo): a query portlet showing each result in full.
package generated;

public class PortletQueryForeachDetail extends PortletQueryForeach {

  public PortletQueryForeachDetail() {
  }

  public PortletQueryForeachDetail(PortletQueryForeachDetail other) {
    super(other);
  }
}
