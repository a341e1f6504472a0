// Stand-in for the host's XmlUtil (not in the repo): XML helpers (JDOM).
package com.daldator.util;

import org.jdom.Element;

public class XmlUtil {

  /** The text with the XML special characters escaped (empty for null). */
  public static String normalize(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }

  /** The value attribute of the first descendant element named elementName whose name attribute is name. */
  public static String searchValue(Element root, String elementName, String name) {
    if (root == null) {
      return null;
    }
    for (Object o : root.getChildren()) {
      Element e = (Element) o;
      if (e.getName().equals(elementName) && name.equals(e.getAttributeValue("name"))) {
        return e.getAttributeValue("value");
      }
      String found = searchValue(e, elementName, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
