// Stand-in for the host's generated PortletImage (not in the repo): a portlet showing an image.
package generated;

public class PortletImage extends AbstractPortletSkinable {

  public PortletImage() {
  }

  public PortletImage(PortletImage other) {
    super(other);
  }
}
