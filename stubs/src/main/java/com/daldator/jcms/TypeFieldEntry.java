// Stand-in for the host's type field entry (not in the repo): a field of a type as its descriptor declares it.
package com.daldator.jcms;

public class TypeFieldEntry {

  private final String name;
  private final boolean fieldML;
  private final boolean wiki;

  public TypeFieldEntry(String name, boolean fieldML, boolean wiki) {
    this.name = name;
    this.fieldML = fieldML;
    this.wiki = wiki;
  }

  public String getName() {
    return name;
  }

  public boolean isFieldML() {
    return fieldML;
  }

  public boolean isWiki() {
    return wiki;
  }
}
