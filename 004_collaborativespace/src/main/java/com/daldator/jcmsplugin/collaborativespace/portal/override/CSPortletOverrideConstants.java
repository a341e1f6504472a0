/*
 * Keeps the string keys that the portlet override code shares: the property prefix for editable
 * fields, the cache switch property, and keys inside the override value maps.
 */
package com.daldator.jcmsplugin.collaborativespace.portal.override;

public final class CSPortletOverrideConstants {

  private CSPortletOverrideConstants() {
    // hide constructor
  }

  /**
   * A portlet class's simple name follows this prefix, and the property value lists its editable
   * field names separated by spaces.
   */
  public static final String EDITABLE_FIELDS_PROP_PREFIX = "jcmsplugin.collaborativespace.overridable-portlet.";

  public static final String OVERRIDE_VALUE_TEMPLATE_FULL = "templateFull";
  public static final String OVERRIDE_VALUE_TEMPLATE_BOX  = "templateBox";

  public static final String OVERRIDEN_CATEGORIES_KEY = "overridenCategories";

  public static final String OVERRIDE_CACHE_ENABLED_PROP = "jcmsplugin.collaborativespace.override-cache.enabled";

}
