// Stand-in for the host's JHTMLUtils (not in the repo): helpers on the rich-text (JHTML) fields.
package com.daldator.jcms.wysiwyg;

public class JHTMLUtils {

  /** Whether the text is rich text (HTML markup) rather than wiki text; the first argument (a field) is not used. */
  public static boolean isJHTML(Object field, String text) {
    return text != null && text.trim().startsWith("<");
  }
}
