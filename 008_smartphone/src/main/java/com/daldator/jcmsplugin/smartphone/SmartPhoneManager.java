package com.daldator.jcmsplugin.smartphone;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.io.IOUtil;
import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.recenthistory.RecentHistoryEntry;
import com.daldator.jcms.result.Result;
import com.daldator.jcms.security.JwtManager;
import com.daldator.jcms.security.KeyStoreManager;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.vote.Vote;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.pushNotification.DeviceInfos;
import com.daldator.jcmsplugin.smartphone.pushNotification.JPushService;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneService;
import com.daldator.util.Browser;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import generated.PortletQueryForeach;
import generated.PortletSearch;
import generated.WebPage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The {@link SmartPhoneManager} is the site information about all SmartPhonePlugin parameters.
 * It's configurable by editing SmartPhonePlugin.prop file
 */
public class SmartPhoneManager implements JPropertiesListener {

  
  private static final String $COLLABORATIVESPACE_HUB_VID = "$id.shortcut.jcmsplugin.collaborativespace-hub";

	/** Full CVS revision number. */
  public static final String REVISION = "$Revision$";
  
  private final Channel channel = Channel.getChannel();
  private static final Logger logger = Logger.getLogger(SmartPhoneManager.class);
  /** Utility map to associate type and its matching link handler */
  private Map<Class, String> linkHandlerMap = new HashMap<Class, String>();
  /** Simple names of the types whose links point to their tree parent */
  private Set<String> linkHandlerParentSet = new HashSet<String>();
    
  private Map<String,String> mapJSHeader = null;
  private Map<String,String> mapCSSHeader = null;
  
  private Class[] searchableTypes = null;
  private String[] searchableTypesStringArray = null;
  
  private PortletSearch searchPortlet = null;
  
  private long authkeyFileDocumentDuration;
  private int defaultPageSize;
  private int chooserPageSize;
  private int imageMaxWidth;
  private int imageMaxHeight;
  private Map wikiAttributeMap;

  private String descriptiveUrlsPrefix;
  private String mapUrl = "";
  private String faviconDirectory = "";
  private String serviceDrawerBackgroundImage = null;
  private String topbarColor = DEFAULT_TOPBAR_COLOR;
  private String topbarLogo = "plugins/SmartPhonePlugin/images/topbarlogo.svg";
  private String topbarFontColor = DEFAULT_TOPBAR_FONT_COLOR;

public static final String         DEFAULT_TOPBAR_FONT_COLOR = "#000000";
public static final String         TOPBAR_FONT_COLOR_PROP    = "jcmsplugin.smartphone.settings.topbar-font-color";
  private static final Logger LOG = Logger.getLogger(SmartPhoneManager.class);

  public static final String         DEFAULT_TOPBAR_COLOR      = "#00adb8";
  public static final String         TOPBAR_COLOR_PROP         = "jcmsplugin.smartphone.settings.topbar-color";

  public static final String         DEFAULT_TOPBAR_LOGO       = "plugins/SmartPhonePlugin/images/topbarlogo.svg";
  public static final String         TOPBAR_LOGO_PROP          = "jcmsplugin.smartphone.settings.topbar-logo";

  /** 
   *  Fully qualified name of the generated collaborative space class.
   */
  private static final String GENERATED_COLLABORATIVE_SPACE_CLASSNAME = "generated.CollaborativeSpace";
  
  /**
   * Small device home channel property prefix
   */
  private static final String SMALL_DEVICE_HOME_PREFIX = "small-device.home.";
  
  /**
   * Channel property prefix for smartphone link prefix handlers<br/>
   * To define an url pattern for prefixing a publication id (ex: content.jsp?id=)<br/>
   * Property should be suffixed by the fully qualified class name of handled publication<br/>
   * <code>jcmsplugin.smartphone.link-prefix.[FullQualifiedClassName]=[urlPattern]</code>
   */
  public static final String LINK_PREFIX_PROP                   = "jcmsplugin.smartphone.link-prefix.";
  
  /**
   * If link prefix handler is a data container<br/>
   * The redirection does not go the datacontainer dispatch page but it performs a redirection
   * on the parent dispatch page with an "scrollTo" id parameter.<br/>
   * <code>jcmsplugin.smartphone.link-prefix.[SimpleClassName].parent=true</code>
   */
  public static final String LINK_PARENT_SUFFIX_PROP            = ".parent";
  
  /**
   * Channel property prefixes for javascripts and css
   */
  public static final String JS_FILE_PREFIX_PROP      = "jcmsplugin.smartphone.js";
  public static final String CSS_FILE_PREFIX_PROP     = "jcmsplugin.smartphone.css";
  
  /** Channel property to set the publication searchable with the smartphone */
  public static final String SEARCHEABLE_TYPES_PROP     = "jcmsplugin.smartphone.search.searchable-types";
  public static final String NOT_SEARCHEABLE_TYPES_PROP = "jcmsplugin.smartphone.search.not-searchable-types";
  
  /** The duration of the signed authkey that is allowed to download public {@link FileDocument} */
  public static final String AUTHKEY_FILEDOCUMENT_DURATION_PROP = "jcmsplugin.smartphone.download-link-authkey-duration";
  
  /**
   * Channel properties to configure resized images max height and width
   */
  public static final String IMAGE_MAX_HEIGHT_PROP              = "jcmsplugin.smartphone.image.resize.max-height";
  public static final String IMAGE_MAX_WIDTH_PROP               = "jcmsplugin.smartphone.image.resize.max-width";  

  public static final String DEFAULT_PAGE_SIZE_PROP             = "jcmsplugin.smartphone.default.page.size";
  
  public static final String SMARTPHONE_MAP_SERVICE_URL_PROP    = "jcmsplugin.smartphone.map-service";

  public static final String SMARTPHONE_FAVICON_DIRECTORY_PROP  = "jcmsplugin.smartphone.favicon.directory";
  
  private static final String CHOOSER_PAGE_SIZE_PROP                   = "jcmsplugin.smartphone.default.chooser.page.size";
  
  private static final String SERVICE_DRAWER_BACKGROUND_IMAGE_PROP = "jcmsplugin.smartphone.drawer.background-image";
  
  private static final String SEARCH_PORTLET_PROP               = "jcmsplugin.smartphone.search.portletId";
  
  public static final String PAGE_DOM_CACHE_PROP = "jcmsplugin.smartphone.settings.page-dom-cache";
  public static final String PAGE_DOM_CACHE_EXPIRATION_PROP = "jcmsplugin.smartphone.settings.page-dom-cache-expiration";

  public static final String TOPBAR_JSP_PROP    = "jcmsplugin.smartphone.topbar"     ;
  public static final String BOTTOMBAR_JSP_PROP = "jcmsplugin.smartphone.bottom-bar" ;

  public static final String SMARTPHONE_INFO_PROP_PREFIX      = "jcmsplugin.smartphone.mobileapp.info";
  
  public static final int DEFAULT_PAGE_SIZE = 10;
  
  private static final int CHOOSER_DEFAULT_PAGE_SIZE = 10;
  
  public static final String WIKI_ATTRIBUTE = "jcmsplugin.smartphone.wiki.hints"; 
  
  /**
   * REGEX pattern to be matched for URL graphical display
   */
  private String urlPattern = "((https?|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
  
  private JPushService jpushService;

  private Pattern pattern;
  
  // Singleton
  private static final SmartPhoneManager SINGLETON = new SmartPhoneManager();

  // Private constructor.
  private SmartPhoneManager() {
    init();
  }
  
  public static SmartPhoneManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    channel.addPropertiesListener(this);
    propertiesChange(channel.getChannelProperties());
    pattern = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);
    initLinkHandlers();
    initWiki();
  }

  /* (non-Javadoc)
   * @see com.daldator.util.JPropertiesListener#propertiesChange(com.daldator.util.JProperties)
   */
  public void propertiesChange(JProperties props) {
    initProperties();
    initLinkHandlers();
    initServices(props);
  }

  private void initProperties() {    
    mapJSHeader = getHTTPJSHeaderMap();
    authkeyFileDocumentDuration = channel.getLongProperty(AUTHKEY_FILEDOCUMENT_DURATION_PROP, 24 * 3600 * 1000);
    defaultPageSize = channel.getIntegerProperty(DEFAULT_PAGE_SIZE_PROP, DEFAULT_PAGE_SIZE);
    chooserPageSize = channel.getIntegerProperty(CHOOSER_PAGE_SIZE_PROP, CHOOSER_DEFAULT_PAGE_SIZE);
    imageMaxWidth = channel.getIntegerProperty(IMAGE_MAX_WIDTH_PROP, 1600);
    imageMaxHeight = channel.getIntegerProperty(IMAGE_MAX_HEIGHT_PROP, 1600);
    searchPortlet = channel.getData(PortletSearch.class, channel.getProperty(SEARCH_PORTLET_PROP));
    
    topbarColor = channel.getProperty(TOPBAR_COLOR_PROP, DEFAULT_TOPBAR_COLOR);
    topbarLogo = channel.getProperty(TOPBAR_LOGO_PROP, "");
    topbarFontColor = channel.getProperty(TOPBAR_FONT_COLOR_PROP, DEFAULT_TOPBAR_FONT_COLOR);
    
    // Searchable Types
    String[] types = channel.getStringArrayProperty(SEARCHEABLE_TYPES_PROP, new String[0]);
    String[] labels = new String[types.length];
    if (Util.notEmpty(types)) {
      Class[] searchableTypesArray = new Class[types.length]; 
      for (int i = 0 ; i < types.length; i++) {
        try {
          searchableTypesArray[i] = channel.getClass(types[i]);
          labels[i] = searchableTypesArray[i].getSimpleName();
        } catch (ClassNotFoundException ex) {
          logger.info("SmartPhone plugin Search service: Cannot find type : " + types[i] + ". Remove type name \"" + types[i] + "\" from SmartPhone plugin.prop property: " + SEARCHEABLE_TYPES_PROP);
        }
      }
      searchableTypes = (Class[]) Util.cleanObjectArray(searchableTypesArray);
      searchableTypesStringArray = labels;
    } else {
      List<Class<? extends Publication>> listType = new ArrayList<Class<? extends Publication>>();
      listType.addAll(channel.getSubTypeList(Content.class));
      listType.addAll(channel.getSubTypeList(UserContent.class));
      searchableTypes = listType.toArray(new Class[0]);
    }
    mapUrl = channel.getProperty(SMARTPHONE_MAP_SERVICE_URL_PROP);
    faviconDirectory = channel.getProperty(SMARTPHONE_FAVICON_DIRECTORY_PROP, "plugins/SmartPhonePlugin/images/favicon");
    serviceDrawerBackgroundImage = channel.getProperty(SERVICE_DRAWER_BACKGROUND_IMAGE_PROP);
  }

  private void initWiki() {
    wikiAttributeMap = new HashMap();
    wikiAttributeMap.put(WIKI_ATTRIBUTE, Boolean.TRUE);
    descriptiveUrlsPrefix = channel.getProperty("descriptive-urls.prefix");
  }

  /**
   * Initializes all the services used by plugin
   * 
   * @param props  The {@link JProperties} to use for initialize the services
   */
  @SuppressWarnings("deprecation")
  private void initServices(JProperties props) {
    // Initialize Jpush service
    List services = JcmsUtil.createInstances("jcmplugin.smartphone.jpush.service.class");
    if (services != null && !services.isEmpty()){
      jpushService = (JPushService) services.get(0);
      jpushService.init(props);
    } else {
      LOG.error("Could not initialize the JPush Service. The property 'jcmplugin.smartphone.jpush.service.class' is not defined.");
    }
  }

  public int getDefaultPageSize() {
    return defaultPageSize;
  }
  
  public PortletSearch getPortletSearch() {
    return searchPortlet;
  }
  
  public Map getWikiAttributeMap() {
    return wikiAttributeMap;
  }
  
  public int getChooserPageSize() {
    return chooserPageSize;
  }
  
  public int getImageMaxWidth() {
    return imageMaxWidth;
  }
  
  public int getImageMaxHeight() {
    return imageMaxHeight;
  }
  
  public long getAuthkeyFileDocumentDuration() {
    return authkeyFileDocumentDuration;
  }

  public Class[] getSearchableTypes() {
    return searchableTypes;
  }
  
  public Set<Class<? extends Publication>> getSearchableTypes(String lang) {
    Class[] searchableTypesArray = getSearchableTypes().clone();
    Set<Class<? extends Publication>> searchableTypesSet = new TreeSet<Class<? extends Publication>>(channel.getTypeLabelComparator(lang));
    
    for (Class type : searchableTypesArray) {
      if (!type.isAssignableFrom(Content.class)  && !type.isAssignableFrom(UserContent.class)) {
        searchableTypesSet.add(type);
      } else {
        searchableTypesSet.addAll(channel.getSubTypeList(type));
      }
    }
    return searchableTypesSet;
  }
  
  /**
   * Accessor on the searcheableTypes String array<br/>
   * Search types defined in "jcmsplugin.smartphone.search.searchable-types" property
   * 
   * @return String[] the searchable types String representation
   */
  public String[] getSearchableTypesStringArray() {
    return searchableTypesStringArray;
  }
  
  /**
   * Set the searchable types.
   * 
   * @param searchableTypes The searchable types
   */
  public void setSearchableTypes(Class[] searchableTypes) {
    this.searchableTypes = searchableTypes;
  }
  
  /////////////////////////////////////////////
  //  JS Header
  
  /**
   * Return the sorted properties for the JS header
   * @return a map of String containing all the required js files
   */
  public Map<String, String> getHTTPJSHeaderMap() {
    if (mapJSHeader == null) {
      mapJSHeader = channel.getSortedProperties(JS_FILE_PREFIX_PROP);        
    }
    return mapJSHeader;
  }
  
  /////////////////////////////////////////////
  //  CSS Header
  
  public Map<String, String> getHTTPCSSHeaderMap() {
    if (mapCSSHeader == null) {
      mapCSSHeader = channel.getSortedProperties(CSS_FILE_PREFIX_PROP);
    }
    return mapCSSHeader;
  }
  
  /**
   * Get the channel property: channel.packer.version
   * Insure cache refresh on JS/CSS management
   * 
   * @return String
   */
  private String getPackVersion() {
    String packVersion = channel.getProperty("channel.packer.version", "");
    if (Util.notEmpty(packVersion)) {
      return packVersion;
    }
    return null;
  }
  
  /**
   * Returns packer query
   * 
   * @param mapMinFile
   *          The map of minimized files to use
   * @param prefix
   *          The parameter name used for each file
   * @return String The packer query
   */
  public String getPackerQuery(Map<String, String> mapMinFile, String prefix){
    String query = "";
    int cpt = 1;
    for (String key : mapMinFile.keySet()) {
      query += prefix + "=" + mapMinFile.get(key);
      if (cpt < Util.getSize(mapMinFile.keySet())){
        query += "&amp;";
      } 
      cpt++;
    }
    String version = getPackVersion();
    if (Util.notEmpty(version)) {
      query += "&amp;v=" + version;
    }
    return query;
  }
  
  /**
   * compute the result of the given PortletQueryForeach and recover a paged list of it.
   * 
   * @param portlet The current portlet to compute the queries for
   * @param request The current servlet request
   * @param response The current servlet response
   * @param loggedMember The request logged member useful if result depends on user permissions
   * @param workspace The workspace used to refine the queries
   * @param startParam the starting number wanted
   * @param pageSizeParam the page size
   * 
   * @return a PortletQueryForeachPageResult object containing the query result
   */
  public PortletQueryForeachPageResult getPortletQueryForeachResultSet(PortletQueryForeach portlet,
                                                                       HttpServletRequest request,
                                                                       HttpServletResponse response,
                                                                       Member loggedMember,
                                                                       Workspace workspace,
                                                                       int startParam,
                                                                       int pageSizeParam) {
    Set<QueryHandler> queriesSet = new LinkedHashSet<QueryHandler>();

    boolean queryInDB = portlet.getSearchInDB();
    String queryMember = (String) request.getAttribute("queryMember");
    Member memberResearch = queryMember == null ? loggedMember : channel.getMember(queryMember);

    for (String query : portlet.getQueries()) {
      if (!Util.isEmpty(query)) {
        QueryHandler myQueryHandler = new QueryHandler(query, request);
        myQueryHandler.setAttribute("jcmsplugin.smartphone.news-query", Boolean.TRUE);
        myQueryHandler.setSearchInDB(queryInDB);
        myQueryHandler.setLoggedMember(memberResearch);
        myQueryHandler.setResponse(response);
        String refineQueries = portlet.getRefineQueries();
        if ("CurrentWS".equals(refineQueries)) {
          myQueryHandler.setWorkspace(workspace);
        }
        myQueryHandler.setStart(startParam);
        myQueryHandler.setPageSize(pageSizeParam);
        queriesSet.add(myQueryHandler);
      }
    }
    if (Util.isEmpty(queriesSet)) {
      return null;
    }
    Set<Publication> pubSet = new TreeSet<Publication>();
    Class maxType = Publication.class;
    int size = 0;
    for (QueryHandler qh : queriesSet) {
      QueryResultSet qr = qh.getResultSet();

      if (queriesSet.size() == 1) {
        pubSet = qr;
        size = qr.getResultSize(); 
      } else {
        pubSet.addAll(qr);
        size += qr.getResultSize();
      }
      maxType = QueryHandler.getTypesCommonSuperClass(queriesSet.toArray(new QueryHandler[queriesSet.size()]));
    }

    // Sorting
    boolean reverse = false;
    if ("Random".equalsIgnoreCase(portlet.getOrderBy())) {
      List<Publication> pubList = new ArrayList<Publication>();
      pubList.addAll(pubSet); 
      Collections.shuffle(pubList);
      pubSet = new LinkedHashSet<Publication>(pubList);
    } else {
      Comparator comparator = ComparatorManager.getComparator(maxType, portlet.getOrderBy(), reverse);
      if (comparator != null) {
        Set<Publication> sr = new TreeSet<Publication>(comparator);
        sr.addAll(pubSet);
        pubSet = sr;
      }
    }

    // Limit
    List<Publication> pages = new ArrayList<Publication>(pubSet);

    int pos = Util.getSize(pages);
    startParam = Math.max(0, Math.min(startParam, pos));
    int to = startParam + pageSizeParam < pos? startParam + pageSizeParam : pos;         
    List<Publication> pageResult = pages.subList(startParam, to);
    
    return new PortletQueryForeachPageResult(size, pageResult);
  }

  /**
   * Allows to check if the small device home page of a Browser is the SmartPhonePlugin
   * This checke uses Properties.xml small-device.home.* properties
   * 
   * @param browser
   * @return boolean
   */
  public boolean checkBrowser(Browser browser) {
    return "plugins/SmartPhonePlugin/jsp/index.jsp".equals(channel.getProperty(SMALL_DEVICE_HOME_PREFIX + browser.getBrowserName()));
  }
  
  /**
   * Construct a property on page breadcrumb to have all page menu in the same style
   * @param collaborativeSpace
   * @param icon
   * @param service
   * @param data
   * @param lang
   * @param css
   * @param extraSegments
   * @return String the breadcrumb HTML code
   */
  public String getBreadCrumb(Workspace collaborativeSpace, 
                              String icon, 
                              SmartPhoneService service, 
                              Data data,
                              String lang,
                              String css,
                              String ... extraSegments) {
    
    StringBuilder breadcrumb = new StringBuilder();
    if (Util.isEmpty(css)) css = "";
    if (Util.isEmpty(collaborativeSpace) && Util.isEmpty(extraSegments) && service != null) {
      css = "application-breadcrumb";
    }
    
    StringBuilder breadcrumbsItem = new StringBuilder();
    
    if (collaborativeSpace == null && service == null && data != null) {
      String dataIcon = Util.isEmpty(icon) ? data.getDataIcon() : icon;
      breadcrumb.append("<ul class=\"breadcrumb colored-banner application-breadcrumb " + css + "\">");
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + IconManager.getInstance().getHtmlIcon(dataIcon) + " " + data.getDataName(lang) + "</li>");
      breadcrumb.append(breadcrumbsItem);
      breadcrumb.append("</ul>");
      return breadcrumb.toString();
    }

    if (collaborativeSpace == null && service == null && Util.getSize(extraSegments) == 1) {
      breadcrumb.append("<ul class=\"breadcrumb colored-banner application-breadcrumb " + css + "\">");
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + IconManager.getInstance().getHtmlIcon(icon) + " " + extraSegments[0] + "</li>");
      breadcrumb.append(breadcrumbsItem);
      breadcrumb.append("</ul>");
      return breadcrumb.toString();
    }
    
    if (collaborativeSpace != null && service == null && Util.isEmpty(extraSegments)) {
      String spaceIcon = Util.notEmpty(icon)?icon: collaborativeSpace.getDataIcon(); 
      breadcrumb.append("<ul class=\"breadcrumb colored-banner application-breadcrumb " + css + "\">");
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + IconManager.getInstance().getHtmlIcon(spaceIcon) + collaborativeSpace.getTitle(lang) + "</li>");
      breadcrumb.append(breadcrumbsItem);
      breadcrumb.append("</ul>");
      return breadcrumb.toString();
    }
    
    // space and service without any parent
    if (collaborativeSpace != null && service != null && Util.isEmpty(extraSegments)) {
      breadcrumb.append("<ul class=\"breadcrumb colored-banner application-breadcrumb " + css + "\">");
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + IconManager.getInstance().getHtmlIcon(service.getIcon()) + " <a href='" + getDataUrl(collaborativeSpace) + "'>" + collaborativeSpace.getTitle(lang) + "</a></li>");
      breadcrumb.append(breadcrumbsItem);
      breadcrumb.append("</ul>");
      return breadcrumb.toString();
    }
    
 // service without any parent
    if (collaborativeSpace == null && service != null && Util.isEmpty(extraSegments)) {
      breadcrumb.append("<ul class=\"breadcrumb colored-banner application-breadcrumb " + css + "\">");
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + IconManager.getInstance().getHtmlIcon(service.getIcon()) + " <a href='" + service.getUrl() + "'>" + service.getLabel(lang) + "</a></li>");
      breadcrumb.append(breadcrumbsItem);
      breadcrumb.append("</ul>");
      return breadcrumb.toString();
    }

    breadcrumb.append("<ul class=\"breadcrumb colored-banner " +css +"\">");
    boolean used = false;
    String dataIcon = IconManager.getInstance().getHtmlIcon(icon);
    if (collaborativeSpace != null && (service != null || Util.notEmpty(extraSegments))) {
      dataIcon = "";
    }
    if (collaborativeSpace != null) {
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + dataIcon + " " + collaborativeSpace.getTitle(lang) + "</li>");
      used = true;
    }
    if (service != null) {
      String realIcon = used == true ? "" : dataIcon;
      if (Util.isEmpty(realIcon)) {
        realIcon = IconManager.getInstance().getHtmlIcon(service.getIcon());
      }
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + realIcon + " " + service.getLabel(lang) + "</li>");
      used = true;
    }
    
    String realIcon = used == true ? "" : data != null ? data.getDataIconHtml() : "";
    if (data != null && data instanceof Publication) {
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + realIcon + " " + ((Publication) data).getTitle(lang) + "</li>");
    } else if (data != null) {
      breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + realIcon + " " + data + "</li>");
    }
    
    if (Util.notEmpty(extraSegments)) {
      String iconExtra = used == true ? "" : IconManager.getInstance().getHtmlIcon(icon);

      for (String extra: extraSegments) {
        breadcrumbsItem.append("<li class=\"active colored-banner-content\">" + iconExtra + " " + extra + "</li>");
      }
    }
    breadcrumb.append(breadcrumbsItem);
    breadcrumb.append("</ul>");
    
    return breadcrumb.toString();
  }
  
  private void initLinkHandlers() {
    LangProperties linkPrefixProperties = channel.getProperties(LINK_PREFIX_PROP);
    if(linkPrefixProperties == null) {
      return;
    }
    Set<Map.Entry<String, String>> entrySet = (Set) linkPrefixProperties.entrySet();
    for (Map.Entry<String, String> entry : entrySet) {
      String key = entry.getKey();
      try {
        String classname = key.substring(LINK_PREFIX_PROP.length());
        if (classname.endsWith(LINK_PARENT_SUFFIX_PROP)) {
          boolean hasLinkAtParent = Util.toBoolean(entry.getValue(), false);
          if (hasLinkAtParent) {
            String realClassname = classname.substring(0, classname.length() - LINK_PARENT_SUFFIX_PROP.length());
            linkHandlerParentSet.add(realClassname);
          }
          continue;
        }
        Class linktClass = channel.getClass(classname);
        linkHandlerMap.put(linktClass, entry.getValue());
      } catch (Throwable e) {
        logger.warn("Cannot not register link prefix for property " + key);
      }
    }
  }
  
  @Deprecated
   public String getDataLink(String dataId) {
     return getDataUrl(dataId);
   }
   
  /**
   * Get URL for {@link Data} dispatch page.<br/>
   * The handle url used for the null data is the root page.
   * 
   * @param dataId
   * @return String
   */
  public String getDataUrl(String dataId) {
    return getDataUrl(channel.getData(dataId));
  }
  
  public String getDesktopUrl(Locale loc) {
    final StringBuilder buf = new StringBuilder();
    buf.append(PortalManager.getHomeCategory().getDisplayUrl(loc));
    buf.append("?");
    buf.append("forceNoSmartPhone");
    return buf.toString();
  }
  
  
  @Deprecated
  public String getDataLink(Data data) {
    return getDataUrl(data);
  }
  
  /**
   * Get URL for {@link Data} dispatch page.<br/>
   * The handle url used for the null data is the root page.
   * 
   * @param data
   * @return String
   */
  public String getDataUrl(Data data) {
    if (data != null) {
      try {
        Class<?> clazz = Channel.getChannel().getClass("CollaborativeSpace");
        if (data.getClass().isAssignableFrom(clazz)) {
          data = ((PortletCollection) data).getWorkspace();
        }
      } catch (ClassNotFoundException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cannot retrieve class for CollaborativeSpace", e);
        }
      }
      for (Class clazz = data.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
        if (linkHandlerParentSet.contains(clazz.getSimpleName())) {
          Data linkData = (Data) ((TreeNode) data).getTreeParent();
          if (Util.notEmpty(linkData)) {
            String linkUrl = getDataUrl(linkData);
            if (Util.notEmpty(linkUrl)) {
              String sep = "?";
              if (linkUrl.contains("?")) {
                sep = "&";
              }
              return linkUrl + sep + "scrollTo=" + data.getId();
            }
          }
        } else {
          String link = linkHandlerMap.get(clazz);
          if (Util.notEmpty(link)) {
            return link + data.getId();
          }
        }
      }
    }
    
    String myLink = "plugins/SmartPhonePlugin/jsp/index.jsp";
    
    return myLink;
  }

  /**
   * Get all {@link Vote} of an {@link Publication}.<br/>
   * The vote list is in creation date ascent order.<br/>
   * This list is used to compute notation based on recent votes.
   * 
   * @param publication
   * @return List<Vote>
   */
  public List<Vote> getVoteList(Publication publication) {
    if (publication == null) {
      return Collections.<Vote> emptyList();
    }
    return HibernateUtil.query(Vote.class, "publicationId", publication.getId(), "cdate asc");
  }

  /**
   * Get the sorted set of member recently visited workspace.<br/>
   * The recently visited workspaces are read from the member recent history map.<br/>
   * The workspaces are sorted by name.<br/>
   * This call as no label filter as parameter. To apply one call the other method with filter parameter.<br/>
   * @param member the {@link Member} to compute recent accessed workspace for
   * @param lang The language of the {@link Workspace} label to match
   *
   * @return The SortedSet of workspace sorted by name
   */
  public SortedSet<Workspace> getRecentWorkspaceSortedSet(Member member, String lang) {
    return getRecentWorkspaceSortedSet(member, lang, null);
  }
  
  /**
   * Get the sorted set of member recently visited workspace.<br/>
   * The recently visited workspaces are read from the member recent history map.<br/>
   * The workspaces are sorted by name.
   * @param member the {@link Member} to compute recent accessed workspace for
   * @param lang The language of the {@link Workspace} label to match
   * @param filter The string filter to match on all {@link Workspace} label ignoring cases and accents
   *
   * @return The SortedSet of workspace sorted by name
   */
  public SortedSet<Workspace> getRecentWorkspaceSortedSet(Member member, String lang, String filter) {
    Map<String, Set<RecentHistoryEntry>> historyMap = getRecentHistoryMap(member);
    if (Util.isEmpty(historyMap)) {
      return null;
    }
    Comparator<Workspace> nameComparator = Workspace.getNameComparator(lang);
    Set<Workspace> sortedWsSet = new TreeSet<Workspace>(nameComparator);
      Set<String> workspaceIdSet = historyMap.keySet();
      for (String wsId : workspaceIdSet) {
        Workspace ws = channel.getWorkspace(wsId);
        if (workspaceMatcher(member, lang, filter, ws)) {
          sortedWsSet.add(ws);
        }
      }
    return JcmsUtil.select(sortedWsSet, getActiveWorkspaceSelector(), nameComparator);
  }

  private boolean workspaceMatcher(Member member, String lang, String filter, Workspace ws) {
    if (Util.isEmpty(filter)) {
      return true;
    }
    if (Util.isEmpty(member)) {
      return false;
    }
    if (!ws.canBeReadBy(member)) {
      return false;
    }
    return Util.unaccentuate(ws.getTitle(lang)).toLowerCase().contains(Util.unaccentuate(filter).toLowerCase());
  }

  /**
   * Get workspace list from <code>channelWorkspaceList</code> from which <code>excludeRecentWorkspaceSet</code> workspaces are removed.<br/>
   * <code>null</code> is given as 'member' argument so all active {@link Workspace} are retrieved.
   * 
   * @param excludeRecentWorkspaceSet Workspace subset to remove
   * @return
   */
  public SortedSet<Workspace> getOtherWorkspaceSet(String lang, SortedSet<Workspace> excludeRecentWorkspaceSet) {
    return getOtherWorkspaceSet(null, lang, excludeRecentWorkspaceSet);
  }

  /**
   * Get all other workspaces a {@link Member} has access to, excepted the set of recently accessed {@link Workspace} provided as <i>excludeRecentWorkspaceSet</i> argument.<br/>
   * Filters the {@link Workspace} to be actives using a {@link ModelWorkspaceSelector}<br/>
   * This methods calls {@link #getOtherWorkspaceSet(Member, String, SortedSet, String)} with a null filter parameter.<br/>
   * The other workspaces are sorted using the {@link Workspace#getNameComparator(String)} comparator based on the {@link Workspace} label of given lang parameter.<br/>
   *<br/><br/>
   * The <i>excludeRecentWorkspaceSet</i> workspace subset to remove from the other workspace list.<br/>
   * 
   * @param user  The {@link Member} to compute accessible workspace for
   * @param lang The language of the {@link Workspace} label to match
   * @param excludeRecentWorkspaceSet Workspace subset to remove
   * 
   * @return SortedSet<Workspace>  the other workspace set sorted using the {@link Workspace#getNameComparator(String)} comparator
   */
  public SortedSet<Workspace> getOtherWorkspaceSet(Member user, String lang, SortedSet<Workspace> excludeRecentWorkspaceSet) {
    return getOtherWorkspaceSet(user, lang, excludeRecentWorkspaceSet, null);
  }
  
  /**
   * Get all other workspaces a {@link Member} has access to, excepted the set of recently accessed {@link Workspace} provided as <i>excludeRecentWorkspaceSet</i> argument.<br/>
   * Filters the {@link Workspace} to be actives using a {@link ModelWorkspaceSelector}<br/>
   * <br/>
   * The other workspaces are sorted using the {@link Workspace#getNameComparator(String)} comparator based on the {@link Workspace} label of given lang parameter.<br/>
   * <i>filter</i> argument performs the match on the {@link Workspace} label ignoring cases and accents. This check is performed using {@link Util#unaccentuate(String)}.<br/>
   * <i>excludeRecentWorkspaceSet</i> workspace subset to remove from the other workspace list.<br/>
   * @param user The {@link Member} to compute accessible workspace for
   * @param lang The language of the {@link Workspace} label to match
   * @param excludeRecentWorkspaceSet The set to exclude of other workspace list
   * @param filter The string filter to match on all {@link Workspace} label ignoring cases and accents
   * 
   * @return SortedSet<Workspace>  the other workspace set sorted using the {@link Workspace#getNameComparator(String)} comparator
   */
  public SortedSet<Workspace> getOtherWorkspaceSet(Member user, String lang, SortedSet<Workspace> excludeRecentWorkspaceSet, String filter) {
    // all active workspaces sorted by their name
    Comparator<Workspace> nameComparator = Workspace.getNameComparator(lang);
    Set<Workspace> selectedBinding = JcmsUtil.select(Workspace.getAllWorkspaceSet(), getActiveWorkspaceSelector(), nameComparator);
    
    Set<Workspace> exclude = new TreeSet<Workspace>();
    if (Util.notEmpty(excludeRecentWorkspaceSet)) {
      exclude.addAll(excludeRecentWorkspaceSet);
    }
    for (Workspace ws : selectedBinding) {
      if (!workspaceMatcher(user, lang, filter, ws)) {
        exclude.add(ws);
      }
    }
    // removing recently accessed workspaces from the list
    return (SortedSet<Workspace>) Util.subSet(selectedBinding, exclude);
}
  
  private DataSelector getActiveWorkspaceSelector() {
    DataSelector reverseModelSelector = new ReverseDataSelector(new Workspace.ModelWorkspaceSelector());
    DataSelector openSelector = new Workspace.OpenWorkspaceSelector();
    DataSelector collaborativeSpaceselector = new Workspace.CollaborativeSpaceSelector();
    AndDataSelector selector = new AndDataSelector(reverseModelSelector, openSelector, collaborativeSpaceselector);
    return selector;
  }
  
  /**
   * A comparator for sorting {@link Workspace} using their latest access accross their {@link RecentHistoryEntry}
   */
  public class RecentWorkspaceComparator implements Comparator<Workspace> {
    Map<String, Set<RecentHistoryEntry>> recentHistoryMap = null;
    
    public RecentWorkspaceComparator(Map<String, Set<RecentHistoryEntry>> recentHistoryMap) {
      this.recentHistoryMap = recentHistoryMap;
    }
    
    public int compare(Workspace ws1, Workspace ws2) {
      if (Util.isEmpty(recentHistoryMap)) {
        return 0;
      }
      Set<RecentHistoryEntry> rhSet1 = recentHistoryMap.get(ws1.getId());
      Set<RecentHistoryEntry> rhSet2 = recentHistoryMap.get(ws2.getId());
      
      if (Util.isEmpty(rhSet1) && Util.notEmpty(rhSet2)) {
        return 1;
      }
        
      if (Util.isEmpty(rhSet2) && Util.notEmpty(rhSet1)) {
        return -1;
      }
      
      RecentHistoryEntry rh1 = getMoreRecentItem(rhSet1);
      RecentHistoryEntry rh2 = getMoreRecentItem(rhSet2);
      
      if (rh1 == null && rh2 != null)  {
        return 1;
      }
      if (rh2 == null && rh1 != null)  {
        return -1;
      }
      if (rh1 != null && rh2 != null) {
        return rh1.getAccessTime().after(rh2.getAccessTime()) ? -1 : 1;
      }
      return 0;
    }
    
    private RecentHistoryEntry getMoreRecentItem(Set<RecentHistoryEntry> rhSet) {
      if (Util.isEmpty(rhSet)) {
        return null;
      }
      RecentHistoryEntry moreRecent = null;
      for (RecentHistoryEntry rh : rhSet) {
        if (moreRecent == null || 
           (moreRecent.getAccessTime() != null && rh.getAccessTime() != null && moreRecent.getAccessTime().before(rh.getAccessTime()))) {
          moreRecent = rh;
        }
      }
      return moreRecent;
    }
  }
  
  
  /**
   * Get the history map of the given member.
   * For a member stored in database, the map is read from the current session; otherwise it is read from the member extra info.
   *
   * @param member The member to get the RecentHistoryMap for
   * @return The map of {@link RecentHistoryEntry} indexed by workspace identifiers
   */
  public Map<String, Set<RecentHistoryEntry>> getRecentHistoryMap(Member member) {
    if (member == null) {
      return new HashMap<String, Set<RecentHistoryEntry>>();
    }
    if (member.isDBData()) {
      Channel channel = Channel.getChannel();
      HttpServletRequest request = channel.getCurrentServletRequest();
      if (request == null) {
        return Collections.synchronizedMap(new HashMap<String, Set<RecentHistoryEntry>>());
      }
      HttpSession session = request.getSession();
      if (session == null) {
        return Collections.synchronizedMap(new HashMap<String, Set<RecentHistoryEntry>>());
      }
      Map<String, Set<RecentHistoryEntry>> m = (Map<String, Set<RecentHistoryEntry>>) session.getAttribute("RECENT_HISTORY");
      if (m == null) {
        return Collections.synchronizedMap(new HashMap<String, Set<RecentHistoryEntry>>());
      } else {
        return m;
      }
    }
    else {
      Object o = member.getExtraInfo("RECENT_HISTORY");
      if (o == null) {
        return Collections.synchronizedMap(new HashMap<String, Set<RecentHistoryEntry>>());
      }
      return (Map<String, Set<RecentHistoryEntry>>) o;
    }
  }
  
  /**
   * Get the map url for a given address. The map service url is
   * configured in the property: <i>jcmsplugin.smartphone.map-service</i>.
   * Returns null if no address is specified or if the property is
   * not configured.
   * 
   * @param address The address to search on the map
   * @return The new map url
   */
  public String getSmartPhoneMapUrl(String address) {
    if (Util.isEmpty(address) || Util.isEmpty(mapUrl)) {
      return null;
    }
    
    address = Util.unaccentuate(address).replaceAll("\\s+", " ");
    return channel.getProperty(SmartPhoneManager.SMARTPHONE_MAP_SERVICE_URL_PROP) + ServletUtil.encodeURL(address);
  }

  /**
   * Retrieve the collaborative space associated to the given {@link Workspace}<br>
   * There is one and only one collaborative space by workspace.
   * 
   * @return collaborative space
   */
  public PortletCollection getCollaborativeSpace(Workspace ws) {
    if (ws == null) {
      return null;
    }
    
    Set<Publication> pubSet = null;
    Class clazz = null;
    try {
      clazz = channel.getClass(SmartPhoneManager.GENERATED_COLLABORATIVE_SPACE_CLASSNAME);
    } catch (ClassNotFoundException e) {
      return null;
    }
    pubSet = ws.getPublicationSet(clazz);
    if (Util.isEmpty(pubSet)) {
      return null;
    }
    
    PortletCollection result = (PortletCollection) Util.getFirst(pubSet);
    if (Util.isEmpty(result)) {
      return null;
    }
    
    return result;
  }


  /**
   * Get the formated address display for an {@link Member} 
   * 
   * @param member, the member to work on
   * @param newLine, the separator in use
   * @return The formated String 
   */
  public String getFormattedMemberAdress(Member member, String newLine) {
    StringBuilder sb = new StringBuilder();
    if (member != null && member.hasAnyAddress()) {
      if (member.hasStructuredAddress()) {
        if (Util.notEmpty(member.getStreet())) {
          sb.append(member.getStreet()).append(newLine);
        }
        if (Util.notEmpty(member.getRegion())) {
          sb.append(member.getRegion()).append(newLine);
        }
        if (Util.notEmpty(member.getPoBox())) {
          sb.append(member.getPoBox()).append(newLine);
        }
        if (Util.notEmpty(member.getPostalCode())) {
          sb.append(member.getPostalCode()).append(newLine);
        }
        if (Util.notEmpty(member.getLocality())) {
          sb.append(member.getLocality()).append(newLine);
        }
        if (Util.notEmpty(member.getCountry())) {
          String country = channel.getProperty("country." + member.getCountry());
          if (Util.notEmpty(country)) {
            sb.append(country);
          }
        }
      } else {
        sb.append(member.getAddress());
      }
    }
    return sb.toString();
  }
  
  /**
   * Accessor for the map service url.
   * 
   * @return the map service url configured in the property : <i>jcmsplugin.smartphone.map-service</i>
   */
  public String getMapUrl() {
    return mapUrl;
  }

  /*
   * Replaces descriptive urls in href attributes by links to the SmartPhone data page
   */
  public String cleanLinks(String rawText) {
    return Util.replace(rawText, "href=('|\")" + descriptiveUrlsPrefix + "/([^/]+)/\\S+('|\")", "href='plugins/SmartPhonePlugin/jsp/core/data.jsp?id=$2'");
  }
  
  /**
   * Remove all links of an HTML fragment, keeping their content
   * @param rawText
   */
  public String removeLinks(String rawText) {
    Document doc = Jsoup.parseBodyFragment(rawText);
    for (Element a : doc.select("a")) {        
      a.unwrap();
    }
    return doc.body().html();
  }
  
  public String rawToHtml(String rawText) {
    if (Util.isEmpty(rawText)) {
      return rawText;
    }
    String result = rawText;
    result = rawText.replaceAll("\r\n", "<br/>");
    return result;
  }
  
  public String htmlToRaw(String rawText) {
    if (Util.isEmpty(rawText)) {
      return rawText;
    }
    String result = rawText;
    result = rawText.replaceAll("<br/>", "\r\n");
    return result;
  }
  
  /**
   * Adds data-ajax=false on links to desktop pages (admin, work or jsp= urls)
   * so that the user can access the desktop pages from the phone
   */
  public String replaceDesktopUrls(String rawText) {
    Document doc = Jsoup.parse(rawText);
    for (Element a : doc.select("a")) {
      if (a.hasAttr("href")) {
        String href = a.attr("href");
        if (href.indexOf("/admin/") != -1 || href.indexOf("/work/") != -1 || href.indexOf("jsp=") != -1) {
          a.attr("data-ajax", "false");
        }
      }
    }
    return doc.html();
  }
  
  /**
   * Returns the JSON String from the given map
   * 
   * @param paramMap The map of parameters
   * @return JSON String of a given Map, "" by default
   */
  public String getJsonString(Map<String, String> paramMap){
    String paramStr = "";
    if (Util.isEmpty(paramMap)){
      return paramStr;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      paramStr = mapper.writeValueAsString(paramMap);
    } catch (IOException e) {
      logger.warn("JSON parsing error : " + e.getMessage(), e);
    }
    return paramStr;
  }
  
  /**
   * Returns the JSON String from the given map using ObjectMapper. Unlike getJsonString, this method allows values of numbers type.
   * 
   * @param paramMap The map of parameters
   * @return JSON String of a given Map, "" by default
   */
  public String getParametersAsJsonString(Map<String, Object> paramMap) {
    String paramStr = "";
    if (Util.isEmpty(paramMap)){
      return paramStr;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      paramStr = mapper.writeValueAsString(paramMap);
    } catch (IOException e) {
      logger.warn("JSON parsing error : " + e.getMessage(), e);
    }
    return paramStr;
  }
  
  /**
   * Returns the JSON String for the Alert contining what will be used to display the number of unread alerts badge and color
   * 
   * @param loggedMember - the loggedMember the number of alert should be for
   * @return The JSON String, an empty one by default
   */
  public String getAlertJsonCount(Member loggedMember) {
    if (loggedMember == null) {
      return "";
    }
    AlertManager am = AlertManager.getInstance();
    int nbAlert = am.getUnreadAlertCount(loggedMember);
    Alert.Level maxL = null; 
    if (nbAlert > 0) { 
      maxL = am.getMaxUnreadAlertLevel(loggedMember);
    }
    Map<String, String> alertInfo = new HashMap<String, String>();
    alertInfo.put("unreadCount", String.valueOf(nbAlert));
    if (maxL != null) {
      alertInfo.put("maxLevel", maxL.getKey());
    }
    return getJsonString(alertInfo);
  }
  
  /**
   * Filters the array of type names, replacing Publication by Content and UserContent
   * @param typeNames : String Array of class Names
   * @return String Array of class names
   */
  public String[] filterSearcheableTypes(String[] typeNames) {
    if (Util.isEmpty(typeNames)) {
      return typeNames;
    }
    List<String> types = new ArrayList<String>();
    
    
    for (int i = 0; i < typeNames.length; i++) {
      if ("Publication".equals(typeNames[i])) {
        types.add("Content");
        types.add("UserContent");
      } else {
        types.add(typeNames[i]);
      }
    }
    return types.toArray(new String[0]);
  }
  
  public String getFaviconDirectory() {
    return faviconDirectory;
  }
  
  
  
  public String getServiceDrawerBackgroundImage() {
    return serviceDrawerBackgroundImage;
  }

  /**
   * Is this request is for the mobile application?
   * 
   * @param request : the HttpRequest to check
   * @return true if this request is on the mobile app
   */
  public boolean isMobileApp(HttpServletRequest request) {
    if (request != null) {
      
      // Special User-Agent ?
      if ("Mozilla/5.0 (iPhone; Android; Mobile) AppleWebKit/537.36 InAppBrowser JMobile".equals(request.getHeader("User-Agent"))) {
        return true;
      }
      
      // Special Header ?
      boolean isJMobileAppHeader = Util.toBoolean(request.getHeader("X-Daldator-JMobileApp"), false);
      if (isJMobileAppHeader) {
        return true;
      }
      
      // Special Session attribute?
      HttpSession session = request.getSession();
      if (session != null) {
        String context = (String) session.getAttribute("jcmsplugin.smartphone.context");
        if (context != null && context.equals(SmartPhoneConstants.SmartPhoneContext.MOBILE_APP.toString())) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Sends a notification to the phone using the Push Service
   * 
   * @param alert - the alert to send
   * @return 
   */
  public Result sendNotification(Alert alert) {
    if (jpushService != null) {
      Result result = jpushService.sendNotification(alert);
      return result;
    }
    return Result.fail("The Push Service is not initialized.");
  }
  
  public Pattern getPattern() {
    return pattern;
  }
  
  /**
   * Registers the Device Token on the member extra db data if it is not already registered
   * 
   * @param loggedMember - the member that will be registered
   * @param deviceId 
   * @param deviceOs
   * @param deviceModel
   * 
   * @return boolean indicating if the token has been registered
   */
  public boolean registerJMobileToken(Member loggedMember, String deviceId, String deviceOs, String deviceModel) {
    boolean res = false;
    if(loggedMember == null) {
      return res;
    }
    
    if(Util.isEmpty(deviceId)) {
      return res;
    }
      
    if(Util.isEmpty(deviceOs)) {
      return res;
    }
    
    ObjectMapper mapper = new ObjectMapper();
    List<DeviceInfos> l = null;
    try {
      String s = loggedMember.getExtraDBData("extradb.Member.jcmsplugin.smartphone.token");
      if (Util.notEmpty(s)) {
        l = mapper.readValue(s, new TypeReference<List<DeviceInfos>>() {});
      }
    } catch (Exception e) {
      LOG.info("Could not get JMobile Token infos: " + e.getMessage(), e);
      LOG.info("init JMobile Token");
      loggedMember.setExtraDBData("extradb.Member.jcmsplugin.smartphone.token", "");
      return res;
    }
    
    if(l == null) {
      l = new ArrayList<DeviceInfos>();
    }
    
    try {
      DeviceInfos di = new DeviceInfos();
      di.setDeviceId(deviceId);
      di.setDeviceOs(deviceOs);
      di.setDeviceModel(deviceModel);
      int index = l.indexOf(di);
      if (index < 0) {
        di.setCdate(new Date());
        l.add(di);
      } else {
        di = l.get(index);
      }
      di.setLiveDate(new Date());
      // sort data and keep only the 3 last devices
      Collections.sort(l);
      while(l.size() > 3) {
        l.remove(0);
      }
      loggedMember.setExtraDBData("extradb.Member.jcmsplugin.smartphone.token", mapper.writeValueAsString(l));
      if (LOG.isDebugEnabled()) {
        LOG.debug("Device information added or updated in ExtraDBData JCMSPLUGIN_JMOBILE_TOKEN: " + di.toString() + " for member: " + loggedMember.toString());
      }
      res = true;
      
      if (PluginManager.getInstance().isPluginActive("HorizonPlugin")) {
        updateTokenOnHorizon(loggedMember,deviceId,deviceOs);
      }
      
    } catch (IOException e) {
      LOG.warn("Could not register the device ID and the device OS : " + e.getMessage(), e);
    }
    
    return res;
  }
  
  /**
   * Delete the Device Token on the member extra db data
   * 
   * @param loggedMember - the member the device belongs to
   * @param deviceId 
   * @param deviceOs
   * @param deviceModel
   * 
   * @return boolean indicating if the token has been deleted
   */
  public boolean deleteDeviceId(Member loggedMember, String deviceId, String deviceOs, String deviceModel) {
    boolean res = false;
    if ((loggedMember == null) || (Util.isEmpty(deviceId))) {
      return res;
    }
    ObjectMapper mapper = new ObjectMapper();
    List<DeviceInfos> deviceInfoList = getJMobileTokenExtraDBData(loggedMember);
    if (deviceInfoList != null) {
      try {
        DeviceInfos device = new DeviceInfos();
        device.setDeviceId(deviceId);
        device.setDeviceOs(deviceOs);
        device.setDeviceModel(deviceModel);
        int index = deviceInfoList.indexOf(device);
        if (index < 0) {
          res = true;
        } else {
          deviceInfoList.remove(index);
          res = true;
        }
        loggedMember.setExtraDBData("extradb.Member.jcmsplugin.smartphone.token", mapper.writeValueAsString(deviceInfoList));
        if (LOG.isDebugEnabled()) {
          LOG.debug("Device information deleted : " + device.toString() + " for member: " + loggedMember.toString());
        }

        if (PluginManager.getInstance().isPluginActive("HorizonPlugin")) {
          deleteTokenOnHorizon(loggedMember,deviceId,deviceOs);
        }

      } catch (IOException e) {
        LOG.warn("Could not delete the device ID : " + e.getMessage(), e);
        res = false;
      }
    }
    return res;
  }
  
  
  /**
   * Verify the Device Token on the member extra db data
   * 
   * @param loggedMember - the member the device belongs to
   * @param deviceId 
   * @param deviceOs
   * @param deviceModel
   * 
   * @return boolean indicating if the token is registered
   */
  public boolean existDeviceId(Member loggedMember, String deviceId, String deviceOs, String deviceModel) {
    
    boolean res = false;
    List<DeviceInfos> deviceInfoList = getJMobileTokenExtraDBData(loggedMember);
    if (deviceInfoList != null) {
      DeviceInfos device = new DeviceInfos();
      device.setDeviceId(deviceId);
      device.setDeviceOs(deviceOs);
      device.setDeviceModel(deviceModel);
      int index = deviceInfoList.indexOf(device);
      if (index < 0) {
        res = false;
      } else {
        res = true;
      }
    }
    return res;
  }
  
  
  public List<DeviceInfos> getJMobileTokenExtraDBData(Member loggedMember) {
    List<DeviceInfos> l = null;
    ObjectMapper mapper = new ObjectMapper();
    try {
      String s = loggedMember.getExtraDBData("extradb.Member.jcmsplugin.smartphone.token");
      if (Util.notEmpty(s)) {
        l = mapper.readValue(s, new TypeReference<List<DeviceInfos>>() {});
      }
    } catch (Exception e) {
      LOG.warn("Could not get JMobile Token infos: " + e.getMessage(), e);
    }
    return l;
  }
  /**
   * Returns the JSP included in the top bar, configured in the property <i>jcmsplugin.smartphone.topbar</i>
   *  
   * @return The JSP path, "" by default
   */
  public String getTopbarJsp() {
    String result = channel.getProperty(TOPBAR_JSP_PROP, "");
    
    return result;
  }

  /**
   * Returns the JSP included in the bottom bar, configured in the property <i>jcmsplugin.smartphone.bottom-bar</i>
   *  
   * @return The JSP path, "" by default
   */
  public String getBottomBarJsp() {
    String result = channel.getProperty(BOTTOMBAR_JSP_PROP, "");
    
    return result;
  }
  
  /**
   * Returns the top bar color
   * 
   * @return String
   */
  public String getTopbarColor() {
    return topbarColor;
  }
  
  public String getCleanTopbarLogo() {
    return topbarLogo;
  }
  
  public String getTopbarLogo() {
    if( topbarLogo.endsWith("svg")){
      return "svg-inline:" + topbarLogo;
    } else {
      return topbarLogo;
    }
  }
  public String getTopbarFontColor() {
    return topbarFontColor;
  }
  
  public boolean getHomepageDomCache() {
    return channel.getBooleanProperty(PAGE_DOM_CACHE_PROP, true);
  }
  
  public int getHomepageDomCacheExpiration() {
    return channel.getIntegerProperty(PAGE_DOM_CACHE_EXPIRATION_PROP, 900);
  }

  /**
   * The webapp home page is dependent on the contxt of a logged member.<br/>
   * The global logic is:<br/>
   * <ul>
   * <li>a guest with a single {@link Workspace} goes to the index page of this workspace</li>
   * <li>another guest goes to the mobile url of the collaborative space hub shortcut when it is defined, or to the index page of its first {@link Workspace} when no hub exists</li>
   * <li>any other member goes to the SmartPhone index page</li>
   * </ul>
   * 
   * @param loggingMember
   * @return the webapp home page for the member
   */
  public String getHomeJsp(Member loggingMember) {
    String result = "plugins/SmartPhonePlugin/jsp/workspace/workspace-index.jsp";
    
    Set<Workspace> wsSet = loggingMember.getWorkspaceSet();
    if(loggingMember.isGuest() && Util.getSize(wsSet) == 1) {
      result = "plugins/SmartPhonePlugin/jsp/workspace/workspace-index.jsp?workspaceId=" + ((Workspace) Util.getFirst(loggingMember.getWorkspaceSet())).getId();
    } else if (loggingMember.isGuest()) {
      AbstractShortcut collabH = (AbstractShortcut) channel.getData($COLLABORATIVESPACE_HUB_VID);
      if (collabH != null) {
        String url = collabH.getExtraData("extra.Shortcut.jcmsplugin.smartphone.mobile-url");
        if (url != null) {
          result = url;
        }
      } else {
        result = "plugins/SmartPhonePlugin/jsp/workspace/workspace-index.jsp?workspaceId=" + ((Workspace) Util.getFirst(loggingMember.getWorkspaceSet())).getId();
      }
    } else {
      result = SmartPhoneResourceHelper.getIndex();
    }
    
    
    
    
    return result;
  }
  
  
  /**
   * Returns true if the Publication in parameter has graphical elements.
   * @param pub - the Publication to check
   * @return boolean
   */
  public boolean displayPublicationListItemImage(Publication pub) {
    if (pub == null) {
      return false;
    }
    if (pub instanceof WebPage) {
      return true;
    }
    if (pub instanceof FileDocument) {
      FileDocument f = (FileDocument) pub;
      if (f.isImage() || f.isVideo()) {
        return true;
      } else {
        return false;
      }
    }
    return Util.notEmpty(pub.getDataImage()); 
  }
  
  public String getVersion() {
    return PluginManager.getPluginManager().getPlugin("SmartPhonePlugin").getVersion();
  }

  /* * * * * * * * * * * * * * * * * * * * * * * * * * *
   * 
   *   Horizon JWT as HorizonAdmin
   *   
   * * * * * * * * * * * * * * * * * * * * * * * * * * */
  
  /**
   * Get a JWT a HorizonAdmin<br/>
   * @param loggedMember
   * @return a String representing the JWT to embed in a request towards Horizon to identify the user that crafted the request
   */
  private String getJwtToken(Member loggedMember) {
    if (Channel.getChannel().getCurrentDelegateMember() != null) return null;
  
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(loggedMember.getId());  // who creates the token and signs it
    claims.setExpirationTimeMinutesInTheFuture(7 * 24 * 60); // time when the token will expire (7 days from now)
    claims.setGeneratedJwtId(); // a unique identifier for the token
    claims.setIssuedAtToNow();  // when the token was issued/created (now)
    claims.setSubject(loggedMember.getLogin()); // the subject/principal is whom the token is about
    claims.setStringClaim("firstName", loggedMember.getFirstName()); // user first name
    claims.setStringClaim("lastName", loggedMember.getLastName());  // user last name
    claims.setStringClaim("isHorizonAdmin", "true"); // users is Horizon Admin
    String photo = loggedMember.getPhoto();
    claims.setStringClaim("imagePath", Util.isEmpty(photo) ? "images/daldator/layout/silhouette.jpg" : ThumbnailTag.buildThumbnail(photo, 48, 48, "images/daldator/layout/silhouette.jpg"));
    
    try {
        JwtManager jwtManager = JwtManager.getInstance();
        String signedToken = jwtManager.generateToken(claims, KeyStoreManager.getInstance().getPrivateKey());
        return signedToken;
    } catch (JoseException e) {
      return null;
    }
  }

  /**
   * Update the member with the new token.
   * Use defaults values from properties for horizon api url connection
   * 
   * @param user
   * @param tokenId
   * @param userDevice
   * @return String
   */
  public String updateTokenOnHorizon(Member user, String tokenId, String userDevice) {
    String result = "failed";
    
   try { 
     String APP_URL = Channel.getChannel().getProperty("jcmsplugin.horizon.horizon-api-url");
     if (Util.isEmpty(APP_URL)) {
       LOG.debug("Horizon api url is empty, fall back on horizon url");
       APP_URL = Channel.getChannel().getProperty("jcmsplugin.horizon.horizon-url");
     }
     APP_URL = APP_URL + "/api/updateUserToken";
     LOG.debug("Updating member "+user.getId()+" with token "+tokenId);
     LOG.debug("Url : "+APP_URL);
     HttpPost request = new HttpPost(APP_URL);
     request.setHeader("Authorization", "Bearer " + getJwtToken(user));
     List<NameValuePair> params = new ArrayList<NameValuePair>(2);
     params.add(new BasicNameValuePair("userId", user.getId()));
     params.add(new BasicNameValuePair("token", tokenId));
     params.add(new BasicNameValuePair("device", userDevice));
     params.add(new BasicNameValuePair("login", user.getLogin()));
       request.setEntity(new UrlEncodedFormEntity(params));

       
       CloseableHttpClient httpClient = HttpClients.createDefault();
       try {
      HttpResponse resp = httpClient.execute(request);
      HttpEntity entity = resp.getEntity();
      result = EntityUtils.toString(entity);
      LOG.debug("Success Response : "+result);
     } catch (ClientProtocolException e) {
      LOG.debug(e.getMessage());
     } catch (IOException e) {
      LOG.debug(e.getMessage());
      return result;
     } finally {
      IOUtil.closeQuietly(httpClient);
     }
   } catch (UnsupportedEncodingException e) {
    LOG.debug(e.getMessage());

   }
   return result;
  }
  
  /**
   * Delete the usertoken on horizon
   * Use default value from properties for horizon api url connection
   * 
   * @param user
   * @param tokenId
   * @param userDevice
   * 
   * @return String
   */
  public String deleteTokenOnHorizon(Member user, String tokenId, String userDevice) {
    String result = "failed";
   try {
      String APP_URL = Channel.getChannel().getProperty("jcmsplugin.horizon.horizon-api-url");
      if (Util.isEmpty(APP_URL)) {
        LOG.debug("Horizon api url is empty, fall back on horizon url");
        APP_URL = Channel.getChannel().getProperty("jcmsplugin.horizon.horizon-url");
      }
      APP_URL = APP_URL +"/api/deleteUserToken";
      LOG.debug("Delete token, member "+user.getId()+" token "+tokenId);
      LOG.debug("Url : "+APP_URL);
      HttpPost request = new HttpPost(APP_URL);
      request.setHeader("Authorization", "Bearer " + getJwtToken(user));
      List<NameValuePair> params = new ArrayList<NameValuePair>(2);
      params.add(new BasicNameValuePair("userId", user.getId()));
      params.add(new BasicNameValuePair("token", tokenId));
      params.add(new BasicNameValuePair("device", userDevice));
      params.add(new BasicNameValuePair("login", user.getLogin()));
      request.setEntity(new UrlEncodedFormEntity(params));

        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
      HttpResponse resp = httpClient.execute(request);
      HttpEntity entity = resp.getEntity();
      result = EntityUtils.toString(entity);
      LOG.debug("Success Response : "+result);
     } catch (ClientProtocolException e) {
      LOG.debug(e.getMessage());
     } catch (IOException e) {
      LOG.debug(e.getMessage());
     } finally {
      IOUtil.closeQuietly(httpClient);
     }
   } catch (UnsupportedEncodingException e) {
    LOG.debug(e.getMessage());
   }
   return result;
  }
  
}
