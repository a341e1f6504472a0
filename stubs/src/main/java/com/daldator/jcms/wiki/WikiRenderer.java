// Stand-in for the host's WikiRenderer (not in the repo): wiki text to HTML (escaped text, paragraphs on blank lines, line breaks).
package com.daldator.jcms.wiki;

import com.daldator.jcms.JcmsUtil;

import java.util.Locale;
import java.util.Map;

public class WikiRenderer {

  public static String wiki2html(String wiki, Locale locale, Map options) {
    if (wiki == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String para : wiki.trim().split("\\r?\\n\\s*\\r?\\n")) {
      sb.append("<p>").append(JcmsUtil.escapeHtml(para).replaceAll("\\r?\\n", "<br />")).append("</p>");
    }
    return sb.toString();
  }

  /** The words of a wiki text without its markup (links [[target][label]], bold, italic, headings, list marks). */
  public static String wiki2RawText(String wiki, Locale locale, Map options) {
    if (wiki == null) {
      return null;
    }
    return wiki.replaceAll("\\[\\[[^\\]]*\\]\\[([^\\]]*)\\]\\]", "$1").replaceAll("\\[\\[([^\\]]*)\\]\\]", "$1")
        .replaceAll("(?m)^\\s*([*#!-]+|\\|)\\s*", "").replaceAll("'''|''|\\*\\*|__", "").trim();
  }
}
