package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.util.Util;

/**
 * Service displaying the latest news of a portlet
 */
public class NewsSmartPhoneService extends DefaultSmartPhoneService {
  
  
  /**
   * Instantiates a new news smart phone service.
   *
   * @param key
   *          the key
   * @param portlet
   *          the news portlet
   */
  public NewsSmartPhoneService(String key, Portlet portlet) {
    super(key);
    // The portlet may be null; isEnabled then returns false.
    this.portlet = portlet;
  }
  
  @Override
  public boolean isEnabled (JcmsContext ctx) {
    if (!super.isEnabled(ctx)) { return false; }
    // ctx must be non-null once the base check passes.
    return getPortlet()!=null && getPortlet().canBeReadBy(ctx.getLoggedMember());
  }
  
  @Override
  public Portlet getPortlet() {
    return this.portlet;
  }
  
  @Override
  // For this specific case, we want to have a title based on the portlet instead of default specific service title.
  public String getLabel(String lang) {
    
    // Default service label
    String label = "";
    
    // Every news service shares one key, so the portlet titles are what tell them apart; the key's
    // label is only the last fallback.
    if (this.portlet != null && this.portlet instanceof PortletSkinable) {
      label = ((PortletSkinable) this.portlet).getDisplayTitle(lang, true);
      if (Util.notEmpty(label)) {
        return label;
      }
    }
    
    if (this.portlet != null && Util.notEmpty(this.portlet.getTitle(lang))) {
      return this.portlet.getTitle(lang);
    }   
      
    return JcmsUtil.glp(lang, key);
  }
  
  @Override
  public String getUrl() {
    // Throws NullPointerException with no portlet attached; isEnabled is false in that case.
    return "plugins/SmartPhonePlugin/jsp/service/news/news.jsp?portletId="+getPortlet().getId();
  }
}
