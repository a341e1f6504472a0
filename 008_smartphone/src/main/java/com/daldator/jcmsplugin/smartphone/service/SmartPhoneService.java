package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.portlet.Portlet;

import java.util.Locale;

/**
 * Services that are displayed in the app menu
 */
public interface SmartPhoneService {

  /** Prefix to get the services */
  public static final String SERVICE_PROP_PREFIX = "jcmsplugin.smartphone.service.";
  
  /** Suffix to get the icon from services */
  public static final String SERVICE_ICON_PROP_SUFFIX = ".icon";
  
  /** Suffix to get the deskUrl from a service (optional) */
  public static final String SERVICE_DESKTOPURL_PROP_SUFFIX = ".desktopUrl";

  /** Suffix to get the order of a service */
  public static final String SERVICE_ORDER_PROP_SUFFIX = ".order";
  
  /** Suffix to get the page title if any (should be the same as getLabel) */
  public static final String SERVICE_ALIAS_PROP_SUFFIX = ".alias";
  
  /** Suffix to get a boolean indicating if a service is available to GUEST */
  public static final String SERVICE_GUEST_PROP_SUFFIX = ".guest";
  
  /**
   * helps to know if the service can be enabled in the current context
   * @param ctx web context
   * @return true if it can be, false if it cannot be
   */
  public boolean isEnabled(JcmsContext ctx);
  
  /**
   * helps to get the service internationalized label
   * @param lang lang of the label, should not be null
   * @return the service label internationalized
   */
  public String getLabel(String lang);
  
  /**
   * helps to get the service icon URL.
   * it could also be a glyphicon name.
   * @return the service icon URL
   */
  public String getIcon();
  
  
  /**
   * helps to get the service pointed URL.
   * @return the service pointed URL
   */
  public String getUrl();
  
  
  /**
   * helps to get the service order to display properly in the app menu
   * @return	 the service order
   */
  public int getOrder();
  
  
  /**
   * helps to get the service key, used to perform lookup
   * @return the service key
   */
  public String getKey();
  
  /**
   * helps to get the service name, could be used as an id
   * @return the service name
   */
  public String getName();
  
  /**
   * Helps to get the alias for the service
   * @return the service alias if any
   */
  public String getAlias();
  
  /**
   * To get a Portlet if any associated with this service
   * @return a Portlet, null if none
   */
  public Portlet getPortlet();
  
  /**
   * @return optional desktop URL
   */
  public String getDesktopUrl(Locale l);

}
