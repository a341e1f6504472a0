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

public class PluginManager {

  private static final Logger logger = Logger.getLogger(PluginManager.class);
  private static final PluginManager instance = new PluginManager();

  private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
  private final Map<String, List<Object>> components = new LinkedHashMap<String, List<Object>>();

  public static PluginManager getPluginManager() {
    return instance;
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public List<Plugin> getPluginList() {
    return new ArrayList<Plugin>(plugins.values());
  }

  /** Components of a kind (element name in the descriptor: queryfilter, statisticagent...) of every plug-in. */
  public List<Object> getComponents(String kind) {
    return components.getOrDefault(kind, Collections.emptyList());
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
      } else if ("hibernate".equals(kind)) {
        for (Object m : elt.getChildren("mapping")) {
          String resource = ((Element) m).getAttributeValue("resource");
          HibernateUtil.addMapping(resource);
          plugin.addRegistered("hibernate", resource);
        }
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
  }

  private static Class<?>[] types(ClassLoader cl, String list) throws ClassNotFoundException {
    List<Class<?>> types = new ArrayList<Class<?>>();
    if (list != null) {
      for (String name : list.split("[\\s,]+")) {
        if (!name.isEmpty()) {
          types.add(Class.forName(name, true, cl));
        }
      }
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
      default:
        // queryfilter, statisticagent... are kept by kind (getComponents) for the host parts that use them
        break;
    }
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
}
