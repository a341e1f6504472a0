// Stand-in for the host's CtxMenuManager (not in the repo): gives each context-menu policy filter an item
// character of its own for a menu; a filter adds it to the items and recognises it when it is rendered.
package com.daldator.jcms.ajax;

import java.util.LinkedHashMap;
import java.util.Map;

public class CtxMenuManager {

  private static final CtxMenuManager instance = new CtxMenuManager();

  private final Map<Class<?>, Character> entries = new LinkedHashMap<Class<?>, Character>();

  public static CtxMenuManager getInstance() {
    return instance;
  }

  /** Registers the filter's entry in the menu (one private-use character per filter). */
  public synchronized void createMenuEntry(Class<?> filterClass, Class<?> menuClass) {
    entries.putIfAbsent(filterClass, (char) (0xE000 + entries.size()));
  }

  /** The items with the filter's entry added (the letter names the entry's place, kept by the host only). */
  public char[] addEntry(char[] items, Class<?> filterClass, char letter, boolean first) {
    Character c = entries.get(filterClass);
    if (c == null) {
      return items;
    }
    String s = new String(items == null ? new char[0] : items);
    return (first ? c + s : s + c).toCharArray();
  }

  /** Whether the item is the filter's entry. */
  public boolean isCurrent(Class<?> filterClass, char item) {
    Character c = entries.get(filterClass);
    return c != null && c == item;
  }
}
