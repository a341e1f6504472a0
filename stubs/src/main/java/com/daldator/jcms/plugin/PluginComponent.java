// Stand-in for the host's PluginComponent (not in the repo): a plug-in component told of its plug-in at boot.
package com.daldator.jcms.plugin;

public interface PluginComponent {
  public default boolean init(Plugin plugin) {
    return true;
  }
}
