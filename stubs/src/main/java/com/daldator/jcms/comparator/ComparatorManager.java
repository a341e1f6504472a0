// Stand-in for the host's ComparatorManager (not in the repo): comparators by property name (none for no name); ascending
// values (no value last), then by id. Categories also have "childrenLast": those without children first, each by name.
package com.daldator.jcms.comparator;

import com.daldator.jcms.Data;

import java.lang.reflect.Method;
import java.util.Comparator;

public class ComparatorManager {

  private static final ComparatorManager instance = new ComparatorManager();

  public static ComparatorManager getInstance() {
    return instance;
  }

  public static <T> Comparator<T> getComparator(Class<T> clazz, String property) {
    return getComparator(clazz, property, false);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static <T> Comparator<T> getComparator(Class<? extends T> clazz, String property, boolean reverse) {
    if (property == null || property.isEmpty()) {
      return null;
    }
    if ("childrenLast".equals(property) && com.daldator.jcms.Category.class.isAssignableFrom(clazz)) {
      Comparator<com.daldator.jcms.Category> byChildren = Comparator.comparing(com.daldator.jcms.Category::isNode);
      Comparator c = byChildren.thenComparing(com.daldator.jcms.Category.getNameComparator(com.daldator.jcms.Channel.getChannel().getCurrentUserLang()));
      return reverse ? c.reversed() : c;
    }
    String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    Comparator<T> comparator = (a, b) -> {
      Comparable va = (Comparable) value(a, getter);
      Comparable vb = (Comparable) value(b, getter);
      int result;
      if (va == null || vb == null) {
        result = va == vb ? 0 : va == null ? 1 : -1;
      } else {
        result = va.compareTo(vb);
      }
      if (result == 0 && a instanceof Data && b instanceof Data) {
        result = String.valueOf(((Data) a).getId()).compareTo(String.valueOf(((Data) b).getId()));
      }
      return result;
    };
    return reverse ? comparator.reversed() : comparator;
  }

  private static Object value(Object o, String getter) {
    try {
      Method m = o.getClass().getMethod(getter);
      return m.invoke(o);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalArgumentException("No " + getter + " on " + o.getClass().getName(), ex);
    }
  }
}
