/*
 * Builds a menu service from channel properties that the constructor reads once, all derived from
 * the key. The key itself gives the URL, and key+".icon", key+".desktopUrl" and key+".order" give
 * the icon, the desktop link and the sort position. Services of this class are always enabled and
 * take their label from the i18n lookup of the key. Subclasses override isEnabled and getUrl to
 * add conditions or fixed pages.
 */
package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DefaultSmartPhoneService implements SmartPhoneService {

  /**
   * Field initializers run before the constructor body, so the channel is already set when the
   * constructor reads properties from it.
   */
  protected Channel channel = Channel.getChannel();
  
  /** key to get i18n value */
  protected String key;
  
  /** Icon */
  protected String icon;
  
  /** URL */
  protected String url;
  
  /** deskop URL (ie. desktop link) */
  protected String  desktopUrl;
  
  /** flag friendly to guest */
  protected boolean isGuest;
  
  /** service order */
  protected int order;
  
  /** corresponding Portlet, if any (should be null here) */
  protected Portlet portlet;
  
  /**
   * Instantiates a new default smart phone service.
   *
   * @param key
   *          the key
   */
  public DefaultSmartPhoneService(String key) {
    super();
    
    this.key       = key;
    this.icon      = channel.getProperty(key + SERVICE_ICON_PROP_SUFFIX);
    this.url       = channel.getProperty(key);
    this.desktopUrl= channel.getProperty(key + SERVICE_DESKTOPURL_PROP_SUFFIX,"");
    // A missing order property gives 10000, which places the service after any service configured
    // with a smaller order value.
    this.order     = channel.getIntegerProperty(key + SERVICE_ORDER_PROP_SUFFIX, 10000);
  }
  
  @Override
  public boolean isEnabled (JcmsContext ctx) {
    return true;
  }
  
  @Override
  public String getLabel (String lang) {
    return JcmsUtil.glp(lang, key);
  }
  
  @Override
  public String getIcon(){
    return icon;
  }
  
  @Override
  public String getUrl(){
    return url;
  }
  
  @Override
  public int getOrder(){
    return order;
  }
  
  @Override
  public String getKey(){
    return key;
  }
  
  @Override
  public String getName (){
    // Strips the "jcmsplugin.smartphone.service." prefix, so the key
    // "jcmsplugin.smartphone.service.search" gives "search". A key shorter than the prefix throws
    // StringIndexOutOfBoundsException.
    return getKey().substring(SERVICE_PROP_PREFIX.length());
  }
  
  @Override
  public String getAlias(){
    return "";
  }
  
  @Override
  public Portlet getPortlet() {
    return null;
  }
  
  @Override
  public String getDesktopUrl(Locale l) {
    // When no desktopUrl property is set, the default "" yields null, so the service has no
    // desktop link. Otherwise forceNoSmartPhone=true is added to the URL.
    if (Util.isEmpty(desktopUrl)) {
      return null;
    }
    Map<String,String[]> params = new HashMap<>();
    params.put("forceNoSmartPhone", new String[]{"true"});
    return URLUtils.buildUrl(desktopUrl, params);
  }
}
