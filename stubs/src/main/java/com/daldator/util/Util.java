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

  /** The length of an array or text, the size of a collection or map; 0 for null. */
  public static int getSize(Object obj) {
    if (obj instanceof Object[]) {
      return ((Object[]) obj).length;
    }
    if (obj instanceof Collection) {
      return ((Collection<?>) obj).size();
    }
    if (obj instanceof Map) {
      return ((Map<?, ?>) obj).size();
    }
    if (obj instanceof String) {
      return ((String) obj).length();
    }
    return obj != null && obj.getClass().isArray() ? java.lang.reflect.Array.getLength(obj) : 0;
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

  /** Like toInt, boxed. */
  public static Integer toInteger(Object value, int defaultValue) {
    return toInt(value, defaultValue);
  }

  /** The text without its accents (é gives e); null stays null. */
  public static String unaccentuate(String text) {
    if (text == null) {
      return null;
    }
    return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
  }

  /** Whether the text is an absolute URL with a scheme and a host. */
  public static boolean isValidUrl(String url) {
    try {
      java.net.URI uri = new java.net.URI(url);
      return uri.getScheme() != null && notEmpty(uri.getHost());
    } catch (java.net.URISyntaxException | NullPointerException ex) {
      return false;
    }
  }

  /** A copy of the array (same element type) without its null elements. */
  @SuppressWarnings("unchecked")
  public static <T> T[] cleanObjectArray(T[] array) {
    if (array == null) {
      return null;
    }
    List<Object> list = new ArrayList<Object>();
    for (Object o : array) {
      if (o != null) {
        list.add(o);
      }
    }
    return (T[]) list.toArray((Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), list.size()));
  }

  public static String truncate(String value, int length) {
    if (value == null || value.length() <= length) {
      return value;
    }
    return value.substring(0, length);
  }

  public static <T> T getFirst(T[] array) {
    return isEmpty(array) ? null : array[0];
  }

  public static <T> T getFirst(Collection<T> coll) {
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

  /** The non-empty parts of the string split on any character of sep; empty for null. */
  public static ArrayList<String> splitToList(String value, String sep) {
    ArrayList<String> list = new ArrayList<String>();
    for (String part : split(value, sep)) {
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

  /** The elements of a that are not in b (in a sorted set, sorted as a, when a is one). */
  @SuppressWarnings("unchecked")
  public static <T> Set<T> subSet(Collection<T> a, Collection<?> b) {
    Set<T> set = a instanceof java.util.SortedSet ? new java.util.TreeSet<T>(((java.util.SortedSet<T>) a).comparator()) : new LinkedHashSet<T>();
    set.addAll(a == null ? new ArrayList<T>() : a);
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

  @SuppressWarnings("rawtypes")
  public static final java.util.TreeSet EMPTY_TREESET = new java.util.TreeSet();

  /** A new empty set (sorted as the data it gets: natural order, else by id). */
  public static <T> java.util.TreeSet<T> emptyTreeSet() {
    return new java.util.TreeSet<T>(new com.daldator.jcms.JcmsUtil.DataIdComparator<T>());
  }

  /** A sorted set of the elements (natural order, else by id; null elements skipped). */
  @SuppressWarnings("unchecked")
  public static <T> java.util.TreeSet<T> getTreeSet(Object... elements) {
    java.util.TreeSet<T> set = emptyTreeSet();
    for (Object o : elements == null ? new Object[0] : elements) {
      if (o != null) {
        set.add((T) o);
      }
    }
    return set;
  }

  /** A new list of the elements (empty for null). */
  public static <T> ArrayList<T> getArrayList(T[] array) {
    return new ArrayList<T>(array == null ? new ArrayList<T>() : Arrays.asList(array));
  }

  /** A new map of one entry. */
  public static <K, V> java.util.HashMap<K, V> getHashMap(K key, V value) {
    java.util.HashMap<K, V> map = new java.util.HashMap<K, V>();
    map.put(key, value);
    return map;
  }

  public static boolean arrayContains(Object[] array, Object value) {
    return array != null && Arrays.asList(array).contains(value);
  }

  /** The trimmed non-empty texts of the array (null for null). */
  public static String[] cleanStringArray(String[] array) {
    if (array == null) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    for (String s : array) {
      if (notEmpty(s)) {
        list.add(s.trim());
      }
    }
    return list.toArray(new String[0]);
  }

  /** Every text trimmed (null stays null). */
  public static String[] trim(String[] array) {
    if (array == null) {
      return null;
    }
    String[] result = new String[array.length];
    for (int i = 0; i < array.length; i++) {
      result[i] = array[i] == null ? null : array[i].trim();
    }
    return result;
  }

  /** The fields of a line split on the character, empty fields kept (no escape handling when escape is null). */
  public static String[] split(String line, char separator, String escape) {
    if (line == null) {
      return new String[0];
    }
    return line.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
  }

  /** The text with every match of the regular expression replaced ($n in the replacement names a group). */
  public static String replace(String text, String regex, String replacement) {
    return text == null ? null : text.replaceAll(regex, replacement);
  }

  /** The non-empty strings of the array, without duplicates. */
  public static java.util.Set<String> stringArrayToCleanSet(String[] array) {
    java.util.Set<String> set = new java.util.LinkedHashSet<String>();
    for (String s : array == null ? new String[0] : array) {
      if (notEmpty(s)) {
        set.add(s);
      }
    }
    return set;
  }

  /** Removes the nulls of the collection, and returns it. */
  public static java.util.Collection cleanCollection(java.util.Collection coll) {
    if (coll != null) {
      coll.removeIf(o -> o == null);
    }
    return coll;
  }

  /** The text split on the separator characters, empty parts dropped. */
  public static String[] split(String value, String separators) {
    if (value == null) {
      return new String[0];
    }
    List<String> list = new ArrayList<String>();
    java.util.StringTokenizer st = new java.util.StringTokenizer(value, separators);
    while (st.hasMoreTokens()) {
      list.add(st.nextToken());
    }
    return list.toArray(new String[0]);
  }

  /** The element at the index, else the default. */
  public static String getString(String[] array, int index, String defaultValue) {
    return array != null && index >= 0 && index < array.length && array[index] != null ? array[index] : defaultValue;
  }

  public static String getClassShortName(Class<?> clazz) {
    return clazz == null ? null : clazz.getSimpleName();
  }

  /** The map holds at least one non-empty value. */
  public static boolean isMapFilled(Map<?, ?> map) {
    if (map == null) {
      return false;
    }
    for (Object v : map.values()) {
      if (notEmpty(v)) {
        return true;
      }
    }
    return false;
  }

  public static double parseDouble(String value) {
    return toDouble(value, 0);
  }

  public static double toDouble(Object value, double defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    try {
      return value == null ? defaultValue : Double.parseDouble(value.toString().trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static long toLong(Object value, long defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    try {
      return value == null ? defaultValue : Long.parseLong(value.toString().trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /** A copy of the array without the element at the index. */
  @SuppressWarnings("unchecked")
  public static <T> T[] removeArray(T[] array, int index) {
    List<T> list = new ArrayList<T>(Arrays.asList(array));
    list.remove(index);
    return list.toArray((T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), list.size()));
  }

  /** Puts each element in the map, mapped to the value (to itself when the value is null). */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void putAll(Object[] keys, Map map, Object value) {
    for (Object key : keys == null ? new Object[0] : keys) {
      map.put(key, value == null ? key : value);
    }
  }

  /** Adds the value to the blank-separated list held under the key (at its end when append, else first). */
  public static void updateListMap(Map<String, String> map, String key, String value, boolean append) {
    String list = map.get(key);
    map.put(key, isEmpty(list) ? value : append ? list + " " + value : value + " " + list);
  }

  /** The values of the lists held under the keys, in order (null when there is no map). */
  public static List<String> getChildrenListMap(Map<String, String> map, String[] keys) {
    if (map == null) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    for (String key : keys == null ? new String[0] : keys) {
      list.addAll(Arrays.asList(split(map.get(key), " ")));
    }
    return list;
  }

  /** The elements of a and of b. */
  public static <T> Set<T> unionSet(java.util.Collection<? extends T> a, java.util.Collection<? extends T> b) {
    Set<T> set = new LinkedHashSet<T>(a == null ? new ArrayList<T>() : a);
    if (b != null) {
      set.addAll(b);
    }
    return set;
  }

  /** The logger (or the root logger) has an appender. */
  public static boolean hasAppenderDefined(org.apache.log4j.Logger logger) {
    return logger.getAllAppenders().hasMoreElements() || org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements();
  }

  /** Same entries (null and empty are the same). */
  public static boolean isSameContent(Map<?, ?> a, Map<?, ?> b) {
    if (isEmpty(a) || isEmpty(b)) {
      return isEmpty(a) && isEmpty(b);
    }
    return a.equals(b);
  }

  /** A new set of one element (empty for null). */
  public static <T> HashSet<T> getHashSet(T element) {
    HashSet<T> set = new HashSet<T>();
    if (element != null) {
      set.add(element);
    }
    return set;
  }

  /** The elements of both arrays, in one array of the first one's type. */
  public static Object[] addAll(Object[] a, Object[] b) {
    if (a == null) {
      return b == null ? null : b.clone();
    }
    if (b == null) {
      return a.clone();
    }
    Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  /** As getString(value, defaultValue). */
  public static String toString(Object value, String defaultValue) {
    return getString(value, defaultValue);
  }

  /** The value's text, else the default when it is null. */
  public static String getString(Object value, String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }

  /** The simple name of the object's class. */
  public static String getClassShortName(Object obj) {
    return obj == null ? null : obj instanceof Class ? ((Class<?>) obj).getSimpleName() : obj.getClass().getSimpleName();
  }

  /** The text with the HTML special characters escaped. */
  public static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  /** The text with the Lucene query syntax characters escaped. */
  public static String escapeLuceneQuery(String text) {
    return text == null ? null : text.replaceAll("([+\\-!():^\\[\\]\"{}~*?|&/\\\\])", "\\\\$1");
  }

  /** The MD5 digest of the text, in hexadecimal. */
  public static String cryptMD5(String text) {
    try {
      byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (java.security.NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The text with its first letter in upper case. */
  public static String recapitalize(String text) {
    return isEmpty(text) ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  public static <T> ArrayList<T> getArrayList() {
    return new ArrayList<T>();
  }

  /** The last element of the list, or null. */
  public static <T> T getLast(List<T> list) {
    return isEmpty(list) ? null : list.get(list.size() - 1);
  }

  public static <T> Set<T> unionSet(java.util.Collection<? extends T> a, java.util.Collection<? extends T> b, java.util.Collection<? extends T> c) {
    Set<T> set = unionSet(a, b);
    if (c != null) {
      set.addAll(c);
    }
    return set;
  }

  /** The text cut to the length, the suffix then taking the place of its end. */
  public static String truncate(String value, int length, String suffix) {
    if (value == null || value.length() <= length) {
      return value;
    }
    String end = suffix == null ? "" : suffix;
    return value.substring(0, Math.max(0, length - end.length())) + end;
  }

  /** A new map with the entries of the map (empty for null). */
  public static <K, V> java.util.HashMap<K, V> getHashMap(Map<K, V> map) {
    return map == null ? new java.util.HashMap<K, V>() : new java.util.HashMap<K, V>(map);
  }

  /** The elements joined with no separator. */
  public static String join(Object[] array) {
    return join(array, "");
  }
}
