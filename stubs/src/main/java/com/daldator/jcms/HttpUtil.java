// Stand-in for the host's HttpUtil (not in the repo): request parameter and cookie helpers.
package com.daldator.jcms;

import com.daldator.util.Util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpUtil {

  /** The parameter when it holds a data id (no spaces or markup), else null. */
  public static String getDataIdParameter(HttpServletRequest request, String name) {
    String value = request.getParameter(name);
    if (Util.isEmpty(value) || !value.matches("[A-Za-z0-9_\\-]+")) {
      return null;
    }
    return value;
  }

  public static void addCookie(HttpServletResponse response, Cookie cookie) {
    response.addCookie(cookie);
  }

  // ---- Request parameters, URLs and CSRF tokens (used by the smartphone plug-in)

  private static final java.util.Map<String, String> memberTokens = new java.util.concurrent.ConcurrentHashMap<String, String>();

  public static boolean hasParameter(HttpServletRequest request, String name) {
    return request != null && request.getParameter(name) != null;
  }

  public static Data getDataParameter(HttpServletRequest request, String name) {
    return request == null ? null : Channel.getChannel().getData(request.getParameter(name));
  }

  public static Category getCategoryParameter(HttpServletRequest request, String name) {
    return request == null ? null : Channel.getChannel().getCategory(request.getParameter(name));
  }

  public static com.daldator.jcms.workspace.Workspace getWorkspaceParameter(HttpServletRequest request, String name) {
    return request == null ? null : Channel.getChannel().getWorkspace(request.getParameter(name));
  }

  @SuppressWarnings("unchecked")
  public static <T extends Publication> T getPublicationParameter(HttpServletRequest request, String name) {
    return request == null ? null : (T) Channel.getChannel().getPublication(request.getParameter(name));
  }

  public static int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
    return request == null ? defaultValue : com.daldator.util.Util.toInt(request.getParameter(name), defaultValue);
  }

  public static boolean getBooleanParameter(HttpServletRequest request, String name, boolean defaultValue) {
    return request == null ? defaultValue : com.daldator.util.Util.toBoolean(request.getParameter(name), defaultValue);
  }

  /** The parameter when it is one of the values, else the default. */
  public static String getStringEnumParameter(HttpServletRequest request, String name, String defaultValue, String[] values) {
    String value = request == null ? null : request.getParameter(name);
    return value != null && java.util.Arrays.asList(values).contains(value) ? value : defaultValue;
  }

  /** The parameter when it is an http(s) URL or a path of this site (not one leading elsewhere), else null. */
  public static String getValidHttpUrl(HttpServletRequest request, String name) {
    String value = request == null ? null : request.getParameter(name);
    if (value == null || value.isEmpty()) {
      return null;
    }
    String lower = value.trim().toLowerCase();
    if (lower.startsWith("http://") || lower.startsWith("https://")) {
      return value;
    }
    return lower.startsWith("//") || lower.matches("^[a-z][a-z0-9+.-]*:.*") ? null : value;
  }

  /** The session's CSRF token, made at first use. */
  public static String getCurrentCSRFToken(HttpServletRequest request) {
    javax.servlet.http.HttpSession session = request == null ? null : request.getSession();
    if (session == null) {
      return null;
    }
    String token = (String) session.getAttribute("csrftoken");
    if (token == null) {
      token = java.util.UUID.randomUUID().toString();
      session.setAttribute("csrftoken", token);
    }
    return token;
  }

  /** Whether a member's own CSRF token is accepted too (property csrf.member-token.enabled). */
  public static boolean isCSRFMemberTokenAllowed() {
    return Channel.getChannel().getBooleanProperty("csrf.member-token.enabled", false);
  }

  /** The member's own CSRF token, made at first use (null for no member). */
  public static String getCurrentMemberCSRFToken(Member member) {
    return member == null ? null : memberTokens.computeIfAbsent(member.getId(), id -> java.util.UUID.randomUUID().toString());
  }

  /** The URL with the session's CSRF token as parameter csrftoken. */
  public static String getUrlWithCSRFToken(String url, HttpServletRequest request, boolean escape) {
    String sep = url.contains("?") ? (escape ? "&amp;" : "&") : "?";
    return url + sep + "csrftoken=" + encodeForURL(getCurrentCSRFToken(request));
  }

  public static String encodeForURL(String text) {
    return com.daldator.util.ServletUtil.encodeURL(text);
  }

  /** The text with the characters that end an HTML attribute written as entities. */
  public static String encodeForHTMLAttribute(String text) {
    return JcmsUtil.escapeHtml(text);
  }

  /** The text when it matches the regular expression, else null. */
  public static String validateString(String text, String regex) {
    return text != null && text.matches(regex) ? text : null;
  }

  /** The parameter as posted, else the default. */
  public static String getUntrustedStringParameter(javax.servlet.http.HttpServletRequest request, String name, Object defaultValue) {
    String value = request == null ? null : request.getParameter(name);
    return value != null ? value : defaultValue == null ? null : defaultValue.toString();
  }

  /** The parameter when it holds letters and digits only, else the default. */
  public static String getAlphaNumParameter(javax.servlet.http.HttpServletRequest request, String name, String defaultValue) {
    return getStringParameter(request, name, defaultValue, "[A-Za-z0-9_]*");
  }

  public static long getLongParameter(javax.servlet.http.HttpServletRequest request, String name, long defaultValue) {
    return Util.toLong(request == null ? null : request.getParameter(name), defaultValue);
  }

  public static double getDoubleParameter(javax.servlet.http.HttpServletRequest request, String name, double defaultValue) {
    return Util.toDouble(request == null ? null : request.getParameter(name), defaultValue);
  }

  /** The parameter read with the language's date format, else the default. */
  public static java.util.Date getDateParameter(javax.servlet.http.HttpServletRequest request, String name, String lang, java.util.Date defaultValue) {
    String value = request == null ? null : request.getParameter(name);
    try {
      return Util.isEmpty(value) ? defaultValue : Channel.getChannel().getDateFormat(lang).parse(value);
    } catch (java.text.ParseException ex) {
      return defaultValue;
    }
  }

  /** The text with the HTML special characters escaped. */
  public static String encodeForHTML(String text) {
    return com.daldator.util.Util.escapeHtml(text);
  }

  /** The text escaped for a JavaScript string. */
  public static String encodeForJavaScript(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : text.toCharArray()) {
      sb.append(Character.isLetterOrDigit(c) || c == ' ' ? String.valueOf(c) : String.format("\\x%02X", (int) c & 0xFF));
    }
    return sb.toString();
  }

  /** The parameter when it matches the regular expression, else the default. */
  public static String getStringParameter(HttpServletRequest request, String name, String defaultValue, String regex) {
    String value = request == null ? null : request.getParameter(name);
    return value != null && value.matches(regex) ? value : defaultValue;
  }

  /** The data whose id the parameter holds, when it is of the class. */
  public static Object getDataParameter(HttpServletRequest request, String name, Class<?> clazz) {
    Data data = getDataParameter(request, name);
    return clazz.isInstance(data) ? data : null;
  }
}
