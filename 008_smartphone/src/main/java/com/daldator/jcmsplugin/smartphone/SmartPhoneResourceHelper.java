package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

/**
 * Resource helper
 */
public class SmartPhoneResourceHelper implements JPropertiesListener {

  /** Channel */
  private static Channel channel = Channel.getChannel();

  /** Index file*/
  public static final String INDEX = "jcmsplugin.smartphone.resource.index";
  
  /** Workspace File*/
  public static final String WORKSPACE_LISTVIEW = "jcmsplugin.smartphone.resource.workspace-listview";
  
  /**  Service menu */
  public static final String SERVICE_DRAWER = "jcmsplugin.smartphone.resource.service-drawer";

  /**
   * Values are read on every call and nothing is cached, so there is nothing to reload.
   */
  @Override
  public void propertiesChange(JProperties newProperties) {
    
  }
  
  /**
   * Return index file
   */
  public static String getIndex() {
    // Returns "" when the property is not set.
    return channel.getProperty(INDEX,"");
  }
  
  /**
   * Return menu service
   * @return the service drawer resource
   */
  public static String getIndexServiceDrawer() {
    return channel.getProperty(SERVICE_DRAWER,"");
  }
}
