package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.JcmsUtil;

import org.apache.commons.lang.StringUtils;

/**
 * A ActivityWallFormItem define on the screen a tab with a handler to process publication
 * from the form according to the tab
 * 
 */
public class ActivityWallFormItem {

  /**
   * Tab property, also used to compute the key
   */
  private String property;

  private String handlerJspPath;

  private String formJspPath;

  /**
   * Sort position among tabs: lower first, ties ordered by label.
   */
  private int index;

  public ActivityWallFormItem(String property, String handlerJspPath, String formJspPath, int index) {
    super();
    this.property = property;
    this.handlerJspPath = handlerJspPath;
    this.formJspPath = formJspPath;
    this.index = index;
  }


  public String getFormJspPath() {
    return formJspPath;
  }

  public void setFormJspPath(String formJspPath) {
    this.formJspPath = formJspPath;
  }

  public String getProperty() {
    return property;
  }

  public void setProperty(String property) {
    this.property = property;
  }

  public String getLabel(String lang) {
    // The label is the translated value of the tab property itself.
    return JcmsUtil.glp(lang, getProperty(), new Object[0]);
  }

  /**
   * @return the key of the tab (used to encode active tab in the micro blog form handler)
   */
  public String getKey() {
    // "jcmsplugin.esn.activity.form-tab.message" gives "message". A property without the prefix
    // gives "", because substringAfter returns empty when the separator is absent.
    return StringUtils.substringAfter(getProperty(), ActivityWallManager.ACTIVITY_FORM_TAB_PROP_PREFIX);
  }

  public String getHandlerJspPath() {
    return handlerJspPath;
  }

  public void setHandlerJspPath(String handlerJspPath) {
    this.handlerJspPath = handlerJspPath;
  }

  public int getIndex() {
    return index;
  }
}
