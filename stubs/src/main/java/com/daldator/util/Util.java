// Stand-in for the host's Util (not in the repo): the generic helpers the plug-ins call.
package com.daldator.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

  public static boolean isEmpty(Object obj) {
    if (obj == null) {
      return true;
    }
    if (obj instanceof String) {
      return ((String) obj).trim().length() == 0;
    }
    if (obj instanceof Collection) {
      return ((Collection<?>) obj).isEmpty();
    }
    if (obj instanceof Map) {
      return ((Map<?, ?>) obj).isEmpty();
    }
    if (obj instanceof Object[]) {
      return ((Object[]) obj).length == 0;
    }
    return false;
  }

  public static boolean notEmpty(Object obj) {
    return !isEmpty(obj);
  }

  public static int getSize(Object[] array) {
    return array == null ? 0 : array.length;
  }

  public static boolean isSameContent(Object[] a, Object[] b) {
    if (isEmpty(a) && isEmpty(b)) {
      return true;
    }
    return Arrays.equals(a, b);
  }

  public static boolean toBoolean(String value, boolean defaultValue) {
    if (isEmpty(value)) {
      return defaultValue;
    }
    return Boolean.parseBoolean(value.trim());
  }

  /** A Boolean as is, else its text read as a boolean. */
  public static boolean toBoolean(Object value, boolean defaultValue) {
    return value instanceof Boolean ? (Boolean) value : toBoolean(value == null ? null : value.toString(), defaultValue);
  }

  /** The number's int value, or the text parsed, else the default. */
  public static int toInt(Object value, int defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    try {
      return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /** A copy of the array (same element type) without its null elements. */
  public static Object[] cleanObjectArray(Object[] array) {
    if (array == null) {
      return null;
    }
    List<Object> list = new ArrayList<Object>();
    for (Object o : array) {
      if (o != null) {
        list.add(o);
      }
    }
    return list.toArray((Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), list.size()));
  }

  public static String getString(String value, String defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static String truncate(String value, int length) {
    if (value == null || value.length() <= length) {
      return value;
    }
    return value.substring(0, length);
  }

  public static Object getFirst(Object[] array) {
    return isEmpty(array) ? null : array[0];
  }

  public static Object getFirst(Collection<?> coll) {
    return isEmpty(coll) ? null : coll.iterator().next();
  }

  public static String join(Collection<?> coll, String sep) {
    StringBuilder sb = new StringBuilder();
    for (Object o : coll == null ? new ArrayList<Object>() : coll) {
      sb.append(sb.length() == 0 ? "" : sep).append(o);
    }
    return sb.toString();
  }

  public static String join(Object[] array, String sep) {
    return join(array == null ? null : Arrays.asList(array), sep);
  }

  /** The non-empty parts of the string split on sep; empty for null. */
  public static List<String> splitToList(String value, String sep) {
    List<String> list = new ArrayList<String>();
    for (String part : value == null ? new String[0] : value.split(Pattern.quote(sep))) {
      if (notEmpty(part)) {
        list.add(part.trim());
      }
    }
    return list;
  }

  /** Same text (null and empty are the same). */
  public static boolean isSameContent(String a, String b) {
    return isEmpty(a) ? isEmpty(b) : a.equals(b);
  }

  /** Same elements, whatever the order (null and empty are the same). */
  public static boolean isSameContent(Collection<?> a, Collection<?> b) {
    if (isEmpty(a) || isEmpty(b)) {
      return isEmpty(a) && isEmpty(b);
    }
    return new HashSet<Object>(a).equals(new HashSet<Object>(b));
  }

  /** The elements of a that are in b. */
  public static <T> Set<T> interSet(Collection<T> a, Collection<?> b) {
    Set<T> set = new LinkedHashSet<T>(a == null ? new ArrayList<T>() : a);
    set.retainAll(b == null ? new ArrayList<Object>() : b);
    return set;
  }

  /** The elements of a that are not in b. */
  public static <T> Set<T> subSet(Collection<T> a, Collection<?> b) {
    Set<T> set = new LinkedHashSet<T>(a == null ? new ArrayList<T>() : a);
    set.removeAll(b == null ? new ArrayList<Object>() : b);
    return set;
  }

  public static <T> HashSet<T> getHashSet(T[] array) {
    return new HashSet<T>(array == null ? new ArrayList<T>() : Arrays.asList(array));
  }

  /** A flat JSON object: string, number, boolean and null values; empty map for an empty or bad text. */
  public static Map<String, Object> json2map(String json) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|true|false|null|-?[0-9][0-9.eE+-]*)").matcher(json == null ? "" : json);
    while (m.find()) {
      String v = m.group(2);
      Object value = v.startsWith("\"") ? unescape(v.substring(1, v.length() - 1))
          : "null".equals(v) ? null : "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v)
          : v.matches("-?[0-9]+") ? (Object) Long.valueOf(v) : (Object) Double.valueOf(v);
      map.put(unescape(m.group(1)), value);
    }
    return map;
  }

  private static String unescape(String s) {
    return s.replaceAll("\\\\(.)", "$1");
  }
}
