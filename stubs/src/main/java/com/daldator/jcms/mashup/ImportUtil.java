// Stand-in for the host's ImportUtil (not in the repo): reads field values from an imported XML element.
package com.daldator.jcms.mashup;

import org.jdom.Element;

public class ImportUtil {

  /** The child element's text as an int; 0 when missing or not a number. */
  public static int parseFieldInt(Element elt, String name) {
    String text = elt.getChildTextTrim(name);
    try {
      return text == null ? 0 : Integer.parseInt(text);
    } catch (NumberFormatException ex) {
      return 0;
    }
  }
}
