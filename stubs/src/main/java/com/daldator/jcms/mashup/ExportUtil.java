// Stand-in for the host's ExportUtil (not in the repo): writes a field as an XML element (data as their id).
package com.daldator.jcms.mashup;

import com.daldator.jcms.Data;

import org.jdom.Text;

public class ExportUtil {

  public static String exportField(int offset, String name, Object value) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < offset; i++) {
      sb.append("  ");
    }
    String text = value == null ? "" : value instanceof Data ? ((Data) value).getId() : String.valueOf(value);
    return sb.append('<').append(name).append('>').append(Text.normalizeString(escape(text))).append("</").append(name).append(">\n").toString();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
