package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcmsplugin.smartphone.json.SmartPhonePortalMapping;
import com.daldator.jcmsplugin.smartphone.json.SmartPhonePortletMapping;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalActionResult.SmartPhonePortalActionStatus;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;
import generated.SmartPhonePortal;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.Order;

/**
 * Manages mobile portals: the cached default portal and navigation roots, per-department portal
 * preferences, and the JSON structure history kept as SmartPhonePortalStructure rows next to the
 * published structure field.
 */
public class SmartPhonePortalManager implements JPropertiesListener {
   
  /** The Constant CAN_ADMINISTRATE_MOBILE_PORTALS_ACL. */
  public static final String CAN_ADMINISTRATE_MOBILE_PORTALS_ACL = "plugins/jmobile/can-administrate-mobile-portals";
  
  /** The template usage name. */
  public static final String TEMPLATE_USAGE_NAME = "jmobile";
    
  /** The Constant SMARTPHONE_PORTAL_MAPPING_EXTRA_INFO_KEY key to access portal mapping information, present into portal extra info map. */
  public static final String SMARTPHONE_PORTAL_MAPPING_EXTRA_INFO_KEY = "daldator.jcmsplugin.smartphone.portalMapping";
  
  /** The logger. */
  private static final Logger LOGGER = Logger.getLogger(SmartPhonePortalManager.class);
    
  /** The singleton of the manager. */
  private static final SmartPhonePortalManager SINGLETON = new SmartPhonePortalManager();
    
  /** The OK action. */
  public static final SmartPhonePortalActionResult OK_ACTION = new SmartPhonePortalActionResult(SmartPhonePortalActionStatus.OK);
       
  /** The Constant PORTLET_REQUEST_ATTRIBUTE_NAME. */
  public static final String PORTLET_REQUEST_ATTRIBUTE_NAME = "jcmsplugin.smartphone.portlet";
  
  /** The Constant NAVIGATION_ROOT_VID_PROP. */
  public static final String NAVIGATION_ROOT_VID_PROP = "$id.jcmsplugin.smartphone.category.nav-root";
  
  /**
   * Id of the category the root of "home page".
   */
  public static final String NAVIGATION_ROOT_HOME_VID_PROP = "$id.jcmsplugin.smartphone.category.nav-root-home";
  
  /** The Constant SMARTPHONE_DEFAULT_PORTAL. */
  public static final String SMARTPHONE_DEFAULT_PORTAL = "$id.jcmsplugin.smartphone.portal.default-portal";
    
  /** The Constant PORTLET_TYPE_PREFIX_PROP. */
  private static final String PORTLET_TYPE_PREFIX_PROP = "jportal.portlet-type.";
  
  /** The Constant PORTLET_TYPE_ICON_SUFFIX_PROP. */
  private static final String PORTLET_TYPE_ICON_SUFFIX_PROP = "icon";
  
  /** The Constant PORTLET_TYPE_INDEX_SUFFIX_PROP. */
  private static final String PORTLET_TYPE_INDEX_SUFFIX_PROP = "index";
  
  /**
   * Prefix of the member preference key holding a department's portal id, e.g. department "abc"
   * gives "smartphone.mobile.portal.department.pref.abc".
   */
  private static final String MOBILE_PORTAL_DEPARTMENT_PREF = "smartphone.mobile.portal.department.pref.";
  
  /** The blacklisted portlet class set. */
  private Set<Class<? extends Portlet>> blacklistedPortletClassSet = new HashSet<Class<? extends Portlet>>();
  
  /** The navigation root. */
  private Category navigationRoot;
  
  /** The navigation root for the category containing editorial news */
  private Category navigationRootHome;
  
  /**
   * The smart phone default portal.
   */
  private SmartPhonePortal smartPhoneDefaultPortal;
  
  /**
   * Instantiates a new SmartPhonePortalManager.
   */
  private SmartPhonePortalManager() {
    // The singleton is built when the class loads, so Channel.getChannel() must already be usable
    // at that point.
    init();
  }
  
  /**
   * Gets the one and only instance of SmartPhonePortalManager.
   *
   * @return the SmartPhonePortalManager instance
   */
  public static SmartPhonePortalManager getInstance() {
    return SINGLETON;
  }
    
  /* (non-Javadoc)
   * @see com.daldator.util.JPropertiesListener#propertiesChange(com.daldator.util.JProperties)
   */
  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }
  
  /**
   * Inits the manager.
   */
  private void init() {
    // Properties are read before the listener is registered, so the cached fields are set before
    // any change notification can refresh them.
    initProperties();
    initBlackList();
    Channel.getChannel().addPropertiesListener(this);
  }
  
  /**
   * Inits the properties.
   */
  private void initProperties() {
    // Smartphone default portal
    Channel channel = Channel.getChannel();
    // Cached here and refreshed on every property change; getDefaultPortal() returns null when the
    // property is unset or does not resolve to a publication.
    smartPhoneDefaultPortal = (SmartPhonePortal) channel.getPublication(channel.getProperty(SMARTPHONE_DEFAULT_PORTAL));

    // Init navigation root property
    navigationRoot = channel.getCategory(NAVIGATION_ROOT_VID_PROP);
    navigationRootHome = channel.getCategory(NAVIGATION_ROOT_HOME_VID_PROP);
  }
  
  /**
   * Init blacklist.
   */
  private void initBlackList() {
    // The property is a space-separated list of class names; empty tokens are skipped, and names
    // that do not resolve to a class are logged and left out.
    for(String portletClassName : Util.split(Channel.getChannel().getProperty("jportal.portlet-type.blacklist"), " ")) {
      if(Util.isEmpty(portletClassName)) continue;
      try {
        Class portletType = Channel.getChannel().getClass(portletClassName);
        blacklistedPortletClassSet.add(portletType);
      }
      catch(ClassNotFoundException e) {
        LOGGER.warn("Cannot instanciate class " + portletClassName + " for jportal blacklist.");
      }
    }
  }
  
  /**
   * Gets the default portal.
   *
   * @return the default portal
   */
  public SmartPhonePortal getDefaultPortal() {
    return smartPhoneDefaultPortal;
  }
    
  /**
   * Gets the navigation root.
   *
   * @return the navigation root
   */
  public Category getNavigationRoot() {
    return navigationRoot;
  }

  /**
   * Gets the navigation root for the category containing editorial news 
   *
   * @return category containing editorial news 
   */
  public Category getNavigationRootHome() {
    return navigationRootHome;
  }

  /**
   * Gets the smartphone portal from preference.
   *
   * @param departmentId the department id
   * @return the smartphone portal from preference
   */
  public SmartPhonePortal getSmartphonePortalFromPreference(String departmentId) {
    // The stored value is a portal id. An empty preference yields null rather than a lookup.
    String portalId = MemberPreferenceManager.getInstance().getDefaultPreference(MOBILE_PORTAL_DEPARTMENT_PREF + departmentId);
    return Util.isEmpty(portalId) ? null : (SmartPhonePortal) Channel.getChannel().getData(SmartPhonePortal.class, portalId);
  }
  
  /**
   * Update the default portal.
   *
   * @param portalId the portal id
   */
  public void updateDefaultPortal(String portalId) {
    Channel channel = Channel.getChannel();
    JProperties prop = new JProperties();
    prop.put(SMARTPHONE_DEFAULT_PORTAL, portalId);
    // Persists the new id in the channel properties.
    channel.updateAndSaveProperties(prop);

    // Memorize new default in local var
    smartPhoneDefaultPortal = (SmartPhonePortal) channel.getPublication(channel.getProperty(SMARTPHONE_DEFAULT_PORTAL));
  }
  
  /**
   * Save smartphone portal in preference.
   *
   * @param departmentId the department id
   * @param portalId the portal id
   */
  public void saveSmartphonePortalInPreference(String departmentId, String portalId) {
    // A null department would build a key ending in "null", so nothing is saved.
    if (departmentId == null) {
      return;
    }
    MemberPreferenceManager.getInstance().saveDefaultPreference(MOBILE_PORTAL_DEPARTMENT_PREF + departmentId, portalId);
  }

  /**
   * Save the new portal structure.
   *
   * @param sp the smartphone portal
   * @param mapping the structure mapping
   * @param member the member
   * @return the controller status
   */
  public ControllerStatus savePortalStructure(SmartPhonePortal sp, SmartPhonePortalMapping mapping, Member member) {
    // Every call creates a new structure row rather than updating one, so earlier structures stay
    // as history; getPortalStructure(portal, true) picks the newest by cdate.
    if(member == null || sp == null) {
      return ControllerStatus.FORBIDDEN;
    }
    
    // Save the json structure into db
    String jsonBlocks = SmartPhonePortalUtils.portalMappingToJson(mapping);
    
    SmartPhonePortalStructure structure = new SmartPhonePortalStructure();
    structure.setJsonStructure(jsonBlocks);
    structure.setAuthor(member);
    structure.setSmartPhonePortalId(sp.getId());
    ControllerStatus status = structure.checkAndPerformCreate(member);
    
    if(status.hasFailed()) {
      LOGGER.warn("Could not save SmartPhonePortalStructure for JPortal " + sp.getId() + " : " + status);
    }
    
    return status;
  }  

  /**
   * Save the new portal structure.
   *
   * @param sp the SmartPhonePortal
   * @param jsonMapping the json representation of structure mapping
   * @param member the member
   * @return the SmartPhonePortalActionResult
   */
  public SmartPhonePortalActionResult savePortalStructure(SmartPhonePortal sp, String jsonMapping, Member member) {
    if (member == null || sp == null) {
      SmartPhonePortalActionResult res = new SmartPhonePortalActionResult();
      res.setActionStatus(SmartPhonePortalActionStatus.ERROR);
      res.setMessage("Missing parameters to save portal structure");
      return res;
    }
    
    if (!Channel.getChannel().isDataWriteEnabled()) {
      SmartPhonePortalActionResult res = new SmartPhonePortalActionResult();
      res.setActionStatus(SmartPhonePortalActionStatus.ERROR);
      res.setMessage(JcmsUtil.glp(member.getLanguage(), "jportal.edition.save-structure.msg.write-disabled"));
      return res;
    }
    
    // A null mapping means the JSON could not be parsed; nothing is saved in that case.
    SmartPhonePortalMapping mapping = SmartPhonePortalUtils.jsonToPortalMapping(jsonMapping);
    
    if (mapping == null) {
      SmartPhonePortalActionResult res = new SmartPhonePortalActionResult();
      res.setActionStatus(SmartPhonePortalActionStatus.ERROR);
      res.setMessage("Could not parse given json");
      return res;
    }
    
    // Structure saved
    ControllerStatus status = savePortalStructure(sp, mapping, member);
    
    if (status.hasFailed()) {
      SmartPhonePortalActionResult res = new SmartPhonePortalActionResult();
      res.setActionStatus(SmartPhonePortalActionStatus.ERROR);
      res.setMessage("Could not save portal structure");
      return res;
    }
    
    return OK_ACTION;
  }
  
  /**
   * Publish jmobile portal.
   * 
   * @param portal the portal
   * @param customTitle the custom title to save
   * @param member the member that made the query
   * @param parameters the parameters
   * @param pstatus the portal status
   * @param categories the portal categories
   * @param pDate the portal publication date
   * @return the controller status
   */
  public ControllerStatus publishSmartphonePortal(SmartPhonePortal portal, String customTitle, Member member, Map<String, Object> parameters, int pstatus, Category[] categories, Date pDate) {
    // Builds an update instance carrying the newest saved structure, categories, status, date and
    // portlets, then writes it only after the structure row is marked published.
    ControllerStatus status = new ControllerStatus();
    if(portal == null) {
      return ControllerStatus.FORBIDDEN;
    }
    String css = "";
    try {
      // true: the newest saved structure is published, not the structure already on the portal.
      SmartPhonePortalMapping portalMapping = getPortalMapping(portal, true);
      
      // Get all portlets
      List<Portlet> impactedPortlets = getAllPortlets(portal, portalMapping);
      
      SmartPhonePortal newUpdatedPortal = (SmartPhonePortal) portal.getUpdateInstance();
      // The css field is always cleared on publication.
      newUpdatedPortal.setFieldValue("css", css);
      
      // Set the structure
      newUpdatedPortal.setStructure(SmartPhonePortalUtils.portalMappingToJson(portalMapping));
      
      // Set portal state
      newUpdatedPortal.setCategories(categories);
      newUpdatedPortal.setPstatus(pstatus);
      newUpdatedPortal.setPdate(pDate);
      
      // Set the portal portlets
      if(impactedPortlets.size() > 0) {
        newUpdatedPortal.setPortlets(impactedPortlets.toArray(new Portlet[impactedPortlets.size()]));
      }
      else {
        newUpdatedPortal.setPortlets(null);
      }
      
      // The returned status comes from this check alone. The portal is written only when a
      // persisted structure exists and marking it published succeeds.
      status = newUpdatedPortal.checkUpdate(member, parameters);
      if(status.isOK()) {
        SmartPhonePortalStructure portalStructure = getPortalStructure(portal, true);
        
        // isDBData() separates a stored history row from the transient wrapper built from the
        // portal's published field, which cannot be updated.
        if(portalStructure != null && portalStructure.isDBData()) {
          // Update base structure published flag to true
          portalStructure.setPublished(true);
          portalStructure.setCustomTitle(customTitle);
          if (portalStructure.checkAndPerformUpdate(member).isOK()) {
            // Update extra info into new portal
            portal.setExtraInfo(SMARTPHONE_PORTAL_MAPPING_EXTRA_INFO_KEY, SmartPhonePortalUtils.jsonToPortalMapping(newUpdatedPortal.getStructure()));
            newUpdatedPortal.performUpdate(member, parameters);
          }
        }
      }
      
      return status;
    }
    catch (NoSuchFieldException e) {
      LOGGER.error("Couldn't publish Smartphone Portal", e);
      return ControllerStatus.FORBIDDEN;
    }
  }

  /**
   * Can update portal javascript or CSS.
   *
   * @param member the member
   * @return true, if successful
   */
  public boolean canUpdateSmartphonePortalJavascriptAndCss(Member member) {
    // Null or disabled members are refused before the ACL check.
    if (member == null) {
      return false;
    }
    
    if (member.isDisabled()) {
      return false;
    }
    
    return member.checkAccess("portal/jportal-manageJavascriptCssAccess", null);
  }

  /**
   * Retrieve all the portlets refering by the mapping
   *
   * @param portal the portal
   * @param mapping the mapping
   * @return the list of all portlets
   */
  public List<Portlet> getAllPortlets(SmartPhonePortal portal, SmartPhonePortalMapping mapping) {
    List<Portlet> result = new ArrayList<Portlet>();
    
    // A null mapping or one without portlets yields an empty list that cannot be modified.
    if (mapping == null || Util.isEmpty(mapping.getPortlets())) {
      return Collections.emptyList();
    }
    
    Channel channel = Channel.getChannel();
    // Result order follows the mapping. Ids that no longer resolve to a Portlet are dropped.
    for (SmartPhonePortletMapping portletMapping : mapping.getPortlets()) {
      Portlet p = channel.getData(Portlet.class, portletMapping.getId());
      if (p != null) {
        result.add(p);
      }
    }
    
    return result;
  }

  /**
   * Checks if is portlet type in black list.
   *
   * @param portlet the portlet
   * @return true, if is portlet type in black list
   */
  private boolean isPortletTypeInBlackList(Portlet portlet) {
    Class portletType = portlet.getClass();
    return blacklistedPortletClassSet.contains(portletType);
  }
  
  /**
   * Checks if is portlet class in black list.
   *
   * @param portletClass the portlet class
   * @return true, if is portlet class in black list
   */
  private boolean isPortletClassInBlackList(Class portletClass) {
    return blacklistedPortletClassSet.contains(portletClass);
  }
  
  /**
   * Gets the home portal.
   *
   * @param member the member
   * @return the home portal
   */
  public SmartPhonePortal getHomePortal(Member member) {
    // Only the first organization group is considered; its preference is used only if the member
    // can read that portal, otherwise the default portal is returned.
    Group organizationGroup = member == null ? null : (Group) Util.getFirst(member.getOrganizationGroupSet());
    if(organizationGroup != null) {
      SmartPhonePortal portal = getSmartphonePortalFromPreference(organizationGroup.getId());
      if(portal != null && portal.canBeReadBy(member)) {
        return portal;
      }
    }
    
    // Default portal
    return getDefaultPortal();
  }
  
  /**
   * Smart phone portlet.
   */
  public class SmartPhonePortlet {
    
    /**
     * Describes one portlet type offered in the mobile editor: its class, icon and sort index.
     */
    private Class<? extends PortalElement> portletClass;
    private String iconSrc;
    private int index;
    
    public Class<? extends PortalElement> getPortletClass() {
      return portletClass;
    }
    public void setPortletClass(Class<? extends PortalElement> portletClass) {
      this.portletClass = portletClass;
    }
    
    public String getLabel(String lang) {
      // Removes the word "Portlet" from the type label and trims, e.g. "Query Portlet" becomes
      // "Query".
      return StringUtils.trim(StringUtils.replace(Channel.getChannel().getTypeEntry(getPortletClass()).getLabel(lang), "Portlet", ""));
    }
    public String getIconSrc() {
      return iconSrc;
    }
    public void setIconSrc(String iconSrc) {
      this.iconSrc = iconSrc;
    }
    public int getIndex() {
      return index;
    }
    public void setIndex(int index) {
      this.index = index;
    }
  }
  
  /**
   * Smart phone portlet name comparator.
   */
  public static class SmartPhonePortletNameComparator implements Comparator<SmartPhonePortlet> {
    
    /** The lang. */
    protected String lang;
    
    /**
     * Instantiates a new smart phone portlet name comparator.
     *
     * @param lang the lang
     */
    public SmartPhonePortletNameComparator(String lang) {
      this.lang = lang;
    }

    /**
     * Orders by accent-free, case-insensitive label; nulls sort first.
     */
    public int compare(SmartPhonePortlet p1, SmartPhonePortlet p2) {
      if (p1 == null) {
        return (p2 == null) ? 0 : -1;
      }
      if (p2 == null) {
        return 1;
      }
      String s1 = p1.getLabel(lang);
      String s2 = p2.getLabel(lang);

      if (s1 == null) {
        if (s2 == null) {
          return 0;
        }

        return -1;
      } else if (s2 == null) {
        return 1;
      }
      
      // Compare unaccentuated values
      int res = Util.unaccentuate(s1).compareToIgnoreCase(Util.unaccentuate(s2));
      // Never returns 0 for two non-null items, so a TreeSet keeps both entries when their labels
      // are equal.
      return (res != 0) ? res : 1;
    }
  }

  /**
   * Smart phone portlet index and name comparator.
   */
  public static class SmartPhonePortletIndexComparator extends SmartPhonePortletNameComparator implements Comparator<SmartPhonePortlet> {
    
    /**
     * Instantiates a new smart phone portlet index comparator.
     *
     * @param lang the lang
     */
    public SmartPhonePortletIndexComparator(String lang) {
      super(lang);
    }
    /**
     * Orders by index, higher index first; equal indexes fall back to label order.
     */
    public int compare(SmartPhonePortlet p1, SmartPhonePortlet p2) {
      if (p1 == null) {
        return (p2 == null) ? 0 : -1;
      }
      if (p2 == null) {
        return 1;
      }
      
      int i1 = p1.getIndex();
      int i2 = p2.getIndex();
      if(i1 > i2) return -1;
      if(i2 > i1) return 1;
      return super.compare(p1, p2);
    }
  }
  
  /**
   * Gets the portlet type entries.
   *
   * @param lang the lang
   * @return the portlet type entries
   */
  public Set<SmartPhonePortlet> getPortletTypeEntries(String lang) {
    Channel channel = Channel.getChannel();
    // Offers only concrete, non-blacklisted subtypes of PortalElement that have at least one
    // template for the "jmobile" usage.
    List<Class<? extends PortalElement>> portletClassList = channel.getSubTypeList(PortalElement.class);
    Set<SmartPhonePortlet> smartPhonePortletSet = new TreeSet<SmartPhonePortlet>(new SmartPhonePortletIndexComparator(lang));
    for(Class portletType : portletClassList) {
      if (Util.notEmpty(getPortletTypeTemplates(portletType))) {
        SmartPhonePortlet cmsPortlet = new SmartPhonePortlet();
        cmsPortlet.setPortletClass(portletType);
        // Icon comes from "jportal.portlet-type.<SimpleName>.icon", then
        // "jportal.portlet-type.Default.icon", then "".
        cmsPortlet.setIconSrc(channel.getProperty(PORTLET_TYPE_PREFIX_PROP + portletType.getSimpleName() + "." + PORTLET_TYPE_ICON_SUFFIX_PROP, channel.getProperty(PORTLET_TYPE_PREFIX_PROP + "Default.icon", "")));
        // Index comes from "jportal.portlet-type.<SimpleName>.index"; a missing or non-numeric
        // value gives 0.
        cmsPortlet.setIndex(Util.toInt(channel.getProperty(PORTLET_TYPE_PREFIX_PROP + portletType.getSimpleName() + "." + PORTLET_TYPE_INDEX_SUFFIX_PROP, ""), 0));
        
        if (!isPortletClassInBlackList(portletType)
            && !java.lang.reflect.Modifier.isAbstract(portletType.getModifiers())) {
          smartPhonePortletSet.add(cmsPortlet);
        }
      }
    }
    return smartPhonePortletSet;
  }

  /**
   * Gets the portlet template file path.
   *
   * @param portlet the portlet
   * @return the portlet template file path
   */
  public String getPortletTemplateFilePath(PortalElement portlet) {
    if (portlet == null) {
      return null;
    }
    
    Channel channel = Channel.getChannel();
    TypeEntry entry = channel.getTypeEntry(portlet.getClass());
    // Uses the portlet's template for the "jmobile" usage. Returns "" when no matching template
    // entry exists, and null only for a null portlet.
    TypeTemplateEntry tEntry = entry.getTemplateEntry(portlet.getTemplate(TEMPLATE_USAGE_NAME));
    if (tEntry != null) {
      return tEntry.getPath();
    }
    return "";
  }

  /**
   * Gets the path of the template linked to the given portal element.
   *
   * @param portlet the portlet
   * @return the template path, {@code null} if input portlet is {@code null}
   */
  public String getPortletSkinFilePath(PortalElement portlet) {
    if (portlet == null) {
      return null;
    }
    
    return portlet.getSkinTemplateEntry(TEMPLATE_USAGE_NAME, false).getPath();
  }

  /**
   * Gets the portlet type templates.
   *
   * @param t the type
   * @return the portlet type templates
   */
  public Set<TypeTemplateEntry> getPortletTypeTemplates(Class<? extends PortalElement> t) {
    Channel channel = Channel.getChannel();
    TypeEntry entry = channel.getTypeEntry(t);
    Set<TypeTemplateEntry> tEntrySet = entry.getTemplateEntrySet(TEMPLATE_USAGE_NAME);
    return tEntrySet;
  }
    
  /**
   * Gets the portlet skins.
   *
   * @return the portlet skins
   */
  public Set<TypeTemplateEntry> getPortletSkins() {
    Channel channel = Channel.getChannel();
    TypeEntry entry = channel.getTypeEntry(AbstractPortletSkinable.class);
    Set<TypeTemplateEntry> tEntrySet = entry.getTemplateEntrySet(TEMPLATE_USAGE_NAME);
    return tEntrySet;
  }
  
  /**
   * Revert a portal with a given structure
   *
   * @param portal the portal
   * @param structure the structure
   * @param member the member that ask for reverting
   * @return the revert structure
   */
  public SmartPhonePortalMapping revertPortalStructure(SmartPhonePortal portal, SmartPhonePortalStructure structure, Member member) {
    // The reverted JSON is saved as a new, newest history row. On failure the current newest
    // mapping is returned instead.
    SmartPhonePortalMapping revertedStructure = SmartPhonePortalUtils.jsonToPortalMapping(structure.getJsonStructure());
    if (savePortalStructure(portal, revertedStructure, member).isOK()) {
      return revertedStructure;
    }
    return getPortalMapping(portal, true);
  }
  
  /**
   * Gets the portal mapping by looking into union of database and published structure
   *
   * @param portal the portal
   * @param dbLookingFirst if true, look into SmartPhonePortalStructure before Portal structure
   * @return the portal mapping, {@code null} if no portal structure found for given portal
   */
  public SmartPhonePortalMapping getPortalMapping(SmartPhonePortal portal, boolean dbLookingFirst) {
    
    SmartPhonePortalStructure portalStructure = getPortalStructure(portal, dbLookingFirst);
    
    // A structure with empty JSON counts as absent, giving null.
    if(portalStructure != null && !Util.isEmpty(portalStructure.getJsonStructure())) {
      return  SmartPhonePortalUtils.jsonToPortalMapping(portalStructure.getJsonStructure());
    }
    
    return null;
  }
  
  /**
   * Gets the portal structure.
   *
   * @param portal the portal
   * @param dbLookingFirst if true, look into SmartPhonePortalStructure before Portal structure
   * @return the portal structure, published structure or last persisted one
   */
  public SmartPhonePortalStructure getPortalStructure(SmartPhonePortal portal, boolean dbLookingFirst) {
    if(portal == null) {
      return null;
    }

    // Look into last persisted structure
    if (dbLookingFirst) {
      // Newest row by cdate for this portal, i.e. the last saved and possibly unpublished
      // structure.
      SmartPhonePortalStructure structure = HibernateUtil.queryUnique(SmartPhonePortalStructure.class, 
          new String[] { "smartPhonePortalId" },
          new Object[] { portal.getId() },
          Order.desc("cdate").toString());

      if(structure != null) {
        return structure;
      }
    }

    // Look into published structure
    return getPortalPublishedStructure(portal);
  }
  
  /**
   * Gets all portal structures that were saved on the given portal.
   *
   * @param portal the portal attached to the structure
   * @param firstResult the first result to consider
   * @param maxResults the last result to consider
   * @return the ordered history of SmartPhonePortalStructure
   */
  public List<SmartPhonePortalStructure> getPortalStructures(SmartPhonePortal portal, int firstResult, int maxResults) {
    Map<String, Object> portletParams = new HashMap<String, Object>();
    portletParams.put("smartPhonePortalId", portal.getId());

    // History for one portal, newest first, paged by firstResult and maxResults.
    return HibernateUtil.query(SmartPhonePortalStructure.class, portletParams, Order.desc("cdate").toString(), firstResult, maxResults);
  }
  
  /**
   * Gets the portal structure.
   *
   * @param id the id of the database data
   * @return the portal structure
   */
  public SmartPhonePortalStructure getPortalStructure(String id) {
    return (SmartPhonePortalStructure) HibernateUtil.getDBData(id);
  }
  
  /**
   * Gets the current portal structure.
   *
   * @param sp the sp
   * @return the portal published structure
   */
  private SmartPhonePortalStructure getPortalPublishedStructure(SmartPhonePortal sp) {
    try {
      // Load published portal structure
      String jsonStructure = (String) sp.getFieldValue("structure");
      if (jsonStructure == null) {
        return null;
      }
      // Builds a transient wrapper with no author or DB identity; publishSmartphonePortal relies
      // on isDBData() to tell it apart from a stored row.
      return new SmartPhonePortalStructure(sp.getId(), jsonStructure);
    }
    catch (NoSuchFieldException e) {
      LOGGER.error("Couldn't found any structure for portal", e);
      return null;
    }
  }
    
  /**
   * Gets the Smartphone Portal Mobile for the main navigation.
   *
   * @param member the member
   * @return the main navigation portals, using the home portal
   */
  public Set<SmartPhonePortal> getMainNavigationPortals(Member member) {
    // Compared by reference to each child of the navigation root.
    Category categoryForHomeAndEditorial = Channel.getChannel().getCategory(NAVIGATION_ROOT_HOME_VID_PROP);
    
    Category rootCategory = getNavigationRoot();
    Set<SmartPhonePortal> portals = new LinkedHashSet<SmartPhonePortal>();
    // Walks the root's children in order; the home category's slot is filled with the member's
    // home portal, others add the portals the member can read. The LinkedHashSet keeps that order
    // and drops duplicates.
    if (Util.notEmpty(rootCategory)) {
      for (Category subCategoryCtx : rootCategory.getChildrenSet()) {
        Category subcategory = null;
        if(subCategoryCtx == categoryForHomeAndEditorial) {
          // The home portal
          // Add home portal
          portals.add(getHomePortal(member));
        }
        else {
          Collection<SmartPhonePortal> unknownCategoryPortals = subCategoryCtx.<SmartPhonePortal>getPublicationSet(SmartPhonePortal.class, member);        
          portals.addAll(unknownCategoryPortals);
        }
      }
    }

    return portals;
  }
  
  /**
   * Is in main navigation.
   *
   * @return true, if portal is in main navigation
   */
  public boolean isInMainNavigation(SmartPhonePortal portal) {
    Category rootCategory = SmartPhonePortalManager.getInstance().getNavigationRoot();
    if (rootCategory == null) {
      return false;
    }
    
    // True when the portal has at least one category in the descendant set of the navigation root.
    return Util.notEmpty(Util.interSet(rootCategory.getDescendantSet(), portal.getCategorySet()));
  }
  
  /**
   * Checks if member can administrate mobile portals.
   * 
   * @param member the member
   * @return true, if successful
   */
  public boolean canAdministrateMobilePortals(Member member) {
    // member must not be null; admins pass without the ACL check.
    if (member.isAdmin()) {
      return true;
    }
    
    if (member.checkAccess(CAN_ADMINISTRATE_MOBILE_PORTALS_ACL, null)) {
      return true;
    }
    
    return false;
  }
  
}
