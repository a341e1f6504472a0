package com.daldator.jcmsplugin.categoryrights.controller;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.util.Map;

/**
 * This class embeds utilities methods for data controllers implemented in
 * category rights plugin
 * 
 */
class CrpDataControllerUtils {

  /**
   * The channel is captured once, when this class is loaded.
   */
  private static Channel CHANNEL = Channel.getChannel();
  
  /**
   * @return <code>true</code> if the edition takes place in the explorer
   */
  static boolean isInExplorer() {
    // Outside a servlet request this gives false. A missing or non-boolean attribute also gives
    // false.
    return CHANNEL.getCurrentServletRequest() != null && Util.toBoolean(CHANNEL.getCurrentServletRequest().getAttribute("isExplorer"), false);
  }
  
  /** 
   * @return true when context param is not null and receive a "move" action.
   */
  static boolean isExplorerMoveAction(Map context) {
    // A null context gives false.
    return context != null && "move".equals(context.get("explorer-action"));
  }
}
