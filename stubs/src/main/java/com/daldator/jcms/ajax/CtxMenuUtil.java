// Stand-in for the host's CtxMenuUtil (not in the repo): writes the HTML of context-menu items.
package com.daldator.jcms.ajax;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

public class CtxMenuUtil {

  /** An item: a link to the URL (with the return URL as redirect), its label from the language key. */
  public static void addItem(StringBuffer sb, String lang, boolean enabled, String icon, String labelKey, String url,
      String returnUrl, String target) {
    String href = Util.isEmpty(returnUrl) ? url : url + (url.contains("?") ? "&" : "?") + "redirect=" + ServletUtil.encodeURL(returnUrl);
    sb.append("<li class=\"").append(enabled ? "" : "disabled ").append(icon).append("\"><a href=\"")
        .append(JcmsUtil.escapeHtml(href)).append("\"").append(Util.isEmpty(target) ? "" : " target=\"" + target + "\"")
        .append(">").append(JcmsUtil.escapeHtml(JcmsUtil.glp(lang, labelKey))).append("</a></li>");
  }

  /** An item running the script on click (the href kept for the link). */
  public static void addItemWithOnclick(StringBuffer sb, String lang, boolean enabled, String icon, String labelKey, String href,
      String onclick, String target) {
    sb.append("<li class=\"").append(enabled ? "" : "disabled ").append(icon).append("\"><a href=\"").append(JcmsUtil.escapeHtml(href))
        .append("\" onclick=\"").append(JcmsUtil.escapeHtml(onclick)).append("\"").append(Util.isEmpty(target) ? "" : " target=\"" + target + "\"")
        .append(">").append(JcmsUtil.escapeHtml(JcmsUtil.glp(lang, labelKey))).append("</a></li>");
  }

  /** An item: a link to the URL (with the return URL as redirect), its label from the language key. */
  public static void addItem(StringBuffer sb, String lang, boolean enabled, String icon, String labelKey, String url, String returnUrl) {
    addItem(sb, lang, enabled, icon, labelKey, url, returnUrl, null);
  }
}
