// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): a URI reference.
package org.restlet.data;

public class Reference {

  private final String uri;

  public Reference(String uri) {
    this.uri = uri;
  }

  /** The URI without its query. */
  public String getPath() {
    int i = uri.indexOf('?');
    return i < 0 ? uri : uri.substring(0, i);
  }

  /** This reference's path relative to the base: the part after the base's path, without a leading '/'. */
  public Reference getRelativeRef(Reference base) {
    String path = getPath();
    String basePath = base == null ? "" : base.getPath();
    if (path.startsWith(basePath)) {
      path = path.substring(basePath.length());
    }
    return new Reference(path.replaceFirst("^/", ""));
  }

  @Override
  public String toString() {
    return uri;
  }
}
