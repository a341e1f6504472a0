// Stand-in for the host's ServletUtil (not in the repo): servlet request helpers.
package com.daldator.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {

  public static String getContextPath(HttpServletRequest request) {
    return request.getContextPath();
  }

  public static String encodeURL(String text) {
    return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  public static String decodeURL(String text) {
    return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  /** The path of the requested resource in the webapp (no context path, no leading '/'; "" when none). */
  public static String getResourcePath(HttpServletRequest request) {
    String uri = request == null ? null : request.getRequestURI();
    if (uri == null) {
      return "";
    }
    String ctx = request.getContextPath();
    if (ctx != null && !ctx.isEmpty() && uri.startsWith(ctx)) {
      uri = uri.substring(ctx.length());
    }
    return uri.startsWith("/") ? uri.substring(1) : uri;
  }

  /** The requested resource path with the request's query string. */
  public static String getUrl(HttpServletRequest request) {
    String query = request == null ? null : request.getQueryString();
    return getResourcePath(request) + (query == null || query.isEmpty() ? "" : "?" + query);
  }

  /** The request parameters in their order, with all their values. */
  public static Map<String, String[]> getOrderedParameterMap(HttpServletRequest request) {
    Map<String, String[]> map = new LinkedHashMap<String, String[]>();
    for (String name : Collections.list(request.getParameterNames())) {
      map.put(name, request.getParameterValues(name));
    }
    return map;
  }

  /**
   * The URL whose query has the given parameters set (replacing those of the same name), the removed ones
   * dropped and the added ones appended, then the anchor; values URL-encoded when encode.
   */
  private static String updatedUrl(String url, Map<String, String[]> params, String[] removedParams, String anchor,
      Map<String, String[]> addedParams, boolean encode) {
    String base = url == null ? "" : url;
    int q = base.indexOf('?');
    Map<String, String[]> all = new LinkedHashMap<String, String[]>(q < 0 ? Collections.<String, String[]>emptyMap() : URLUtils.parseUrlQueryString(base));
    base = q < 0 ? base : base.substring(0, q);
    if (params != null) {
      all.putAll(params);
    }
    for (String name : removedParams == null ? new String[0] : removedParams) {
      all.remove(name);
    }
    if (addedParams != null) {
      all.putAll(addedParams);
    }
    StringBuilder sb = new StringBuilder(base);
    char sep = '?';
    for (Map.Entry<String, String[]> e : all.entrySet()) {
      for (String value : e.getValue() == null ? new String[0] : e.getValue()) {
        sb.append(sep).append(encode ? encodeURL(e.getKey()) : e.getKey()).append('=').append(encode ? encodeURL(value) : value);
        sep = '&';
      }
    }
    if (anchor != null) {
      sb.append('#').append(anchor);
    }
    return sb.toString();
  }

  /** An id unique in the request's page, made of the prefix and a counter kept in the request. */
  public static String generateUniqueDOMId(HttpServletRequest request, String prefix) {
    if (request == null) {
      return prefix + "_0";
    }
    Integer count = (Integer) request.getAttribute("jcms.unique-dom-id");
    count = count == null ? 1 : count + 1;
    request.setAttribute("jcms.unique-dom-id", count);
    return prefix + "_" + count;
  }

  /** The URL of the request with the parameter set to the value. */
  public static String getUrlWithUpdatedParam(HttpServletRequest request, String name, String value) {
    Map<String, String[]> added = new LinkedHashMap<String, String[]>();
    added.put(name, new String[] { value });
    return updatedUrl(getUrl(request), getOrderedParameterMap(request), new String[] { name }, null, added, true);
  }

  /** The request's URL without its query. */
  public static String getBaseUrl(HttpServletRequest request) {
    String url = getUrl(request);
    int q = url == null ? -1 : url.indexOf('?');
    return q < 0 ? url : url.substring(0, q);
  }

  /** The URL with the parameters, the names then set to the values, the removed names left out. */
  public static String getUrlWithUpdatedParams(String url, Map<String, String[]> params, String[] names, String[] values, String[] removedParams,
      boolean encode) {
    Map<String, String[]> added = new LinkedHashMap<String, String[]>();
    for (int i = 0; names != null && i < names.length; i++) {
      added.put(names[i], new String[] { values == null || i >= values.length ? "" : values[i] });
    }
    return updatedUrl(url, params, removedParams, null, added, encode);
  }
}
