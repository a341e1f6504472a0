// Stand-in for the host's Plugin (not in the repo): a loaded plug-in: name, version, logger and what its descriptor registered.
package com.daldator.jcms.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Plugin {

  private final String name;
  private final String version;
  private final Logger logger;
  private final Map<String, List<String>> registered = new LinkedHashMap<String, List<String>>();

  public Plugin(String name, String version) {
    this.name = name;
    this.version = version;
    this.logger = Logger.getLogger("plugin." + name);
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public Logger getLogger() {
    return logger;
  }

  /** Whether the plug-in runs: the stand-in loads every descriptor it finds and deactivates none. */
  public boolean isActive() {
    return true;
  }

  /** Records something the descriptor registered, by kind (type, datacontroller, storelistener...). */
  public void addRegistered(String kind, String what) {
    registered.computeIfAbsent(kind, k -> new ArrayList<String>()).add(what);
  }

  public Map<String, List<String>> getRegistered() {
    return registered;
  }

  private boolean initialized;

  /** True once its components are made and initialised. */
  public boolean isInitialized() {
    return initialized;
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  /** A loaded plug-in is enabled. */
  public boolean isEnabled() {
    return true;
  }
}
