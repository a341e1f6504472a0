/*
 * Menu entry for workspaces, enabled only when the CollaborativeSpacePlugin is present and
 * initialized. Its URL is a fixed JSP rather than the property value read by the parent
 * constructor.
 */
package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;

public class WorkspaceSmartPhoneService extends DefaultSmartPhoneService {

  /**
   * Instantiates a new workspace smart phone service.
   *
   * @param key
   *          the key
   */
  public WorkspaceSmartPhoneService(String key) {
    super(key);
  }
  
  @Override
  public boolean isEnabled(JcmsContext ctx) {
    Plugin cp = PluginManager.getPluginManager().getPlugin("CollaborativeSpacePlugin");
    // An absent plugin gives false instead of throwing.
    return cp==null?false:cp.isInitialized();
  }
  
  @Override
  public String getUrl() {
    return "plugins/SmartPhonePlugin/jsp/service/workspace/workspace.jsp";
  }
}
