/*
 * Form handler that exposes the member menu items to pages. It marks as active the tab whose name
 * matches the first item of the index-sorted set, which is the item with the lowest index.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcmsplugin.smartphone.SmartPhoneMemberMenuManager.MemberMenuItem;
import com.daldator.util.Util;

import java.util.Set;

public class SmartPhoneMemberMenuDisplayHandler extends JcmsFormHandler {

  public Set<MemberMenuItem> getMenuItems() {
    return SmartPhoneMemberMenuManager.getInstance().getMenuItems();
  }

  /**
   * Returns true if <code>item</code> is the active tab (default one).
   */
  public boolean isActiveTab(MemberMenuItem item) {
    if (item == null) return false;
    return Util.getFirst(SmartPhoneMemberMenuManager.getInstance().getMenuItems()).getName().equals(item.getName());
  }

}
