// Stand-in for the host's ImportUtil (not in the repo): reads field values from an imported XML element.
package com.daldator.jcms.mashup;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;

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

  /** The child element's text; null when missing. */
  public static String parseFieldText(Element elt, String name) {
    return elt.getChildText(name);
  }

  /** The data whose id is the child element's text; null when missing or unknown. */
  public static Data parseFieldData(Element elt, String name) {
    return Channel.getChannel().getData(elt.getChildTextTrim(name));
  }
}
