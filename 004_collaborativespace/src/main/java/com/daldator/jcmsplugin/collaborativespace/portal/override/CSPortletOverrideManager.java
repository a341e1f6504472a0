/*
 * Reads the override-cache switch from the channel properties into one eagerly created instance.
 * It reads the switch again on every property change, so the flag follows the configuration while
 * running. The flag is true when the property is absent.
 */
package com.daldator.jcmsplugin.collaborativespace.portal.override;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

public class CSPortletOverrideManager implements JPropertiesListener {

  private static final CSPortletOverrideManager SINGLETON = new CSPortletOverrideManager();

  /**
   * Fetched once, when the singleton is built at class initialisation.
   */
  private final Channel CHANNEL = Channel.getChannel();

  private boolean isPortletOverrideCacheEnabled = false;

  private CSPortletOverrideManager() {
    init();
  }

  public static CSPortletOverrideManager getInstance() {
    return SINGLETON;
  }

  /**
   * Init properties manager
   */
  private void init() {
    initProperties();
    // Properties are read before the listener is registered, so the flag already holds a value
    // before any change event arrives.
    CHANNEL.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties p) {
    initProperties();
  }

  /**
   * Set context properties
   */
  private void initProperties() {
    isPortletOverrideCacheEnabled = CHANNEL.getBooleanProperty(CSPortletOverrideConstants.OVERRIDE_CACHE_ENABLED_PROP,
        true);
  }

  public boolean isPortletOverrideCacheEnabled() {
    return isPortletOverrideCacheEnabled;
  }
}
