/*
 * Sets up the smartphone portal data after the store is loaded: a default WYSIWYG portlet, a
 * mobile navigation root category with a home child, and a default smartphone portal filed under
 * that home category. Each step first reads a channel property holding the object's id and does
 * nothing when it is set, which keeps creation to a single time. New ids are collected in one
 * JProperties and saved together at the end. Only the main leader channel does this work, and the
 * other two lifecycle hooks do nothing.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import generated.PortletWYSIWYG;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class SmartPhonePortalChannelListener extends ChannelListener {
/**
   * Constant for the name property of the mobile generic/root category (used
   * for navigation).
   */
  private static final String NAME_PROPERTY  = "$id.jcmsplugin.smartphone.category.nav-root.name";
  
  /**
   * Constant for the name property of the mobile home category (used for
   * navigation).
   */
  private static final String NAME_HOME_PROPERTY  = "$id.jcmsplugin.smartphone.category.nav-root-home.name";
  
  /**
   * Constants for the smartphone portal properties
   */
  private static final String PORTAL_DEFAULT_STRUCTURE_PROP = "jcmsplugin.smartphone.portal.default-portal.structure";
  private static final String PORTAL_DEFAULT_TITLE_PROP     = "jcmsplugin.smartphone.portal.default-portal.title";
  private static final Logger LOGGER  = Logger.getLogger(SmartPhonePortalChannelListener.class);
  
  // Properties for the default WYSIWYG portlet.
  private static final String PORTAL_DEFAULT_WYSIWYG_TITLE_PROP = "jcmsplugin.smartphone.portal.default-wysiwyg.title";
  private static final String PORTAL_DEFAULT_WYSIWYG_CONTENT_PROP = "jcmsplugin.smartphone.portal.default-wysiwyg.content";
  
  @Override
  public void handleFinalize() { }
  
  @Override
  public void initBeforeStoreLoad() throws Exception { }
  
  @Override
  public void initAfterStoreLoad() throws Exception {
    Channel channel = Channel.getChannel();
    // Channels that are not the main leader return here, leaving creation to the main leader.
    if (!channel.isMainLeader()) {
      return;
    }

    JProperties props = new JProperties();
    
    initWysiwygPortlet(props);
    
    // The home category comes back only when both categories were created on this run; otherwise
    // null is passed to the portal step.
    Category mobileHomeCategory = initDefaultNavigationCategory(props);
    initDefaultPortal(props, mobileHomeCategory);

    // Skipped when nothing was created, so properties are written only on a run that created
    // something.
    if (Util.notEmpty(props)) {
      channel.updateAndSaveProperties(props);
    }
  }
  
  private Category initDefaultNavigationCategory(JProperties props) {
    Channel channel = Channel.getChannel();
    // Ensure the mobile navigation category exists or else create it.
    String categoryId = channel.getProperty("$id.jcmsplugin.smartphone.category.nav-root", "");
    // An existing root id makes this return null without looking up the home category, so
    // initDefaultPortal then receives null.
    if(Util.notEmpty(categoryId)) {
      return null;
    }
    
    // Create the root category.
    Category category = new Category();
    // Names come from the "data."-prefixed language key: the channel language supplies the main
    // name, and the language map fills the multilingual names.
    String key = "data." + NAME_PROPERTY;
    String name = JcmsUtil.glp(channel.getLanguage(), key);
    HashMap<String,String> names = (HashMap<String,String>)JcmsUtil.getJcmsLanguageMap(key);
    category.setName(channel.getLanguage(), name);
    category.setNameML(names);
    category.setParent(channel.getRootCategory());
    category.setAuthor(channel.getDefaultAdmin());
    // Created as the default admin. On failure a warning is logged and no property is recorded, so
    // the next startup tries again.
    ControllerStatus status = category.checkAndPerformCreate(channel.getDefaultAdmin());
    if (status.hasFailed()) {
      LOGGER.warn("Category root " + category + " creation failed: "+ status.getMessage(channel.getLanguage()));
      return null;
    }
    // The root id is recorded before the home category is attempted, so if the home category fails
    // the root stays saved and later runs skip both.
    props.put("$id.jcmsplugin.smartphone.category.nav-root", category.getId()); 
    
    // Create the home category.
    Category categoryHome = new Category();
    String keyHome = "data." + NAME_HOME_PROPERTY;
    String nameHome = JcmsUtil.glp(channel.getLanguage(), keyHome);
    HashMap<String,String> namesHome = (HashMap<String,String>)JcmsUtil.getJcmsLanguageMap(keyHome);
    categoryHome.setName(channel.getLanguage(), nameHome);
    categoryHome.setNameML(namesHome);
    // The home category is a direct child of the new root.
    categoryHome.setParent(category);
    categoryHome.setAuthor(channel.getDefaultAdmin());
    ControllerStatus statusHome = categoryHome.checkAndPerformCreate(channel.getDefaultAdmin());
    if (statusHome.hasFailed()) {
      LOGGER.warn("Category root " + categoryHome + " creation failed: "+ statusHome.getMessage(channel.getLanguage()));
      return null;
    }
    props.put("$id.jcmsplugin.smartphone.category.nav-root-home", categoryHome.getId()); 
    
    return categoryHome;
  }
  
  private void initWysiwygPortlet(JProperties props) {
    Channel channel = Channel.getChannel();
    String wysiwygPortletId = channel.getProperty("$id.jcmsplugin.smartphone.portal.default-wysiwyg-portlet", "");
    if (Util.notEmpty(wysiwygPortletId)) {
      return;
    }
    
    String title = JcmsUtil.glp(channel.getLanguage(), PORTAL_DEFAULT_WYSIWYG_TITLE_PROP);
    HashMap<String,String> titles = (HashMap<String,String>)JcmsUtil.getJcmsLanguageMap(PORTAL_DEFAULT_WYSIWYG_TITLE_PROP);
    
    String content = JcmsUtil.glp(channel.getLanguage(), PORTAL_DEFAULT_WYSIWYG_CONTENT_PROP);
    HashMap<String,String> contents = (HashMap<String,String>)JcmsUtil.getJcmsLanguageMap(PORTAL_DEFAULT_WYSIWYG_CONTENT_PROP);
    
    PortletWYSIWYG portletWysiwyg = new PortletWYSIWYG();
    portletWysiwyg.setTitle(title);
    portletWysiwyg.setTitleML(titles);
    portletWysiwyg.setWysiwyg(content);  
    portletWysiwyg.setWysiwygML(contents);
    portletWysiwyg.setAuthor(channel.getDefaultAdmin());
    // No status is checked here; the portlet id is stored straight after performCreate.
    portletWysiwyg.performCreate(channel.getDefaultAdmin());

    props.put("$id.jcmsplugin.smartphone.portal.default-wysiwyg-portlet", portletWysiwyg.getId());
  }

  private void initDefaultPortal(JProperties props, Category mobileHomeCategory) {
    Channel channel = Channel.getChannel();
    String defaultPortalId = channel.getProperty("$id.jcmsplugin.smartphone.portal.default-portal", "");
    if(Util.notEmpty(defaultPortalId)) {
      return;
    }

    try {
      String title = JcmsUtil.glp(channel.getLanguage(), PORTAL_DEFAULT_TITLE_PROP);
      HashMap<String,String> titles = (HashMap<String,String>)JcmsUtil.getJcmsLanguageMap(PORTAL_DEFAULT_TITLE_PROP);
      // The portal class is resolved by name through the channel, instantiated reflectively and
      // cast so that setStructure can be called. The three caught exceptions come from this lookup
      // and instantiation.
      AbstractSmartPhonePortal smartPhonePortal = (AbstractSmartPhonePortal) channel.getClass("SmartPhonePortal").newInstance();
      smartPhonePortal.setTitle(title);
      smartPhonePortal.setTitleML(titles);
      smartPhonePortal.setAuthor(channel.getDefaultAdmin());
      // The structure is read from PORTAL_DEFAULT_STRUCTURE_PROP without a fallback value.
      smartPhonePortal.setStructure(channel.getProperty(PORTAL_DEFAULT_STRUCTURE_PROP));
      // mobileHomeCategory is null here when the categories already existed or failed to be
      // created.
      smartPhonePortal.addCategory(mobileHomeCategory);
      smartPhonePortal.performCreate(channel.getDefaultAdmin());
      
      props.put("$id.jcmsplugin.smartphone.portal.default-portal", smartPhonePortal.getId());
    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
      // Failure is only logged; the property stays unset, so the next startup tries again.
      LOGGER.warn("Could not create mobile default portal", e);
    } 
  }
}
