// Stand-in for the host's TitleTypeFieldEntry (not in the repo): the title field of a type, multilingual.
package com.daldator.jcms;

public class TitleTypeFieldEntry extends TypeFieldEntry {

  private final Class<?> type;

  public TitleTypeFieldEntry(Class<?> type) {
    super("title", true, false);
    this.type = type;
  }

  public Class<?> getType() {
    return type;
  }
}
