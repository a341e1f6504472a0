/*
 * Represents a menu entry scoped to a workspace, usually bound to one portlet of that workspace.
 * The constructors fill different fields. One takes only a key, one takes explicit values, and two
 * take a portlet and a workspace and build a URL that filters on both. The label comes from the
 * portlet's display title, then its plain title, then the i18n value of the key. getDesktopUrl
 * handles two fixed keys first. Otherwise it links to the main category of the workspace's
 * collaborative space, so it needs both the portlet and the workspace to be set.
 */
package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DefaultSmartPhoneWSService implements SmartPhoneService {

  /**
   * Ability that hasApplicationAbility requires the portlet to have.
   */
  private static final String PORTLET_ABILITY_JCMSPLUGIN_COLLABORATIVESPACE_APPLICATION = "portlet.ability.jcmsplugin.collaborativespace.application";
  
  public static final String SERVICE_WS_PROP_PREFIX      = "jcmsplugin.smartphone.workspace-service.";
  
  /**
   * Virtual id resolved by getTypologyRoot. It is a package-private instance field, not a
   * constant.
   */
  String TYPOLOGY_ROOT_CAT_VID = "$id.jcmsplugin.collaborativespace.typology-root";

  protected Channel channel = Channel.getChannel();
  /** key to get i18n value */
  protected String key;
  
  /** Icon */
  protected String icon;
  
  /** URL */
  protected String url;
  
  protected String alias;
  
  /** service order */
  protected int order;
  
  /** Corresponding portlet */
  protected Portlet portlet;
  
  protected Workspace workspace;

  /**
   * Sets only key and icon. The URL stays null, the order stays 0 and the alias stays null, which
   * getAlias reports as "".
   */
  public DefaultSmartPhoneWSService(String key) {
    super();
    this.key       = key;
    this.icon      = channel.getProperty(key + SERVICE_ICON_PROP_SUFFIX);
  }
  
  /**
   * Manual constructor, to be used only for pre-defined SmartPhoneWorkspaceService
   */
  public DefaultSmartPhoneWSService(String key, String url, String icon, int order) {
    super();
    this.key   = key;
    this.icon  = icon;
    this.url   = url;
    this.order = order;
  }
  
  /**
   * If either argument is null, every field stays null, including key. getName and getDesktopUrl
   * then throw NullPointerException.
   */
  public DefaultSmartPhoneWSService(Portlet p, Workspace ws, String sourcePage) {
    
    if (p == null || ws == null) { return; }
    
    this.portlet  = p;
    // The key comes from the portlet's simple class name. A PortletQueryForeach portlet gives
    // "jcmsplugin.smartphone.workspace-service.PortletQueryForeach", and getName strips the prefix
    // back to "PortletQueryForeach".
    this.key      = SERVICE_WS_PROP_PREFIX + p.getClass().getSimpleName();
    this.workspace= ws;
    
    // An icon property specific to the application class takes precedence over the icon of the
    // service key. This constructor sets no order and no alias, so the order stays 0.
    String smiconProp = channel.getProperty("jcmsplugin.smartphone.workspace-application."+p.getClass().getSimpleName()+SERVICE_ICON_PROP_SUFFIX, "");
    if (Util.notEmpty(smiconProp)) {
      this.icon  = smiconProp;
    } else {
      this.icon     = channel.getProperty(key + SERVICE_ICON_PROP_SUFFIX);
      // A glyphicon name gets the "glyph:" prefix, so "glyphicon-star" becomes
      // "glyph:glyphicon-star". A null icon is left unchanged.
      if (this.icon != null && this.icon.startsWith("glyphicon")) {
        this.icon = "glyph:" + this.icon;
      }
    }

    // Ampersands are HTML-escaped, so the URL is meant for markup. Page "s.jsp", workspace "w1"
    // and portlet "p1" give "s.jsp?isWorkspaceFiltered=true&amp;workspaceId=w1&amp;portletId=p1".
    this.url      = sourcePage + 
                    "?isWorkspaceFiltered=true&amp;"+
                    "workspaceId="+ws.getId()+
                    "&amp;portletId="+p.getId();
  }
  
  public DefaultSmartPhoneWSService(Portlet p, Workspace ws) {
    
    if (p == null || ws == null) { return; }
    
    this.portlet  = p;
    this.key      = SERVICE_WS_PROP_PREFIX + p.getClass().getSimpleName();
    this.workspace= ws;
    
    String smiconProp = channel.getProperty("jcmsplugin.smartphone.workspace-application."+p.getClass().getSimpleName()+SERVICE_ICON_PROP_SUFFIX, "");
    if (Util.notEmpty(smiconProp)) {
      this.icon  = smiconProp;
    } else {
      this.icon     = channel.getProperty(key + SERVICE_ICON_PROP_SUFFIX);
      if (this.icon != null && this.icon.startsWith("glyphicon")) {
        this.icon = "glyph:" + this.icon;
      }
    }

    // Unlike the source-page constructor, the base URL here is read from the property named by the
    // key.
    String url = channel.getProperty(key);
    
    this.url      = url + 
                    "?isWorkspaceFiltered=true&amp;"+
                    "workspaceId="+ws.getId()+
                    "&amp;portletId="+p.getId();
    // Order defaults to 10000 and alias defaults to "" when their properties are absent.
    this.order    = channel.getIntegerProperty(key + SERVICE_ORDER_PROP_SUFFIX, 10000);
    this.alias    = channel.getProperty(key + SERVICE_ALIAS_PROP_SUFFIX,"");
  }
  
  @Override
  public boolean isEnabled(JcmsContext ctx) {
    // A service without a portlet is always enabled. With a portlet, ctx must be non-null, because
    // its logged member is checked for read access.
    if (this.getPortlet() != null) {
      return this.getPortlet().canBeReadBy(ctx.getLoggedMember());  
    }
    return true;
  }
  
  @Override
  public String getLabel(String lang) {
    // Default service label
    String label = "";
    
    // The display title of a skinable portlet wins when it is non-empty. Otherwise the portlet
    // title in that language is used, and the i18n value of the key is the last fallback.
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
  public String getIcon () {
    return icon;
  }
  
  @Override
  public String getUrl () {
    return url;
  }
  
  @Override
  public int getOrder () {
    return order;
  }
  
  @Override
  public String getKey () {
    return key;
  }
  
  @Override
  public String getName (){
    // Strips the workspace-service prefix. A key built by the manual or key-only constructor must
    // still start with that prefix, or substring returns the wrong text or throws.
    return getKey().substring(DefaultSmartPhoneWSService.SERVICE_WS_PROP_PREFIX.length());
  }
  
  @Override
  public String getAlias () {
    return Util.isEmpty(this.alias)? "":this.alias;
  }
  
  @Override
  public Portlet getPortlet() {
    return this.portlet;
  }
  
  @Override
  public String toString() {
    return "DefaultSmartPhoneWSService - "+this.getName();
  }
  
  @Override
  public String getDesktopUrl(Locale l) {
    // These two keys return fixed links before any workspace lookup. The hub shortcut is used only
    // while the CollaborativeSpace plugin is active; otherwise that key falls through to the
    // workspace path.
    if (this.key.equals("jcmsplugin.smartphone.workspace-service.search")) {
      return ResourceHelper.getQuery();
    } else if (this.key.equals("jcmsplugin.smartphone.service.workspace") && PluginManager.getPluginManager().isPluginActive("CollaborativeSpace")) {
      return channel.getProperty("shortcut.jcmsplugin.collaborativespace-hub.link");
    }
    
    // Returns null unless the workspace has a collaborative space and the portlet has the
    // application ability in a collaborative workspace.
    PortletCollection c = SmartPhoneManager.getInstance().getCollaborativeSpace(this.workspace);
    if (c == null || !hasApplicationAbility()) {
      return null;
    }
    
    Category root =  getCollaborativeSpaceRootCategory(c);
    if (root == null) {
      return null;
    }
    Map<String,String[]> params = new HashMap<>();
    // The portlet id and forceNoSmartPhone=true are added to the root category's display URL for
    // locale l.
    params.put("portlet", new String[]{this.portlet.getId()});
    params.put("forceNoSmartPhone", new String[]{"true"});
    return URLUtils.buildUrl(root.getDisplayUrl(l), params);
  }
  
  
  /**
   * It is used to get the CollaborativeSpace application main category when a getDisplayUrl method
   * is called. 
   */
  public Category getCollaborativeSpaceRootCategory(PortletCollection pc) {
    Category typRootCategory = getTypologyRoot();
    
    // Find the default category which doesn't belongs to the Category typology
    for (Category cat : pc.getCategorySet()) {
      // Returns the first category of the collection that is neither the typology root nor below
      // it. When several qualify, the iteration order of the set decides which one.
      if(cat != typRootCategory && !cat.hasAncestor(typRootCategory)) {
        return cat;
      }
    }
    return null;
  }

  /** 
   * Returns the category having id $id.jcmsplugin.collaborativespace.typology-root, used as the typology root
   * to deduce the default CollaborativeSpace application category
   */
  public Category getTypologyRoot() {
    return Channel.getChannel().getCategory(TYPOLOGY_ROOT_CAT_VID);
  }
  
  public boolean hasApplicationAbility(){
    // The manual and key-only constructors leave both portlet and workspace null. This check
    // returns false for them before the workspace is dereferenced.
    if(this.portlet == null){
      return false;
    }
    if (!this.workspace.isCollaborativeSpace()){
      return false;
    }
    return this.portlet.hasAbility(PORTLET_ABILITY_JCMSPLUGIN_COLLABORATIVESPACE_APPLICATION);
  }
}
