package generated;

/**
 * The portlet listing the member's collaborative spaces (descriptor type PortletMyCollaborativeSpaces).
 */
public class PortletMyCollaborativeSpaces extends AbstractPortletSkinable {

  public PortletMyCollaborativeSpaces() {
  }

  public PortletMyCollaborativeSpaces(PortletMyCollaborativeSpaces other) {
    super(other);
  }
}
