// Stand-in for the host's JcmsUtil (not in the repo): language lookups and data helpers.
package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
    List<T> list = new ArrayList<T>();
    for (String id : Util.splitToList(ids, sep)) {
      T data = Channel.getChannel().getData(clazz, id);
      if (data != null) {
        list.add(data);
      }
    }
    return list;
  }

  public static List<String> dataCollectionToIdList(Collection<? extends Data> coll) {
    List<String> list = new ArrayList<String>();
    for (Data data : coll == null ? new ArrayList<Data>() : coll) {
      list.add(data.getId());
    }
    return list;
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
}
