package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.context.JcmsContext;

/**
 * Menu service shown only to administrators. Its page is fixed rather than read from properties.
 */
public class AdminSmartPhoneService extends DefaultSmartPhoneService {

  /**
   * Instantiates a new admin smart phone service.
   *
   * @param key
   *          the key
   */
  public AdminSmartPhoneService(String key) {
    super(key);
  }

  @Override
  public boolean isEnabled(JcmsContext ctx) {
    // A null context counts as not admin, so the service is hidden.
    return ctx != null && ctx.isAdmin();
  }

  @Override
  public String getUrl() {
    return "plugins/SmartPhonePlugin/jsp/service/admin/admin.jsp";
  }
}
