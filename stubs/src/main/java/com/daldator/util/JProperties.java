// Stand-in for the host's JProperties (not in the repo): the properties map with its change listeners.
package com.daldator.util;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class JProperties extends Properties {

  private final transient Set<JPropertiesListener> listeners = new CopyOnWriteArraySet<JPropertiesListener>();

  public void addPropertiesListener(JPropertiesListener listener) {
    listeners.add(listener);
  }

  /**
   * The items under the prefix: for each key prefix + id or prefix + id + "." + more, the item id mapped to
   * the value of prefix + id (null when only longer keys exist).
   */
  @SuppressWarnings("rawtypes")
  public Map getSubProperties(String prefix) {
    Map<String, String> map = new java.util.TreeMap<String, String>();
    for (String key : stringPropertyNames()) {
      if (key.startsWith(prefix) && key.length() > prefix.length()) {
        String id = key.substring(prefix.length()).split("\\.", 2)[0];
        map.put(id, getProperty(prefix + id));
      }
    }
    return map;
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    return Util.toBoolean(getProperty(key), defaultValue);
  }

  public int getIntegerProperty(String key, int defaultValue) {
    return Util.toInt(getProperty(key), defaultValue);
  }

  /** Puts every entry, then tells each listener. */
  public void update(Map<String, String> map) {
    putAll(map);
    for (JPropertiesListener listener : listeners) {
      listener.propertiesChange(this);
    }
  }
}
