// Stand-in for the host's PluginManager (not in the repo): finds every plugins/<Name>/plugin.xml on the class
// path (folders and jars), loads its properties, languages, types, Hibernate mappings and components, and
// keeps the plug-ins by name.
package com.daldator.jcms.plugin;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.DataController;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jstore.StoreListener;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.restlet.Router;
import org.restlet.resource.Resource;

public class PluginManager {

  private static final Logger logger = Logger.getLogger(PluginManager.class);
  private static final PluginManager instance = new PluginManager();

  private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
  private final Map<String, List<Object>> components = new LinkedHashMap<String, List<Object>>();
  private final Router restRouter = new Router();

  public static PluginManager getPluginManager() {
    return instance;
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public List<Plugin> getPluginList() {
    return new ArrayList<Plugin>(plugins.values());
  }

  /** The router of the REST resources the descriptors declare (restresource path, class). */
  public Router getRestRouter() {
    return restRouter;
  }

  /** Components of a kind (element name in the descriptor: queryfilter, statisticagent...; uilinkitem:<menu> for the entry classes of a link menu) of every plug-in. */
  public List<Object> getComponents(String kind) {
    return components.getOrDefault(kind, Collections.emptyList());
  }

  /** The components of a kind that are of the class, in declaration order (e.g. the query filters a query runs). */
  public <T> List<T> getComponents(String kind, Class<T> clazz) {
    List<T> list = new ArrayList<T>();
    for (Object component : getComponents(kind)) {
      if (clazz.isInstance(component)) {
        list.add(clazz.cast(component));
      }
    }
    return list;
  }

  /** The names of the plug-ins whose descriptor is on the class path (folders and jars). */
  private static TreeSet<String> findPluginNames(ClassLoader cl) throws Exception {
    TreeSet<String> names = new TreeSet<String>();
    Enumeration<URL> roots = cl.getResources("plugins/");
    while (roots.hasMoreElements()) {
      URL url = roots.nextElement();
      if ("file".equals(url.getProtocol())) {
        File[] dirs = new File(url.toURI()).listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
          if (new File(dir, "plugin.xml").isFile()) {
            names.add(dir.getName());
          }
        }
      } else if ("jar".equals(url.getProtocol())) {
        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
        for (JarEntry e : Collections.list(jar.entries())) {
          if (e.getName().matches("plugins/[^/]+/plugin\\.xml")) {
            names.add(e.getName().split("/")[1]);
          }
        }
      }
    }
    return names;
  }

  /** Loads every descriptor; then calls init(plugin) on the components that are PluginComponents. */
  public void loadPlugins(Channel channel, ClassLoader cl) {
    try {
      for (String name : findPluginNames(cl)) {
        loadPlugin(channel, cl, name);
      }
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot load the plug-ins", ex);
    }
  }

  private void loadPlugin(Channel channel, ClassLoader cl, String name) throws Exception {
    String base = "plugins/" + name + "/";
    Element root;
    try (InputStream in = cl.getResourceAsStream(base + "plugin.xml")) {
      Document doc = new SAXBuilder().build(in);
      root = doc.getRootElement();
    }
    Plugin plugin = new Plugin(root.getAttributeValue("name", name), root.getAttributeValue("version", ""));
    plugins.put(plugin.getName(), plugin);
    channel.loadProperties(cl, base + "properties/plugin.prop");
    channel.loadLanguages(cl, base + "properties/languages/");

    Map<String, Object> instances = new HashMap<String, Object>();
    for (Object o : root.getChildren()) {
      Element elt = (Element) o;
      String kind = elt.getName();
      if ("types".equals(kind)) {
        for (Object t : elt.getChildren("type")) {
          loadType(channel, cl, plugin, (Element) t);
        }
        for (Object t : elt.getChildren("templates")) {
          loadTemplates(channel, cl, plugin, (Element) t);
        }
      } else if ("hibernate".equals(kind)) {
        for (Object m : elt.getChildren("mapping")) {
          String resource = ((Element) m).getAttributeValue("resource");
          HibernateUtil.addMapping(resource);
          plugin.addRegistered("hibernate", resource);
        }
      } else if ("restresource".equals(kind)) {
        String path = elt.getAttributeValue("path");
        restRouter.attach(path, Class.forName(elt.getAttributeValue("class"), true, cl).asSubclass(Resource.class));
        plugin.addRegistered(kind, path + " " + elt.getAttributeValue("class"));
      } else if ("workflows".equals(kind)) {
        for (Object w : elt.getChildren("workflow")) {
          loadWorkflow(plugin, (Element) w);
        }
      } else if ("uilinkitem".equals(kind)) {
        // a menu entry class, made by the menu for each display (new X(UILinkItemsContext)): kept as a class, by menu
        components.computeIfAbsent(kind + ":" + elt.getAttributeValue("menu"), k -> new ArrayList<Object>()).add(Class.forName(elt.getAttributeValue("class"), true, cl));
        plugin.addRegistered(kind, elt.getAttributeValue("class") + " in " + elt.getAttributeValue("menu"));
      } else if ("acl".equals(kind) || "extradata".equals(kind)) {
        plugin.addRegistered(kind, elt.getAttributeValue("name"));
      } else {
        String className = elt.getAttributeValue("class");
        Object component = instances.get(className);
        if (component == null) {
          component = Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
          instances.put(className, component);
        }
        Class<?>[] types = types(cl, elt.getAttributeValue("types"));
        register(channel, kind, component, types, elt);
        components.computeIfAbsent(kind, k -> new ArrayList<Object>()).add(component);
        String watched = elt.getAttributeValue("types");
        plugin.addRegistered(kind, className + (watched == null ? "" : " on " + watched));
      }
    }
    for (Object component : instances.values()) {
      if (component instanceof PluginComponent && !((PluginComponent) component).init(plugin)) {
        logger.warn("Plugin component " + component.getClass().getName() + " of " + plugin.getName() + " failed to init");
      }
    }
    plugin.setInitialized(true);
  }

  /** What separates the names of a list attribute (types, next): blanks and commas. */
  private static final String LIST_SEPARATORS = " \t\n\r\f,";

  private static Class<?>[] types(ClassLoader cl, String list) throws ClassNotFoundException {
    List<Class<?>> types = new ArrayList<Class<?>>();
    for (String name : com.daldator.util.Util.split(list, LIST_SEPARATORS)) {
      types.add(Class.forName(name, true, cl));
    }
    return types.toArray(new Class<?>[0]);
  }

  private void register(Channel channel, String kind, Object component, Class<?>[] types, Element elt) {
    switch (kind) {
      case "datacontroller":
        DataController controller = (DataController) component;
        String order = elt.getAttributeValue("order");
        channel.addDataController(controller, types, order == null ? controller.getOrder() : Integer.parseInt(order));
        break;
      case "policyfilter":
        PolicyManager.getInstance().addPolicyFilter(component);
        break;
      case "storelistener":
        for (Class<?> type : types) {
          channel.getStore().addStoreListener(type, (StoreListener) component);
        }
        break;
      case "dblistener":
        HibernateUtil.addDBListener((BasicDBListener) component, types);
        break;
      case "channellistener":
        channel.addChannelListener((ChannelListener) component);
        break;
      case "alarm":
        // an alarm listener with its schedule (cron line), in the alarm manager the descriptor names
        try {
          channel.getAlarmManager(elt.getAttributeValue("manager", "plugin")).addAlarm(
              new com.daldator.jdring.AlarmEntry(elt.getAttributeValue("schedule"), (com.daldator.jdring.AlarmListener) component));
        } catch (Exception ex) {
          throw new IllegalStateException("Bad alarm schedule " + elt.getAttributeValue("schedule"), ex);
        }
        break;
      case "authenticationhandler":
        com.daldator.jcms.authentication.AuthenticationManager.getInstance()
            .addAuthenticationHandler((com.daldator.jcms.authentication.AuthenticationHandler) component);
        break;
      case "alertchannel":
        com.daldator.jcms.alert.AlertManager.getInstance().addAlertChannel((com.daldator.jcms.alert.AlertChannel) component);
        break;
      default:
        // queryfilter, statisticagent... are kept by kind (getComponents) for the host parts that use them
        break;
    }
  }

  /** A workflow: its states (pstatus, label key, next: the pstatus they lead to), the first the initial one, and its roles. */
  private static void loadWorkflow(Plugin plugin, Element elt) {
    com.daldator.jcms.Workflow wf = new com.daldator.jcms.Workflow(elt.getAttributeValue("id"));
    for (Object o : elt.getChildren("state")) {
      Element st = (Element) o;
      com.daldator.jcms.WFState state = new com.daldator.jcms.WFState(Integer.parseInt(st.getAttributeValue("pstatus")), st.getAttributeValue("label"));
      for (String next : com.daldator.util.Util.split(st.getAttributeValue("next"), LIST_SEPARATORS)) {
        state.getNextList().add(Integer.valueOf(next));
      }
      wf.addState(state);
    }
    for (Object o : elt.getChildren("role")) {
      wf.addRole(new com.daldator.jcms.WFRole(((Element) o).getAttributeValue("id")));
    }
    com.daldator.jcms.WorkflowManager.getInstance().addWorkflow(wf);
    plugin.addRegistered("workflow", wf.getId() + " " + wf.getStateSet());
  }

  private static void loadType(Channel channel, ClassLoader cl, Plugin plugin, Element type) throws ClassNotFoundException {
    String name = type.getAttributeValue("name");
    Class<?> clazz = Class.forName("generated." + name, true, cl);
    Map<String, TypeFieldEntry> fields = new LinkedHashMap<String, TypeFieldEntry>();
    for (Object f : type.getChildren("field")) {
      Element field = (Element) f;
      String fieldName = field.getAttributeValue("name");
      fields.put(fieldName, new TypeFieldEntry(fieldName, "true".equals(field.getAttributeValue("ml")), "true".equals(field.getAttributeValue("wiki"))));
    }
    channel.addType(clazz, fields);
    plugin.addRegistered("type", name + " " + fields.keySet());
  }

  public static PluginManager getInstance() {
    return instance;
  }

  /** A plug-in of that name is loaded and active. */
  public boolean isPluginActive(String name) {
    Plugin plugin = plugins.get(name);
    return plugin != null && plugin.isActive();
  }

  /** A type's display templates (templates type="Type", template name usage path thumbnail), added to its TypeEntry. */
  private static void loadTemplates(Channel channel, ClassLoader cl, Plugin plugin, Element templates) throws ClassNotFoundException {
    String type = templates.getAttributeValue("type");
    Class<?> clazz = Class.forName(type.contains(".") ? type : "generated." + type, true, cl);
    for (Object o : templates.getChildren("template")) {
      Element t = (Element) o;
      channel.getTypeEntry(clazz).addTemplateEntry(new com.daldator.jcms.TypeTemplateEntry(t.getAttributeValue("name"),
          t.getAttributeValue("usage"), t.getAttributeValue("path"), t.getAttributeValue("thumbnail")));
      plugin.addRegistered("template", clazz.getSimpleName() + " " + t.getAttributeValue("usage") + "." + t.getAttributeValue("name"));
    }
  }

  public boolean isPluginEnabled(String name) {
    Plugin plugin = getPlugin(name);
    return plugin != null && plugin.isEnabled();
  }
}
