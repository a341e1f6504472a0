package com.daldator.jcmsplugin.smartphone.service;

import com.daldator.jcms.Channel;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.SmartPhoneWorkspaceManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the menu services from properties under SERVICE_PREFIX_PROP and rebuilds them on every
 * channel property change.
 */
public class SmartPhoneServiceManager implements JPropertiesListener {

  public final static String SERVICE_PREFIX_PROP        = "jcmsplugin.smartphone.service.";
  
  private final Channel channel;
  
  /**
   * Created eagerly when the class loads, so the channel must be available by then.
   */
  private static final SmartPhoneServiceManager SINGLETON = new SmartPhoneServiceManager();
  
  /** Set of available services registered with Channel.properties **/
  private volatile Set<SmartPhoneService>            serviceSet;
  
  /** Map of sorted of Service for a particular Lang (used to sort only one for a specific lang throughout the lifetime of the application) */
  private volatile Map<String, SortedSet<SmartPhoneService>> sortedServiceMap;

  
  private SmartPhoneServiceManager() {
    this.channel = Channel.getChannel();
    init();
  }
  
  /**
   * Singleton
   * @return the singleton
   */
  public static SmartPhoneServiceManager getInstance() {
    return SINGLETON;
  }
  
  private void init() {
    initServices();
    // Registered after the first build, so each later property change triggers a full rebuild.
    channel.addPropertiesListener(this);
  }
  
  @Override
  public void propertiesChange(JProperties changes) {
    initServices();
  }

  /**
   * Initialize the set of services <br/>
   */
  private void initServices(){
    // Get all services in channel.properties
    LangProperties semanticPage = channel.getProperties(SERVICE_PREFIX_PROP);
    
    // A new set is built and published once complete, replacing the existing one.
    Set<SmartPhoneService> newServiceSet = new HashSet<>();
    
    // initialize services
    SmartPhoneService s;
    
    Channel chan = Channel.getChannel();
    Set<Map.Entry<String, String>> entrySet = (Set) semanticPage.entrySet();
    for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext();) {
      // Get the property key
      Map.Entry<String, String> entry = iterator.next();
      String key = entry.getKey();
      
      // Only primary keys define services. The suffix keys are read by the services themselves.
      if (key.endsWith(SmartPhoneService.SERVICE_ICON_PROP_SUFFIX) 
          || key.endsWith(SmartPhoneService.SERVICE_ORDER_PROP_SUFFIX)
          || key.endsWith(SmartPhoneService.SERVICE_DESKTOPURL_PROP_SUFFIX)
          || key.endsWith(SmartPhoneService.SERVICE_GUEST_PROP_SUFFIX)
          || key.endsWith(SmartPhoneService.SERVICE_ALIAS_PROP_SUFFIX)) {
        // don't treat non primary properties
        continue;
      }

      // A primary key with an empty value defines no service.
      if (Util.isEmpty(chan.getProperty(entry.getKey(), ""))){
        // don't treat non properly set property
        continue;
      }
      
      s = null;
      try {
        // The value names a class with a public (String) constructor taking the key. Any failure,
        // including a missing class, falls back to DefaultSmartPhoneService, which uses the value
        // as URL.
        s = (SmartPhoneService) chan.getClass(entry.getValue()).getConstructor(String.class).newInstance(key);
      } catch (Throwable t) {
        s = null;
      }
      if (s == null) {
        // default service
        s = new DefaultSmartPhoneService(key);
      }
      
      // Add in the set 
      newServiceSet.add(s);
    }
    
    
    this.serviceSet = newServiceSet;
    // Clear cache of service lists
    this.sortedServiceMap = new ConcurrentHashMap<>();
  }

  /**
   * Convert a {@link Set} of {@link SmartPhoneService} to a {@link SortedSet} depending of <br/>
   * - @see {@link SmartPhoneService#getOrder()} <br/>
   * - Comparator comparison of label, sorted {@link Locale} 
   * 
   * @param lang
   *        lang to used to compute label
   * @return a sorted service collection
   */
  public SortedSet<SmartPhoneService> getSortedServiceSet(String lang){  
    // The per-lang cache holds property services only. News services are added to a copy on every
    // call, so they never enter the cache.
    Map<String, SortedSet<SmartPhoneService>> serviceMap = this.sortedServiceMap;
    SortedSet<SmartPhoneService> cachedServiceSet = serviceMap.get(lang);
    if (cachedServiceSet != null) {
      // call copy constructor, since we're about to modify the set
      SortedSet<SmartPhoneService> copiedSet        = new TreeSet<>(cachedServiceSet);
      addNewsService(copiedSet);
      return copiedSet;
    }
    
    SortedSet<SmartPhoneService> sortedSet = new TreeSet<>(getSmartPhoneServiceIndexComparator(lang));
    sortedSet.addAll(this.serviceSet);
    // The cached copy is taken before news services are added.
    serviceMap.put(lang, new TreeSet<>(sortedSet));
    
    addNewsService(sortedSet);
    return sortedSet;
  }  
  
  /**
   * Adds one news service per news portlet of the default workspace; all of them share the key
   * ending in "news".
   */
  private void addNewsService (Set<SmartPhoneService> sortedSet) {
    Workspace ws = channel.getDefaultWorkspace();
    Set<PortletQueryForeach> portletSet = SmartPhoneWorkspaceManager.getInstance().getSmartPhoneWorkspaceNewsPortlet(ws);
    if (Util.isEmpty(portletSet)) {
      return;
    }
    
    for (PortletQueryForeach p:portletSet) {
      // A TreeSet drops any element that compares equal to one already present, so news services
      // with the same order and label end up as one.
      sortedSet.add(new NewsSmartPhoneService(SERVICE_PREFIX_PROP+"news",p));
    }
  }
  
  /**
   * Return a SmartPhoneServiceIndexComparator used to order set of service
   * @param lang 
   *        lang used by the comparator to compute label
   * @return comparator to order set of {@link SmartPhoneService}
   */
  public SmartPhoneServiceIndexComparator getSmartPhoneServiceIndexComparator(String lang){
    return new SmartPhoneServiceIndexComparator(lang);
  }
  
  /**
   * Return a SmartPhoneServiceComparator ordering services by label
   * @param lang 
   *        lang used by the comparator to compute label
   * @return comparator to order set of {@link SmartPhoneService}
   */
  public SmartPhoneServiceComparator getSmartPhoneServiceComparator(String lang){
    return new SmartPhoneServiceComparator(lang);
  }
  
  /**
   * Compare Service, sort depending of first order value then label comparison.
   */
  public class SmartPhoneServiceIndexComparator extends SmartPhoneServiceComparator implements Comparator<SmartPhoneService> {
    public SmartPhoneServiceIndexComparator(String lang){
      super(lang);
    }

    @Override
    public int compare(SmartPhoneService sp1, SmartPhoneService sp2){
      int i1 = sp1.getOrder();
      int i2 = sp2.getOrder();
      if (i1 == i2){
        // Equal orders fall back to label order, so services with the same order and label compare
        // as equal.
        return super.compare(sp1, sp2);
      } else {
        // Explicit comparison rather than subtraction avoids int overflow with extreme orders.
        return (i1 > i2?1:-1);
      }
    }
  }

  /**
   * The Comparator for a SmartPhoneService object
   */
  public class SmartPhoneServiceComparator implements Comparator<SmartPhoneService> {
    String lang;
    
    public SmartPhoneServiceComparator(String lang) {
      this.lang = lang;
    }
    
    @Override
    public int compare(SmartPhoneService sp1, SmartPhoneService sp2){
      // Both labels must be non-null.
      return sp1.getLabel(lang).compareTo(sp2.getLabel(this.lang));
    }
  }
  
  /**
   * Provide the html presentation  according to the icon type url vs glyhicon
   * @param sps the service
   * @return
   *   the html 
   */
  public String getServiceIcon(SmartPhoneService sps) {
    if (sps==null) { return null; }
    
    String spsi = sps.getIcon();
    String rc = "";
    // A service without icon gets no markup. A value starting with "glyphicon" becomes a CSS class;
    // anything else is used as an image URL.
    if (spsi == null) { return rc; }
    if (spsi.startsWith("glyphicon")) {
      rc = "<span class=\"service-icon "+spsi+"\"></span>";
    } else {
      rc = "<img src=\""+spsi+"\"/>";
    }
    return rc;
  }
  
  /**
   * Provide the id of the service
   * @param sps the service
   * @return
   *   the service name, null if no service 
   */
  public String getServiceId(SmartPhoneService sps) {
    if (sps==null) { return null; }
    
    return sps.getName();
  }
}
