// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): a media type, its name with
// its parameters as written ("multipart/form-data; boundary=x").
package org.restlet.data;

public final class MediaType {

  public static final MediaType APPLICATION_JSON = new MediaType("application/json");
  public static final MediaType TEXT_XML = new MediaType("text/xml");
  public static final MediaType MULTIPART_FORM_DATA = new MediaType("multipart/form-data");

  private final String name;

  public MediaType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Equal names; with ignoreParameters, the parts before ';' only. */
  public boolean equals(MediaType other, boolean ignoreParameters) {
    if (other == null) {
      return false;
    }
    return ignoreParameters ? bare(name).equalsIgnoreCase(bare(other.name)) : name.equalsIgnoreCase(other.name);
  }

  private static String bare(String name) {
    int i = name.indexOf(';');
    return (i < 0 ? name : name.substring(0, i)).trim();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MediaType && equals((MediaType) o, false);
  }

  @Override
  public int hashCode() {
    return name.toLowerCase().hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
