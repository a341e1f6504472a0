/*
 * Menu entry for recent history that keeps the key-derived icon, label and order. It is enabled
 * purely by the global RecentHistoryManager setting, whatever the context, and always points to a
 * fixed JSP.
 */
package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.recenthistory.RecentHistoryManager;

public class RecentHistorySmartPhoneService extends DefaultSmartPhoneService {

  private static final String RECENTHISTORY_SERVICE_JSP = "plugins/SmartPhonePlugin/jsp/service/recenthistory/recenthistory.jsp";
  
  /**
   * Instantiates a new recent history smart phone service.
   *
   * @param key
   *          the key
   */
  public RecentHistorySmartPhoneService(String key) {
    super(key);
  }
  
  @Override
  public boolean isEnabled(JcmsContext ctx) {
    // The context, even a null one, is ignored.
    return RecentHistoryManager.getInstance().isRecentHistoryEnabled();
  }
  
  @Override
  public String getUrl() {
    return RECENTHISTORY_SERVICE_JSP;
  }

}
