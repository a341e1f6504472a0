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

  /** Puts every entry, then tells each listener. */
  public void update(Map<String, String> map) {
    putAll(map);
    for (JPropertiesListener listener : listeners) {
      listener.propertiesChange(this);
    }
  }
}
