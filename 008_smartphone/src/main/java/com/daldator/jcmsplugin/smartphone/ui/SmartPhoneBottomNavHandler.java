/*
 * Gives a page the manager's bottom navigation items, sorted by index, and marks an item active
 * when the current request URL ends with that item's URL.
 */
package com.daldator.jcmsplugin.smartphone.ui;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.ServletUtil;

import java.util.Set;

/**
 * Form handler exposing the bottom navigation items.
 */
public class SmartPhoneBottomNavHandler extends JcmsFormHandler {

  public Set<SmartPhoneBottomNavManager.BottomNavItem> getItems() {
    return SmartPhoneBottomNavManager.getInstance().getItems();
  }

  public boolean isActive(SmartPhoneBottomNavManager.BottomNavItem item) {
    // Suffix match: an item URL "home" also matches a request ending in "myhome".
    return ServletUtil.getUrl(getRequest()).endsWith(item.getUrl());
  }

}
