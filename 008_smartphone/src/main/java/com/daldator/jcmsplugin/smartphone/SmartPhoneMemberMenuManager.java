/*
 * Reads the member menu tabs from channel properties under jcmsplugin.smartphone.member-menu.
 * getMenuItems turns each base key with a non-empty value into a MemberMenuItem and returns the
 * items sorted by index. Each MemberMenuItem looks up its own icon, index and tab URL from sibling
 * keys built with the suffix constants. The single instance registers itself as a channel
 * properties listener when it is built.
 */
package com.daldator.jcmsplugin.smartphone;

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
import org.apache.log4j.Logger;

public class SmartPhoneMemberMenuManager implements JPropertiesListener {

  private static final Logger LOGGER = Logger.getLogger(SmartPhoneMemberMenuManager.class);

  public static final String TAB_PREFIX_PROP = "jcmsplugin.smartphone.member-menu.";

  public static final String ICON_PROP_SUFFIX = ".icon";

  public static final String INDEX_PROP_SUFFIX = ".index";

  public static final String TAB_URL_PROP_SUFFIX = ".tab";

  private static final SmartPhoneMemberMenuManager SINGLETON = new SmartPhoneMemberMenuManager();

  private SmartPhoneMemberMenuManager() {
    init();
  }

  public static SmartPhoneMemberMenuManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    Channel.getChannel().addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }

  private void initProperties() {

  }

  public class MemberMenuItem {

    private String url;

    private int index;

    private String key;

    private String icon;

    private String tabUrl;
    
    private String name;

    /**
     * All values are read from the channel when the item is constructed. For key
     * jcmsplugin.smartphone.member-menu.profile, the URL is that key's value and the index comes
     * from profile.index, with 10000 as the default. The tab URL comes from profile.tab with an
     * empty default, and the name is profile.
     */
    public MemberMenuItem(String key) {
      this.key = key;
      Channel channel = Channel.getChannel();
      this.icon = channel.getProperty(key + ICON_PROP_SUFFIX);
      this.url = channel.getProperty(key);
      this.index = channel.getIntegerProperty(key + INDEX_PROP_SUFFIX, 10000);
      this.tabUrl = channel.getProperty(key + TAB_URL_PROP_SUFFIX, "");
      this.name = StringUtils.substringAfter(key, TAB_PREFIX_PROP);
    }
    
    /**
     * The label and the icon's alternative text are looked up for the given language through
     * JcmsUtil.glp, using the item key and the key plus .icon.
     */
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

    public String getTabUrl() {
      return tabUrl;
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

  public Set<MemberMenuItem> getMenuItems() {
    Channel chan = Channel.getChannel();
    LangProperties props = chan.getProperties(TAB_PREFIX_PROP);
    Set<MemberMenuItem> actions = new TreeSet<>(new MemberMenuItemIndexComparator());
    for (Map.Entry<?, ?> entry : props.entrySet()) {
      String key = (String) entry.getKey();
      // Keys ending in .index, .icon or .tab describe another item, so only base keys create
      // items.
      if (!key.endsWith(INDEX_PROP_SUFFIX)) {
        if (!key.endsWith(ICON_PROP_SUFFIX)) {
          if (!key.endsWith(TAB_URL_PROP_SUFFIX)) {
            if (Util.notEmpty(chan.getProperty((String) entry.getKey(), ""))) {
              actions.add(new MemberMenuItem(key));
            }
          }
        }
      }
    }
    return actions;
  }

  /**
   * Sorts by ascending index. Equal indexes return -1, so all items that share an index are kept
   * in the TreeSet.
   */
  public class MemberMenuItemIndexComparator implements Comparator<MemberMenuItem> {

    @Override
    public int compare(MemberMenuItem c1, MemberMenuItem c2) {
      int i1 = c1.getIndex();
      int i2 = c2.getIndex();
      if (i1 == i2)
        return -1;
      return i1 > i2 ? 1 : -1;
    }

  }
}
