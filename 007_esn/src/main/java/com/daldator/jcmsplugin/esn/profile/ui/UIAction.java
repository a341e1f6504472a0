/*
 * Property-driven profile action whose URL, JSP, display index and section are read from suffixed
 * property values. When the context shows the logged member's own profile, values under a ".me"
 * suffix replace the plain index and section. Without its own JSP value, the action falls back to
 * a shared default template property.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcmsplugin.esn.ui.AbstractPropertyUIListItem;
import com.daldator.util.Util;

import org.apache.log4j.Logger;

public class UIAction
    extends AbstractPropertyUIListItem<ProfileUIInitContext>
    implements IUIAction {

  private static final Logger LOGGER = Logger.getLogger(UIAction.class);

  // SUFFIXES

  public static final String ACTION_PROP_PREFIX = "jcmsplugin.esn.profile.action.";

  /**
   * Suffix appended to the "index" and "section" keys to form the own-profile variants.
   */
  public static final String MY_PROFILE_SUFFIX_PROP = "me";
  
  // Configuration suffix

  /**
   * url of the action
   */
  public static final String URL_PROP_SUFFIX = "url";

  /**
   * Section in which we display the action (used by template)
   */
  public static final String SECTION_PROP_SUFFIX = "section";

  public static final String DEFAULT_TEMPLATE_PROP = "jcms.resource.include.esn.profile.full.action";

  public UIAction(String property, ProfileUIInitContext context)
      throws IllegalArgumentException {
    super(property, context);
  }

  public UIAction(UIAction uiContactChannel) throws IllegalArgumentException {
    super(uiContactChannel);
  }

  public String getUrl() {
    return getPropertyValue(URL_PROP_SUFFIX);
  }

  public String getJsp() {
    String jsp = getPropertyValue(JSP_PROP_SUFFIX, null);
    // With no explicit JSP, falls back to the default action template.
    if (Util.isEmpty(jsp)) {
      // The empty value read just before is passed as the default for the template property.
      return getProperty(DEFAULT_TEMPLATE_PROP, jsp);
    }

    return jsp;
  }
  
  // On the logged member's own profile, an "index.me" value overrides the default index
  @Override
  public int getIndex() {
    // For example, index 5 with index.me 2 gives 2; without index.me the default is the plain
    // index, so the plain index is returned.
    if (getContext().isMyProfile()) {
      int index = super.getIndex();
      int meIndex = getIntegerProperty("index." + MY_PROFILE_SUFFIX_PROP, index);
      
      // When index.me equals the plain index, the result is the same either way.
      if (meIndex != index) {
        return meIndex;
      }
    }
    
    return super.getIndex();
  }

  public String getSection() {
    String sectionValue = getPropertyValue(SECTION_PROP_SUFFIX);
        
    if (getContext().isMyProfile()) {
      // A missing section.me defaults to the plain section, so nothing is overridden.
      String meSectionValue = getPropertyValue(SECTION_PROP_SUFFIX + "." + MY_PROFILE_SUFFIX_PROP, sectionValue);
      // The own-profile section wins only if it is non-empty and differs from the plain one, with
      // a null plain section compared as "". For example, "main" with section.me "side" gives
      // "side".
      if (Util.notEmpty(meSectionValue) && !meSectionValue.equals(Util.getString(sectionValue, ""))) {
        return meSectionValue;
      }
    }

    return sectionValue;
  }
}
