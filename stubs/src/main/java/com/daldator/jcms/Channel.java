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
    PluginManager.getPluginManager().loadPlugins(this, cl);
    HibernateUtil.init(properties);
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
    Set<String> langs = new LinkedHashSet<String>();
    langs.add(getLanguage());
    langs.addAll(getOtherLanguageList());
    for (String lang : langs) {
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
    String value = getProperty(key);
    try {
      return Util.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    return Util.toBoolean(getProperty(key), defaultValue);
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

  /** The declared types that extend the class (the class itself excluded). */
  public List<Class<?>> getSubTypeList(Class<?> clazz) {
    List<Class<?>> list = new ArrayList<Class<?>>();
    for (Class<?> type : typeMap.values()) {
      if (type != clazz && clazz.isAssignableFrom(type)) {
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

  /** A declared type by its short or full name, else any class by its full name. */
  public Class getClass(String name) throws ClassNotFoundException {
    Class<?> clazz = typeMap.get(name.startsWith("generated.") ? name.substring(10) : name);
    if (clazz == null) {
      clazz = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }
    return clazz;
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

  /** The stored data, else the DB data with this id. */
  public Data getData(String id) {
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

  /** Every stored data of the class. */
  @SuppressWarnings("unchecked")
  public <T> Set<T> getDataSet(Class<T> clazz) {
    Set<T> set = new LinkedHashSet<T>();
    for (Storable s : store.getObjects()) {
      if (clazz.isInstance(s)) {
        set.add((T) s);
      }
    }
    return set;
  }

  public <T extends Publication> Set<T> getPublicationSet(Class<T> clazz, Member member) {
    return getPublicationSet(clazz, member, true, null);
  }

  /** Stored (and, for DB types, database) publications of the class the member can read, in the workspace if given. */
  @SuppressWarnings("unchecked")
  public <T extends Publication> Set<T> getPublicationSet(Class<T> clazz, Member member, boolean searchInDB, Workspace workspace) {
    Set<T> set = new LinkedHashSet<T>();
    List<Object> all = new ArrayList<Object>(getDataSet(clazz));
    if (searchInDB) {
      all.addAll(HibernateUtil.queryAll(clazz));
    }
    for (Object o : all) {
      T pub = (T) o;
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
   * op 0 create, 1 update, 2 delete. When check: the data's checkIntegrity and the controllers'
   * checkIntegrity (not for delete), then the controllers' checkWrite; then beforeWrite, the store
   * (with its listeners) or Hibernate (with the DB listeners) write, then afterWrite.
   */
  @SuppressWarnings("unchecked")
  public ControllerStatus write(int op, Data data, Member member, Map context, boolean check) {
    Map ctx = context == null ? new HashMap<String, Object>() : context;
    if (op == 1) {
      data.prepareUpdateContext(ctx);
    }
    List<DataController> controllers = getDataControllers(data);
    if (check) {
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
    }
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
    if (data instanceof DBData) {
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
    return ControllerStatus.OK;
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
    return ctx == null ? new JcmsContext(null, null, null) : ctx;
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
}
