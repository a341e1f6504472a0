// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): a named value (a form field).
package org.restlet.data;

public class Parameter {

  private final String name;
  private final String value;

  public Parameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return name + ": " + value;
  }
}
