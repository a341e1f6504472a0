// Stand-in for the host's URLUtils (not in the repo): builds and parses URL query strings (UTF-8 encoded).
package com.daldator.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class URLUtils {

  /** The URL with the parameters appended (after its own query, if any). */
  public static String buildUrl(String url, Map<String, String[]> params) {
    StringBuilder sb = new StringBuilder(url == null ? "" : url);
    char sep = sb.indexOf("?") < 0 ? '?' : '&';
    for (Map.Entry<String, String[]> e : params == null ? new LinkedHashMap<String, String[]>().entrySet() : params.entrySet()) {
      for (String value : e.getValue() == null ? new String[0] : e.getValue()) {
        sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
            .append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
        sep = '&';
      }
    }
    return sb.toString();
  }

  /** The parameters of the URL's query string, values in order. */
  public static Map<String, String[]> parseUrlQueryString(String url) {
    Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
    int q = url == null ? -1 : url.indexOf('?');
    if (q >= 0) {
      String query = url.substring(q + 1);
      int hash = query.indexOf('#');
      if (hash >= 0) {
        query = query.substring(0, hash);
      }
      for (String pair : query.split("&")) {
        if (pair.isEmpty()) {
          continue;
        }
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        lists.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
      }
    }
    Map<String, String[]> map = new LinkedHashMap<String, String[]>();
    for (Map.Entry<String, List<String>> e : lists.entrySet()) {
      map.put(e.getKey(), e.getValue().toArray(new String[0]));
    }
    return map;
  }
}
