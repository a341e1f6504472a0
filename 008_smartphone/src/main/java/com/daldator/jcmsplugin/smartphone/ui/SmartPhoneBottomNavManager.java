package com.daldator.jcmsplugin.smartphone.ui;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Manager for properties defining items in the bottom navigation menu.
 */
public class SmartPhoneBottomNavManager implements JPropertiesListener {

  // Static constants
  public static final String  TAB_PREFIX_PROP      = "jcmplugin.smartphone.bottom-nav-item.";
  public static final String  ICON_PROP_SUFFIX     = ".icon";
  public static final String  INDEX_PROP_SUFFIX    = ".index";
  public static final String  TAB_URL_PROP_SUFFIX  = ".tab";

  // Singleton
  private static final SmartPhoneBottomNavManager SINGLETON = new SmartPhoneBottomNavManager();

  /**
   * Returns the singleton instance of {@link SmartPhoneBottomNavManager}
   * 
   * @return The {@link SmartPhoneBottomNavManager}
   */
  public static SmartPhoneBottomNavManager getInstance() {
    return SINGLETON;
  }

  /**
   * The constructor runs at class load, so the channel must already exist then.
   */
  private SmartPhoneBottomNavManager() {
    init();
  }

  private void init() {
    Channel.getChannel().addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }

  private void initProperties() {
  }
  
  /**
   * Represent a simple tab located in the bottom navigation menu
   *
   */
  public class BottomNavItem {
    private String key;
    private String icon;
    private String url;
    private int index;
    private String name;
    
    public BottomNavItem(String key) {
      this.key = key;
      
      Channel channel = Channel.getChannel();
      icon = channel.getProperty(key + ICON_PROP_SUFFIX);
      // The value of the bare key is the item's URL.
      url = channel.getProperty(key);
      // Items without an index get 10000, which sorts them after items with a smaller configured
      // index.
      index = channel.getIntegerProperty(key + INDEX_PROP_SUFFIX, 10000);
      // Key "jcmplugin.smartphone.bottom-nav-item.home" gives the name "home".
      name = StringUtils.substringAfter(key, TAB_PREFIX_PROP);
    }
    
    public String getLabel(String lang) {
      return JcmsUtil.glp(lang, key);
    }
    
    public String getIconAlt(String lang) {
      return JcmsUtil.glp(lang, key + ICON_PROP_SUFFIX);
    }

    public String getKey() {
      return key;
    }

    public String getIcon() {
      return icon;
    }

    public String getUrl() {
      return url;
    }

    public int getIndex() {
      return index;
    }

    public String getName() {
      return name;
    }
  }
  
  /**
   * Retrieve the list of items for the bottom nav
   * @return The list of {@link BottomNavItem}
   */
  public Set<BottomNavItem> getItems() {
    Channel channel = Channel.getChannel();
    LangProperties props = channel.getProperties(TAB_PREFIX_PROP);
    // Items are rebuilt on every call and ordered by ascending index.
    Set<BottomNavItem> items = new TreeSet<BottomNavItem>(new BottomNavItemIndexComparator());
    
    for (Map.Entry<Object, Object> entry : props.entrySet()) {
      String key = (String) entry.getKey();
      // Only bare item keys become items; their ".index", ".icon" and ".tab" sub-properties are
      // skipped.
      if (key.endsWith(INDEX_PROP_SUFFIX) || key.endsWith(ICON_PROP_SUFFIX) || key.endsWith(TAB_URL_PROP_SUFFIX)) {
        continue;
      }
      
      // Keys with an empty value are left out, so a blank value hides that item.
      if (!Util.isEmpty(channel.getProperty((String) entry.getKey(), ""))) {
        BottomNavItem item = new BottomNavItem(key);
        items.add(item);
      }
    }
    
    return items;
  }

  /**
   * Comparator used to sort items according to their index.
   * Equal indexes never compare as equal, so items sharing an index are all kept.
   */
  public class BottomNavItemIndexComparator implements Comparator<BottomNavItem> {
    @Override
    public int compare(BottomNavItem item1, BottomNavItem item2) {
      // Indexes 3 and 7 give -1, so the lower index comes first.
      int index1 = item1.getIndex();
      int index2 = item2.getIndex();
      if(index1 == index2) {
        return -1;
      } else return index1 > index2 ? 1 : -1;
    } 
  }

  
}
