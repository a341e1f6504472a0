// Stand-in for the host's JcmsUtil (not in the repo): language lookups and data helpers.
package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JcmsUtil {

  /** The text of a language key in lang (else the main language, else the key), formatted with MessageFormat. */
  public static String glp(String lang, String key, Object... args) {
    return Channel.getChannel().glp(lang, key, args);
  }

  /** "Class id" of a data, for logs. */
  public static String dataToString(Data data) {
    return data == null ? "null" : data.getClass().getSimpleName() + " " + data.getId();
  }

  /** The data of the class whose ids the string lists, unknown ids skipped. */
  public static <T extends Data> List<T> stringToDataList(String ids, String sep, Class<T> clazz) {
    return idCollectionToDataList(Util.splitToList(ids, sep), clazz);
  }

  public static List<String> dataCollectionToIdList(Collection<? extends Data> coll) {
    List<String> list = new ArrayList<String>();
    for (Data data : coll == null ? new ArrayList<Data>() : coll) {
      list.add(data.getId());
    }
    return list;
  }

  /** The text with &, <, >, " and ' written as HTML entities (null stays null). */
  public static String escapeHtml(String text) {
    return Util.escapeHtml(text);
  }

  /** The http(s) and ftp URLs of the text that lead out of the site (channel.url). */
  public static Set<String> extractExternalUrl(String text) {
    Set<String> urls = new LinkedHashSet<String>();
    String site = Channel.getChannel().getUrl();
    Matcher m = Pattern.compile("(?i)\\b(?:https?|ftp)://[^\\s\"'<>]+").matcher(text == null ? "" : text);
    while (m.find()) {
      if (Util.isEmpty(site) || !m.group().startsWith(site)) {
        urls.add(m.group());
      }
    }
    return urls;
  }

  /** The elements the selector picks (all when it is null), sorted by the comparator (else their natural order). */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <T> TreeSet<T> select(Collection<? extends T> coll, DataSelector selector, Comparator comparator) {
    TreeSet<T> set = new TreeSet<T>(comparator != null ? comparator : new DataIdComparator<T>());
    for (T o : coll == null ? new ArrayList<T>() : coll) {
      if (selector == null || (o instanceof Data && selector.isSelected((Data) o))) {
        set.add(o);
      }
    }
    return set;
  }

  public static boolean isSameId(Data a, Data b) {
    return a != null && b != null && a.getId() != null && a.getId().equals(b.getId());
  }

  /** The names of members, groups and categories, the titles of publications, else the ids. */
  public static String[] dataArrayToNameArray(Data[] array, String lang) {
    String[] names = new String[array == null ? 0 : array.length];
    for (int i = 0; i < names.length; i++) {
      Data d = array[i];
      names[i] = d instanceof Member ? ((Member) d).getName() : d instanceof Group ? ((Group) d).getName()
          : d instanceof Category ? ((Category) d).getName() : d instanceof Publication ? ((Publication) d).getTitle(lang) : d.getId();
    }
    return names;
  }

  /** Natural order for comparable elements, else by id (the order of a selection made without comparator). */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static class DataIdComparator<T> implements Comparator<T> {
    public int compare(T a, T b) {
      if (a instanceof Comparable && !(a instanceof Data)) {
        return ((Comparable) a).compareTo(b);
      }
      String ia = a instanceof Data ? ((Data) a).getId() : String.valueOf(a);
      String ib = b instanceof Data ? ((Data) b).getId() : String.valueOf(b);
      int c = ia == null || ib == null ? String.valueOf(ia).compareTo(String.valueOf(ib))
          : ia.length() != ib.length() ? Integer.compare(ia.length(), ib.length()) : ia.compareTo(ib);
      return c != 0 || a == b ? c : Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
    }
  }

  /** The text of the key in the language, or null when no language has it. */
  public static String glpNoDefault(String lang, String key, Object... args) {
    String value = glp(lang, key, args);
    return key.equals(value) ? null : value;
  }

  /** Adds to the collection the data of the class among the given data or ids. */
  public static <T extends Data> void addData(Collection<T> coll, Class<T> clazz, Object[] dataOrIds) {
    for (Object o : dataOrIds == null ? new Object[0] : dataOrIds) {
      Object data = o instanceof String ? Channel.getChannel().getData((String) o) : o;
      if (clazz.isInstance(data)) {
        coll.add(clazz.cast(data));
      }
    }
  }

  /** Removes from the collection the elements the selector does not select; the same collection is returned. */
  public static <C extends Collection> C applyDataSelector(C coll, DataSelector selector) {
    if (coll != null && selector != null) {
      coll.removeIf(o -> !(o instanceof Data) || !selector.isSelected((Data) o));
    }
    return coll;
  }

  public static String getId(Data data) {
    return data == null ? null : data.getId();
  }

  public static String[] dataArrayToStringArray(Data[] array) {
    String[] ids = new String[array == null ? 0 : array.length];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = getId(array[i]);
    }
    return ids;
  }

  public static java.util.Set<String> dataArrayToIdSet(Data[] array) {
    return new java.util.LinkedHashSet<String>(java.util.Arrays.asList(dataArrayToStringArray(array)));
  }

  public static java.util.Set<String> dataCollectionToIdSet(Collection<? extends Data> coll) {
    return new java.util.LinkedHashSet<String>(dataCollectionToIdList(coll));
  }

  /** The data of the class whose ids are given, unknown ids skipped, in an array of the class. */
  @SuppressWarnings("unchecked")
  public static <T extends Data> T[] stringArrayToDataArray(Class<T> clazz, String[] ids) {
    List<T> list = idCollectionToDataList(ids == null ? new ArrayList<String>() : java.util.Arrays.asList(ids), clazz);
    return list.toArray((T[]) java.lang.reflect.Array.newInstance(clazz, list.size()));
  }

  /** The data of the class whose ids are given, in order, unknown ids skipped (see Channel.getDataList). */
  public static <T extends Data> List<T> idCollectionToDataList(Collection<String> ids, Class<T> clazz) {
    return Channel.getChannel().getDataList(ids == null ? null : ids.toArray(new String[0]), true, clazz);
  }

  public static <T extends Data> java.util.Set<T> idCollectionToDataSet(Collection<String> ids, Class<T> clazz) {
    return new java.util.LinkedHashSet<T>(idCollectionToDataList(ids, clazz));
  }

  public static <T extends Data> java.util.HashSet<T> idCollectionToDataHashSet(Collection<String> ids, Class<T> clazz) {
    return new java.util.HashSet<T>(idCollectionToDataList(ids, clazz));
  }

  public static <T extends Data> TreeSet<T> idCollectionToDataTreeSet(Collection<String> ids, Class<T> clazz) {
    TreeSet<T> set = new TreeSet<T>(new DataIdComparator<T>());
    set.addAll(idCollectionToDataList(ids, clazz));
    return set;
  }

  /** The title prefixed by "prefix - " (when the prefix is given and, if checkPrefix, the title does not start with it yet). */
  public static String getPrefixedTitle(String prefix, String title, boolean checkPrefix) {
    if (com.daldator.util.Util.isEmpty(prefix) || (checkPrefix && title != null && title.startsWith(prefix + " - "))) {
      return title;
    }
    return prefix + " - " + title;
  }

  /** The text of the key in the channel's main language. */
  public static String glpd(String key) {
    return glp(Channel.getChannel().getLanguage(), key);
  }

  /** The text of the key in every language of the channel, by language. */
  public static java.util.HashMap<String, String> getJcmsLanguageMap(String key) {
    java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
    for (String lang : Channel.getChannel().getLanguageList()) {
      map.put(lang, glp(lang, key));
    }
    return map;
  }

  /** The values of the map in the channel's languages, the main language first. */
  public static String[] getLanguageArray(java.util.Map<String, String> map) {
    List<String> langs = Channel.getChannel().getLanguageList();
    String[] array = new String[langs.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = map == null ? null : map.get(langs.get(i));
    }
    return array;
  }

  /** One instance (no-argument constructor) of each class the property names (separated by blanks or commas); classes that fail are left out. */
  @Deprecated
  public static List<Object> createInstances(String prop) {
    List<Object> list = new ArrayList<Object>();
    for (String name : Channel.getChannel().getStringArrayProperty(prop, new String[0])) {
      try {
        list.add(Channel.getChannel().getClass(name).getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException | LinkageError ex) {
        // the class cannot be made: left out
      }
    }
    return list;
  }

  /** The start of the display URLs of data (property channel.display-url-prefix), the data id follows. */
  public static String getDisplayUrl() {
    return Channel.getChannel().getProperty("channel.display-url-prefix", "display/");
  }

  /** The data of the class whose ids are given, in an array of the class. */
  public static <T extends Data> T[] idCollectionToDataArray(Collection<String> ids, Class<T> clazz) {
    return stringArrayToDataArray(clazz, ids == null ? null : ids.toArray(new String[0]));
  }

  private static final org.apache.log4j.Logger securityLogger = org.apache.log4j.Logger.getLogger("security");

  public static void logSecurityIssue(String message) {
    securityLogger.warn(message);
  }

  /** A value as a CSV cell: quoted, its quotes doubled; empty for null. */
  public static String convertToCSV(String lang, String value) {
    return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
  }

  /** A date as a CSV cell, in the language's date format; empty for null. */
  public static String convertToCSV(String lang, java.util.Date value) {
    return value == null ? "" : convertToCSV(lang, Channel.getChannel().getDateFormat(lang).format(value));
  }

  /** The names of the data (see dataArrayToNameArray), joined with the separator. */
  public static String join(Collection<? extends Data> coll, String sep, String lang) {
    return com.daldator.util.Util.join(dataArrayToNameArray(coll == null ? new Data[0] : coll.toArray(new Data[0]), lang), sep);
  }

  /** The display URL of the data in the locale. */
  public static String getDisplayUrl(Data data, java.util.Locale locale) {
    return data == null ? null : data.getDisplayUrl(locale);
  }

  /** The markup of the icon of the name. */
  public static String getHtmlIcon(String icon) {
    return com.daldator.jcms.ui.IconManager.getInstance().getHtmlIcon(icon);
  }
}
