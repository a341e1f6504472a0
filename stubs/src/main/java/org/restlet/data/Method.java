// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): a request method, equal by name.
package org.restlet.data;

public final class Method {

  public static final Method GET = new Method("GET");
  public static final Method POST = new Method("POST");
  public static final Method DELETE = new Method("DELETE");
  public static final Method HEAD = new Method("HEAD");

  private final String name;

  public Method(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Method && ((Method) o).name.equalsIgnoreCase(name);
  }

  @Override
  public int hashCode() {
    return name.toUpperCase().hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
