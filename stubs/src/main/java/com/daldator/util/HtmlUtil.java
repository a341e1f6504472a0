// Stand-in for the host's HtmlUtil (not in the repo): HTML helpers.
package com.daldator.util;

public class HtmlUtil {

  /** An icon element: the icon's CSS class, its alternative text and title, and the extra CSS classes. */
  public static String getHtmlIcon(String icon, String alt, String title, String css) {
    return "<span class=\"" + icon + (Util.isEmpty(css) ? "" : " " + css) + "\" title=\"" + Util.getString(title, "")
        + "\" aria-label=\"" + Util.getString(alt, "") + "\"></span>";
  }

  /** The text of the HTML: tags dropped, entities &amp; &lt; &gt; &quot; &nbsp; read. */
  public static String html2text(String html) {
    if (html == null) {
      return null;
    }
    return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
  }
}
