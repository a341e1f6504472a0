// Stand-in for the host's CtxMenuUtil (not in the repo): writes the HTML of context-menu items.
package com.daldator.jcms.ajax;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.Collections;

public class CtxMenuUtil {

  /** An item: a link to the URL (with the return URL as redirect), its label from the language key. */
  public static void addItem(StringBuffer sb, String lang, boolean enabled, String icon, String labelKey, String url,
      String returnUrl, String target) {
    String href = Util.isEmpty(returnUrl) ? url : URLUtils.buildUrl(url, Collections.singletonMap("redirect", new String[] { returnUrl }));
    item(sb, lang, enabled, icon, labelKey, href, "", target);
  }

  /** An item running the script on click (the href kept for the link). */
  public static void addItemWithOnclick(StringBuffer sb, String lang, boolean enabled, String icon, String labelKey, String href,
      String onclick, String target) {
    item(sb, lang, enabled, icon, labelKey, href, " onclick=\"" + JcmsUtil.escapeHtml(onclick) + "\"", target);
  }

  /** An item: a link to the URL (with the return URL as redirect), its label from the language key. */
  public static void addItem(StringBuffer sb, String lang, boolean enabled, String icon, String labelKey, String url, String returnUrl) {
    addItem(sb, lang, enabled, icon, labelKey, url, returnUrl, null);
  }

  private static void item(StringBuffer sb, String lang, boolean enabled, String icon, String labelKey, String href,
      String attributes, String target) {
    sb.append("<li class=\"").append(enabled ? "" : "disabled ").append(icon).append("\"><a href=\"").append(JcmsUtil.escapeHtml(href))
        .append("\"").append(attributes).append(Util.isEmpty(target) ? "" : " target=\"" + target + "\"")
        .append(">").append(JcmsUtil.escapeHtml(JcmsUtil.glp(lang, labelKey))).append("</a></li>");
  }
}
