// Stand-in for the host's Channel (not in the repo): boots the host once per JVM (host defaults, plug-in
// descriptors, Hibernate, base data, channel listeners), holds properties, languages, types and the store,
// runs the write pipeline and knows the current page (request, response, member) of each thread.
package com.daldator.jcms;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.JStore;
import com.daldator.jstore.Storable;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class Channel {

  private static final Logger logger = Logger.getLogger(Channel.class);

  private static Channel channel;
  private static final ThreadLocal<JcmsContext> currentContext = new ThreadLocal<JcmsContext>();

  private final JProperties properties = new JProperties();
  private final Map<String, Properties> languages = new HashMap<String, Properties>();
  private final Map<String, Class<?>> typeMap = new LinkedHashMap<String, Class<?>>();
  private final Map<Class<?>, Map<String, TypeFieldEntry>> typeFieldMap = new HashMap<Class<?>, Map<String, TypeFieldEntry>>();
  private final Map<DataController, Object[]> controllerMap = new LinkedHashMap<DataController, Object[]>();
  private final List<ChannelListener> channelListeners = new ArrayList<ChannelListener>();
  private final JStore store = new JStore();
  private final AtomicLong idCounter = new AtomicLong();
  private Member defaultAdmin;
  private Workspace defaultWorkspace;
  private Category rootCategory;
  private boolean available;

  /** The channel; the first call boots the host (calls made during the boot get the booting channel). */
  public static synchronized Channel getChannel() {
    if (channel == null) {
      channel = new Channel();
      channel.boot();
    }
    return channel;
  }

  private void boot() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    loadProperties(cl, "host/jcms.prop");
    loadLanguages(cl, "host/languages/");
    HibernateUtil.addMapping("host/hibernate/Vote.hbm.xml");
    HibernateUtil.addMapping("host/hibernate/DBFileDocument.hbm.xml");
    // the host's own multilingual fields of skinable portlets
    Map<String, TypeFieldEntry> skinable = new HashMap<String, TypeFieldEntry>();
    for (String field : new String[] { "displayTitle", "skinHeaderSubText", "skinHeaderButtonLabel", "skinFooterButtonLabel" }) {
      skinable.put(field, new TypeFieldEntry(field, true, false));
    }
    typeFieldMap.put(generated.AbstractPortletSkinable.class, skinable);
    // the host's own document type
    addType(FileDocument.class, new HashMap<String, TypeFieldEntry>());
    PluginManager.getPluginManager().loadPlugins(this, cl);
    HibernateUtil.init(properties);
    // the member index follows the stored members
    store.addStoreListener(Member.class, com.daldator.jcms.search.LuceneMemberSearchEngine.getInstance());
    for (ChannelListener l : channelListeners) {
      try {
        l.initBeforeStoreLoad();
      } catch (Exception ex) {
        logger.error("Channel listener " + l.getClass().getName() + " failed before store load", ex);
      }
    }
    rootCategory = new Category();
    rootCategory.setName(getProperty("channel.root-category.name", "Root"));
    load(rootCategory);
    defaultAdmin = new Member();
    defaultAdmin.setName(getProperty("channel.default-admin.name", "Admin"));
    defaultAdmin.setLogin("admin");
    defaultAdmin.setAdmin(true);
    load(defaultAdmin);
    defaultWorkspace = new Workspace();
    defaultWorkspace.setTitle(getProperty("channel.default-workspace.title", "Default workspace"));
    defaultWorkspace.addAdmin(defaultAdmin);
    load(defaultWorkspace);
    for (ChannelListener l : channelListeners) {
      try {
        l.initAfterStoreLoad();
      } catch (Exception ex) {
        logger.error("Channel listener " + l.getClass().getName() + " failed after store load", ex);
      }
    }
    available = true;
  }

  // ---- Resources

  public void loadProperties(ClassLoader cl, String resource) {
    Properties p = readProperties(cl, resource);
    if (p != null) {
      for (String key : p.stringPropertyNames()) {
        properties.setProperty(key, p.getProperty(key));
      }
    }
  }

  /** Reads folder + lang + ".prop" for the main and other languages. */
  public void loadLanguages(ClassLoader cl, String folder) {
    for (String lang : getLanguageList()) {
      Properties p = readProperties(cl, folder + lang + ".prop");
      if (p != null) {
        languages.computeIfAbsent(lang, l -> new Properties()).putAll(p);
      }
    }
  }

  private static Properties readProperties(ClassLoader cl, String resource) {
    try (InputStream in = cl.getResourceAsStream(resource)) {
      if (in == null) {
        return null;
      }
      Properties p = new Properties();
      p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      return p;
    } catch (IOException ex) {
      throw new IllegalStateException("Cannot read " + resource, ex);
    }
  }

  public String glp(String lang, String key, Object... args) {
    String value = null;
    Properties p = languages.get(lang == null ? getLanguage() : lang);
    if (p != null) {
      value = p.getProperty(key);
    }
    if (value == null && languages.get(getLanguage()) != null) {
      value = languages.get(getLanguage()).getProperty(key);
    }
    if (value == null) {
      value = key;
    }
    return args == null || args.length == 0 ? value : MessageFormat.format(value, args);
  }

  // ---- Properties

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getProperty(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  public int getIntegerProperty(String key, int defaultValue) {
    return properties.getIntegerProperty(key, defaultValue);
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    return properties.getBooleanProperty(key, defaultValue);
  }

  /** The value split on blanks and commas. */
  public String[] getStringArrayProperty(String key, String[] defaultValue) {
    String value = getProperty(key);
    if (Util.isEmpty(value)) {
      return defaultValue;
    }
    return value.trim().split("[\\s,]+");
  }

  public JProperties getChannelProperties() {
    return properties;
  }

  /** The properties whose key starts with the prefix (full keys). */
  public com.daldator.util.LangProperties getProperties(String prefix) {
    com.daldator.util.LangProperties props = new com.daldator.util.LangProperties();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        props.put(key, properties.getProperty(key));
      }
    }
    return props;
  }

  /** See JProperties.getSubProperties. */
  public Map<String, String> getSubProperties(String prefix) {
    return properties.getSubProperties(prefix);
  }

  /** The language texts, by language. */
  public com.daldator.util.LangProperties getLanguageProperties() {
    com.daldator.util.LangProperties props = new com.daldator.util.LangProperties();
    for (Map.Entry<String, Properties> e : languages.entrySet()) {
      Map<String, String> texts = new HashMap<String, String>();
      for (String key : e.getValue().stringPropertyNames()) {
        texts.put(key, e.getValue().getProperty(key));
      }
      props.putLang(e.getKey(), texts);
    }
    return props;
  }

  public void addPropertiesListener(JPropertiesListener listener) {
    properties.addPropertiesListener(listener);
  }

  /** Updates the properties map, then notifies the properties listeners. */
  public void updateAndSaveProperties(Map<String, String> map) {
    properties.update(map);
  }

  public String getLanguage() {
    return getProperty("channel.language", "en");
  }

  public Locale getLocale() {
    return new Locale(getLanguage());
  }

  /** The main language, then the others. */
  public List<String> getLanguageList() {
    List<String> list = new ArrayList<String>();
    list.add(getLanguage());
    list.addAll(getOtherLanguageList());
    return list;
  }

  /** The languages of the channel (main one first). */
  public List<String> getJcmsLanguageList() {
    return getLanguageList();
  }

  /** The date format of the language (property channel.date-format, default dd/MM/yyyy). */
  public java.text.SimpleDateFormat getDateFormat(String lang) {
    return new java.text.SimpleDateFormat(getProperty("channel.date-format", "dd/MM/yyyy"), new Locale(lang == null ? getLanguage() : lang));
  }

  /** The file of a path of the web application (under the folder of property channel.webapp-dir, default the temp folder). */
  public String getRealPath(String path) {
    return new java.io.File(getProperty("channel.webapp-dir", System.getProperty("java.io.tmpdir")), path).getPath();
  }

  /** This stand-in is one node: its own main leader. */
  public boolean isMainLeader() {
    return true;
  }

  private final Map<String, com.daldator.jdring.AlarmManager> alarmManagers = new java.util.concurrent.ConcurrentHashMap<String, com.daldator.jdring.AlarmManager>();

  /** The alarm manager of the name, made on first use. */
  public com.daldator.jdring.AlarmManager getAlarmManager(String name) {
    return alarmManagers.computeIfAbsent(name, com.daldator.jdring.AlarmManager::new);
  }

  /** The languages of channel.languages other than the main one. */
  public List<String> getOtherLanguageList() {
    List<String> list = new ArrayList<String>(Arrays.asList(getStringArrayProperty("channel.languages", new String[0])));
    list.remove(getLanguage());
    return list;
  }

  public boolean isAuthenticationRequired() {
    return getBooleanProperty("channel.authentication-required", false);
  }

  public boolean isDataWriteEnabled() {
    return getBooleanProperty("channel.data-write-enabled", true);
  }

  public boolean isAvailable() {
    return available;
  }

  public String getUrl() {
    return getProperty("channel.url");
  }

  // ---- Types

  public void addType(Class<?> clazz, Map<String, TypeFieldEntry> fields) {
    typeMap.put(clazz.getSimpleName(), clazz);
    typeFieldMap.put(clazz, fields);
  }

  public List<Class<?>> getTypeList() {
    return new ArrayList<Class<?>>(typeMap.values());
  }

  /** The declared types that extend the class (the class itself only when declared); raw, as its callers type it each their way. */
  @SuppressWarnings("rawtypes")
  public List getSubTypeList(Class<?> clazz) {
    List<Class<?>> list = new ArrayList<Class<?>>();
    for (Class<?> type : typeMap.values()) {
      if (clazz.isAssignableFrom(type)) {
        list.add(type);
      }
    }
    return list;
  }

  /** The declared publication types kept in the database. */
  @SuppressWarnings("unchecked")
  public List<Class<? extends Publication>> getDBPublicationClassList() {
    List<Class<? extends Publication>> list = new ArrayList<Class<? extends Publication>>();
    for (Class<?> type : typeMap.values()) {
      if (Publication.class.isAssignableFrom(type) && DBData.class.isAssignableFrom(type)) {
        list.add((Class<? extends Publication>) type);
      }
    }
    return list;
  }

  /** The class, or null when it cannot be found. */
  public Class getClassOrNull(String name) {
    try {
      return getClass(name);
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  /** A declared type by its short or full name, else any class by its full name, or a generated type by its short name. */
  public Class getClass(String name) throws ClassNotFoundException {
    Class<?> clazz = typeMap.get(name.startsWith("generated.") ? name.substring(10) : name);
    if (clazz == null) {
      clazz = Class.forName(name.contains(".") ? name : "generated." + name, true, Thread.currentThread().getContextClassLoader());
    }
    return clazz;
  }

  public TypeFieldEntry getTypeFieldEntry(Class<?> clazz, String field) {
    return getTypeFieldEntry(clazz, field, true);
  }

  /** The entry of a field of the type, else (when searchSuper) of the nearest declared supertype. */
  public TypeFieldEntry getTypeFieldEntry(Class<?> clazz, String field, boolean searchSuper) {
    for (Class<?> c = clazz; c != null; c = searchSuper ? c.getSuperclass() : null) {
      Map<String, TypeFieldEntry> fields = typeFieldMap.get(c);
      if (fields != null && fields.get(field) != null) {
        return fields.get(field);
      }
    }
    return null;
  }

  // ---- Store and lookups

  public JStore getStore() {
    return store;
  }

  public String getNewId() {
    return "j_" + idCounter.incrementAndGet();
  }

  /**
   * Puts data in the store the way the start-up load does: an id, cdate (and a publication's udate) if none,
   * store listeners' handleCreate, no controllers.
   */
  public void load(Data data) {
    if (data.getId() == null) {
      data.setId(getNewId());
    }
    if (data.getCdate() == null) {
      data.setCdate(new Date());
    }
    if (data instanceof Publication && ((Publication) data).getUdate() == null) {
      ((Publication) data).setUdate(data.getCdate());
    }
    store.load(data);
  }

  /** The stored data, else the DB data with this id; a virtual id ($id.… or another $…) is the id its property holds. */
  public Data getData(String id) {
    if (id != null && id.startsWith("$")) {
      id = getProperty(id);
    }
    if (Util.isEmpty(id)) {
      return null;
    }
    Storable s = store.get(id);
    if (s instanceof Data) {
      return (Data) s;
    }
    return HibernateUtil.getData(id);
  }

  @SuppressWarnings("unchecked")
  public <T extends Data> T getData(Class<T> clazz, String id) {
    Data data = getData(id);
    return clazz.isInstance(data) ? (T) data : null;
  }

  /** The data of the ids, in order, of the class if given; an unknown id gives null, or is skipped when removeNull. */
  @SuppressWarnings("unchecked")
  public <T extends Data> List<T> getDataList(String[] ids, boolean removeNull, Class<T> clazz) {
    List<T> list = new ArrayList<T>();
    for (String id : ids == null ? new String[0] : ids) {
      Data data = clazz == null ? getData(id) : getData(clazz, id);
      if (data != null || !removeNull) {
        list.add((T) data);
      }
    }
    return list;
  }

  public Group getGroup(String id) {
    return getData(Group.class, id);
  }

  public Member getMember(String id) {
    return getData(Member.class, id);
  }

  public Category getCategory(String id) {
    return getData(Category.class, id);
  }

  public Workspace getWorkspace(String id) {
    return getData(Workspace.class, id);
  }

  public Publication getPublication(String id) {
    return getData(Publication.class, id);
  }

  /** The stored and database publications whose main title is this one. */
  public Set<Publication> getPublicationSetFromTitle(String title) {
    Set<Publication> set = new LinkedHashSet<Publication>();
    for (Publication pub : getAllDataSet(Publication.class)) {
      if (title != null && title.equals(pub.getTitle())) {
        set.add(pub);
      }
    }
    return set;
  }

  /** Every stored data of the class. */
  @SuppressWarnings("unchecked")
  public <T> java.util.TreeSet<T> getDataSet(Class<T> clazz) {
    java.util.TreeSet<T> set = new java.util.TreeSet<T>(new JcmsUtil.DataIdComparator<T>());
    for (Storable s : store.getObjects()) {
      if (clazz.isInstance(s)) {
        set.add((T) s);
      }
    }
    return set;
  }

  public <T extends Publication> TreeSet<T> getPublicationSet(Class<T> clazz, Member member) {
    return getPublicationSet(clazz, member, true, null);
  }

  /** Stored (and, for DB types, database) publications of the class the member can read, in the workspace if given (oldest first). */
  public <T extends Publication> TreeSet<T> getPublicationSet(Class<T> clazz, Member member, boolean searchInDB, Workspace workspace) {
    TreeSet<T> set = new TreeSet<T>();
    for (T pub : searchInDB ? getAllDataSet(clazz) : getDataSet(clazz)) {
      if ((workspace == null || workspace.equals(pub.getWorkspace())) && pub.canBeReadBy(member)) {
        set.add(pub);
      }
    }
    return set;
  }

  public Member getDefaultAdmin() {
    return defaultAdmin;
  }

  public Workspace getDefaultWorkspace() {
    return defaultWorkspace;
  }

  public Category getRootCategory() {
    return rootCategory;
  }

  // ---- Components

  public void addDataController(DataController controller, Class<?>[] types, int order) {
    controllerMap.put(controller, new Object[] { types, order });
  }

  public void addChannelListener(ChannelListener listener) {
    channelListeners.add(listener);
  }

  /** Whether the object is an instance of one of the types a component watches. */
  public static boolean isInstance(Object o, Class<?>[] types) {
    for (Class<?> type : types) {
      if (type.isInstance(o)) {
        return true;
      }
    }
    return false;
  }

  /** The controllers watching the class of the data or one of its supertypes, by order. */
  public List<DataController> getDataControllers(Data data) {
    List<DataController> list = new ArrayList<DataController>();
    for (Map.Entry<DataController, Object[]> e : controllerMap.entrySet()) {
      if (isInstance(data, (Class<?>[]) e.getValue()[0])) {
        list.add(e.getKey());
      }
    }
    list.sort((a, b) -> Integer.compare((Integer) controllerMap.get(a)[1], (Integer) controllerMap.get(b)[1]));
    return list;
  }

  // ---- Write pipeline

  /**
   * op 0 create, 1 update, 2 delete. When check: the checks of check(); then beforeWrite, the store
   * (with its listeners) or Hibernate write, afterWrite, the data's own performAfterWrite, then the DB
   * listeners.
   */
  @SuppressWarnings("unchecked")
  public ControllerStatus write(int op, Data data, Member member, Map context, boolean check) {
    Map ctx = context == null ? new HashMap<String, Object>() : context;
    if (op == 1) {
      data.prepareUpdateContext(ctx);
    }
    List<DataController> controllers = getDataControllers(data);
    if (check) {
      ControllerStatus cs = check(op, data, member, ctx);
      if (cs.hasFailed()) {
        return cs;
      }
    }
    data.opAuthor = member;
    for (DataController c : controllers) {
      c.beforeWrite(data, op, member, ctx);
    }
    Date now = new Date();
    if (op == 0) {
      if (data.getId() == null) {
        data.setId(getNewId());
      }
      data.setCdate(data.getCdate() == null ? now : data.getCdate());
      if (data instanceof Publication && ((Publication) data).getPdate() == null) {
        ((Publication) data).setPdate(now);
      }
    }
    if (op != 2) {
      data.setMdate(now);
    }
    if (op != 2 && data instanceof Publication) {
      ((Publication) data).setUdate(op == 0 ? data.getCdate() : now);
    }
    // the DB listeners hear of the writes once the pipeline is through (as at the commit of the host's request)
    boolean deferred = HibernateUtil.startDeferredListeners();
    try {
      if (Boolean.TRUE.equals(ctx.get("DoNotStore"))) {
        // a controller's beforeWrite took the write over: nothing is stored
      } else if (data instanceof DBData) {
        if (op == 0) {
          HibernateUtil.save(data);
        } else if (op == 1) {
          HibernateUtil.update(data);
        } else {
          HibernateUtil.delete(data);
        }
      } else {
        if (op == 0) {
          store.create(data);
        } else if (op == 1) {
          store.update(data, ctx.containsKey("Data.previous") ? (Data) ctx.get("Data.previous") : data);
        } else {
          store.delete(data);
          if (data instanceof Category) {
            removeFromPublications((Category) data, member);
          }
        }
      }
      for (DataController c : controllers) {
        c.afterWrite(data, op, member, ctx);
      }
      data.performAfterWrite(op, member, ctx);
    } finally {
      HibernateUtil.endDeferredListeners(deferred);
    }
    return ControllerStatus.OK;
  }

  /**
   * The checks of a write, without writing: the data's checkIntegrity and the controllers' checkIntegrity
   * (not for delete), the controllers' checkWrite, then the data's checkMember; the first failure is returned.
   */
  @SuppressWarnings("unchecked")
  public ControllerStatus check(int op, Data data, Member member, Map context) {
    Map ctx = context == null ? new HashMap<String, Object>() : context;
    if (op == 1) {
      data.prepareUpdateContext(ctx);
    }
    List<DataController> controllers = getDataControllers(data);
    if (op != 2) {
      ControllerStatus cs = data.checkIntegrity(ctx);
      if (cs.hasFailed()) {
        return cs;
      }
      for (DataController c : controllers) {
        cs = c.checkIntegrity(data);
        if (cs.hasFailed()) {
          return cs;
        }
      }
    }
    for (DataController c : controllers) {
      ControllerStatus cs = c.checkWrite(data, op, member, true, ctx);
      if (cs.hasFailed()) {
        return cs;
      }
    }
    return data.checkMember(op, member, ctx);
  }

  /** A deleted category leaves its publications: each is updated, told by "PublicationUpdateForCategoryDelete". */
  private void removeFromPublications(Category cat, Member member) {
    for (Publication pub : getDataSet(Publication.class)) {
      if (pub.getCategorySet().contains(cat)) {
        Publication copy = (Publication) pub.getUpdateInstance();
        copy.removeCategory(cat);
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("PublicationUpdateForCategoryDelete", cat);
        copy.performUpdate(member, ctx);
      }
    }
  }

  // ---- Current page (per thread)

  /** Sets the request, response and logged member of the page this thread plays (null to clear). */
  public static void setCurrentJcmsContext(JcmsContext context) {
    currentContext.set(context);
  }

  /** The current page's context; an empty one when no page is played. */
  public JcmsContext getCurrentJcmsContext() {
    JcmsContext ctx = currentContext.get();
    return ctx == null ? new com.daldator.jcms.context.JcmsJspContext(null, null, null) : ctx;
  }

  public javax.servlet.http.HttpServletRequest getCurrentServletRequest() {
    return getCurrentJcmsContext().getRequest();
  }

  public Member getCurrentLoggedMember() {
    return getCurrentJcmsContext().getLoggedMember();
  }

  public String getCurrentUserLang() {
    Member member = getCurrentLoggedMember();
    return member == null ? getLanguage() : member.getLanguage();
  }

  public Locale getCurrentUserLocale() {
    return new Locale(getCurrentUserLang());
  }

  /** Updates the properties map with these properties, then notifies the properties listeners. */
  public void updateAndSaveProperties(java.util.Properties props) {
    Map<String, String> map = new HashMap<String, String>();
    for (String key : props.stringPropertyNames()) {
      map.put(key, props.getProperty(key));
    }
    updateAndSaveProperties(map);
  }

  private final Map<Class<?>, TypeEntry> typeEntryMap = new java.util.concurrent.ConcurrentHashMap<Class<?>, TypeEntry>();

  /** What the host knows of a type (label, templates); made on first use. */
  public TypeEntry getTypeEntry(Class<?> clazz) {
    return clazz == null ? null : typeEntryMap.computeIfAbsent(clazz, TypeEntry::new);
  }

  /** Every stored data. */
  public java.util.TreeSet<Data> getAllDataSet() {
    return getDataSet(Data.class);
  }

  /** Every data of the class, stored or in the database. */
  @SuppressWarnings("unchecked")
  public <T> Set<T> getAllDataSet(Class<T> clazz) {
    Set<T> set = new LinkedHashSet<T>(getDataSet(clazz));
    for (Object o : HibernateUtil.queryAll(clazz)) {
      set.add((T) o);
    }
    return set;
  }

  /** The data of the class whose ids are given (unknown ids skipped; stored data only unless searchDB). */
  @SuppressWarnings("unchecked")
  public <T extends Data> Set<T> getDataSet(String[] ids, Class<T> clazz, boolean searchDB) {
    Set<T> set = new LinkedHashSet<T>();
    for (String id : ids == null ? new String[0] : ids) {
      Data data = searchDB ? getData(id) : (Data) store.get(id);
      if (clazz.isInstance(data)) {
        set.add((T) data);
      }
    }
    return set;
  }

  /** The data whose ids are given. */
  public <T extends Data> Set<T> getDataSet(String[] ids) {
    @SuppressWarnings("unchecked")
    Set<T> set = (Set<T>) getDataSet(ids, Data.class, true);
    return set;
  }


  /** See JcmsUtil.select. */
  public <T> java.util.TreeSet<T> select(java.util.Collection<? extends T> coll, DataSelector selector, java.util.Comparator<? super T> comparator) {
    return JcmsUtil.select(coll, selector, comparator);
  }

  /** More than one language. */
  public boolean isMultilingual() {
    return !getOtherLanguageList().isEmpty();
  }

  public String getDefaultLanguage() {
    return getLanguage();
  }

  /** The languages, the main one first. */
  public List<String> getLanguageListOrdered() {
    return getLanguageList();
  }

  public javax.servlet.http.HttpServletResponse getCurrentServletResponse() {
    return getCurrentJcmsContext().getResponse();
  }

  /** Mails are sent (property mail.enabled). */
  public boolean isMailEnabled() {
    return getBooleanProperty("mail.enabled", true);
  }

  /** Notes a step of a long start-up or batch in the log. */
  public void appendMilestone(String milestone) {
    logger.info(milestone);
  }

  /** The date and time format of the language (property channel.datetime-format). */
  public java.text.SimpleDateFormat getDateTimeFormat(String lang) {
    return new java.text.SimpleDateFormat(getProperty("channel.datetime-format", "dd/MM/yyyy HH:mm"), new Locale(lang == null ? getLanguage() : lang));
  }

  /** The upload folder of a kind of file, relative to the web application. */
  public String getUploadPath(String kind) {
    return "upload/" + kind + "/";
  }

  /** The path of a file of the web application, relative to it. */
  public String getRelativePath(java.io.File file) {
    String root = new java.io.File(getRealPath("")).getAbsolutePath();
    String path = file.getAbsolutePath();
    return path.startsWith(root) ? path.substring(root.length()).replace('\\', '/').replaceFirst("^/", "") : path;
  }

  private Category tagRoot;

  /** The root of the tag categories (property $id.channel.tag-root, else a child of the root made on first use). */
  public synchronized Category getTagRoot() {
    Category cat = getCategory(getProperty("$id.channel.tag-root"));
    if (cat != null) {
      return cat;
    }
    if (tagRoot == null) {
      tagRoot = new Category();
      tagRoot.setName("Tags");
      tagRoot.setParent(getRootCategory());
      load(tagRoot);
    }
    return tagRoot;
  }

  /** The licence limits. */
  public LimitController getLimitController() {
    return LimitController.getInstance();
  }

  /** Every store listener. */
  public Set<com.daldator.jstore.StoreListener> getStoreListenerSet() {
    Set<com.daldator.jstore.StoreListener> set = new LinkedHashSet<com.daldator.jstore.StoreListener>();
    for (Set<com.daldator.jstore.StoreListener> s : store.getStoreClassListeners(false).values()) {
      set.addAll(s);
    }
    return set;
  }

  /** A right to manage the category trees under the roots (op and inherited flags kept for the caller). */
  public CategoryRight getCategoryRight(java.util.Collection<Category> roots, int op, boolean inherited) {
    CategoryRight right = new CategoryRight();
    right.getRoots().addAll(roots);
    return right;
  }

  /** A right on publications: create, update others', delete others', publish. */
  public DataRight getDataRight(boolean create, boolean updateOthers, boolean deleteOthers, boolean publish) {
    return new DataRight();
  }

  // ---- Used by the smartphone plug-in

  public long getLongProperty(String key, long defaultValue) {
    return Util.toLong(getProperty(key), defaultValue);
  }

  /** The properties whose key starts with the prefix (getProperties), sorted by key. */
  @SuppressWarnings("unchecked")
  public Map<String, String> getSortedProperties(String prefix) {
    return new java.util.TreeMap<String, String>(getProperties(prefix));
  }

  /** The site's name (property channel.name). */
  public String getName() {
    return getProperty("channel.name", "JCMS");
  }

  /** The root of the organization's groups (departments): the group of property $id.channel.organization-root-group. */
  public Group getOrganizationRootGroup() {
    return getGroup("$id.channel.organization-root-group");
  }

  /** A path in the host's work folder (property channel.work-dir, default jcms-work in the temp folder), made at first use. */
  public String getJcmsWorkPath(String path) {
    java.io.File root = new java.io.File(getProperty("channel.work-dir", new java.io.File(System.getProperty("java.io.tmpdir"), "jcms-work").getPath()));
    root.mkdirs();
    return new java.io.File(root, path).getPath();
  }

  /** Types by their label in the language. */
  public java.util.Comparator<Class<?>> getTypeLabelComparator(String lang) {
    return java.util.Comparator.comparing((Class<?> c) -> getTypeEntry(c).getLabel(lang)).thenComparing(Class::getName);
  }

  /** The member acting for the logged member; the stand-in has no delegation, so none. */
  public Member getCurrentDelegateMember() {
    return null;
  }

  /** The URL of the cluster's leader (property jsync.leader-url, else this site's URL). */
  public String getJSyncLeaderUrl() {
    return getProperty("jsync.leader-url", getUrl());
  }

  /** The value in the language from the map, else (useDefault) the main value. */
  public String getLangValue(String lang, boolean useDefault, String mainValue, Map<String, String> valueML, String mainLang) {
    if (lang == null || lang.equals(mainLang)) {
      return mainValue;
    }
    String value = valueML == null ? null : valueML.get(lang);
    return Util.notEmpty(value) || !useDefault ? value : mainValue;
  }

  /** The stored member of the login (any case when ignoreCase), or null. */
  public Member getMemberFromLogin(String login, boolean ignoreCase) {
    for (Member m : getDataSet(Member.class)) {
      if (login != null && (ignoreCase ? login.equalsIgnoreCase(m.getLogin()) : login.equals(m.getLogin()))) {
        return m;
      }
    }
    return null;
  }

  /** The stored member of the e-mail (any case), or null. */
  public Member getMemberFromEmail(String email) {
    for (Member m : getDataSet(Member.class)) {
      if (email != null && email.equalsIgnoreCase(m.getEmail())) {
        return m;
      }
    }
    return null;
  }
}
