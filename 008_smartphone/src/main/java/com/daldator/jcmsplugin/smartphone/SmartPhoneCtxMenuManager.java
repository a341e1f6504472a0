/*
 * Builds ordered context-menu entries for the smartphone views from channel properties. Each
 * public getter passes one of four property prefixes to getCtxMenuItems. That method turns every
 * entry under the prefix that has a non-empty value and is not an index entry into a CtxMenuItem,
 * and places it by its matching .index property. The single instance is created eagerly and
 * registers itself as a properties listener on the channel when it is built.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class SmartPhoneCtxMenuManager implements JPropertiesListener {

  private static final String PORTAL_PROP_PREFIX = "jcmsplugin.smartphone.action.portal.";

  private static final String SERVICE_PROP_PREFIX = "jcmsplugin.smartphone.action.service.";

  private static final String WORKSPACE_PROP_PREFIX = "jcmsplugin.smartphone.action.workspace.";

  private static final String PUB_FULL_DISPLAY_PROP_PREFIX = "jcmsplugin.smartphone.action.pub-full-display.";

  private static final Logger LOGGER = Logger.getLogger(SmartPhoneCtxMenuManager.class);

  private static final SmartPhoneCtxMenuManager SINGLETON = new SmartPhoneCtxMenuManager();

  private SmartPhoneCtxMenuManager() {
    init();
  }

  public static SmartPhoneCtxMenuManager getInstance() {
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

  /**
   * Each entry's value becomes the item URL, and its index is read from the key plus .index, with
   * 10000 as the default, so an item without an index sorts after any item with a lower index. For
   * example, a key ending in .share with value share.jsp and .share.index set to 5 gives an item
   * with URL share.jsp at position 5.
   */
  public Set<CtxMenuItem> getCtxMenuItems(final String prop) {
    Channel chan = Channel.getChannel();

    LangProperties props = chan.getProperties(prop);
    Set<CtxMenuItem> actions = new TreeSet<>(new CtxMenuItemIndexComparator());
    for (Map.Entry<?, ?> entry : props.entrySet()) {
      String key = (String) entry.getKey();
      // Index entries only hold positions for other keys, so they never become items themselves.
      if (!key.endsWith(".index")) {
        // An entry whose property value is empty produces no item.
        if (Util.notEmpty(chan.getProperty((String) entry.getKey(), ""))) {
          actions.add(new CtxMenuItem((String) entry.getValue(),
              chan.getIntegerProperty(key + ".index", 10000)));
        }
      }
    }
    return actions;
  }

  /**
   * Orders items by ascending index. Equal indexes return -1 rather than 0, so the TreeSet keeps
   * both items instead of treating the second one as a duplicate.
   */
  public class CtxMenuItemIndexComparator implements Comparator<CtxMenuItem> {

    @Override
    public int compare(CtxMenuItem c1, CtxMenuItem c2) {
      int i1 = c1.getIndex();
      int i2 = c2.getIndex();
      if (i1 == i2)
        return -1;
      return i1 > i2 ? 1 : -1;
    }

  }

  public class CtxMenuItem {

    private String url;

    private int index;

    public CtxMenuItem(String url, int index) {
      this.url = url;
      this.index = index;
    }

    public String getUrl() {
      return url;
    }

    public int getIndex() {
      return index;
    }

    @Override
    public String toString() {
      return new ReflectionToStringBuilder(this).toString();
    }
  }

  public Set<CtxMenuItem> getPublicationFullDisplayCtxMenuItems() {
    return getCtxMenuItems(PUB_FULL_DISPLAY_PROP_PREFIX);
  }

  public Set<CtxMenuItem> getPortalCtxMenuItems() {
    return getCtxMenuItems(PORTAL_PROP_PREFIX);
  }

  public Set<CtxMenuItem> getServiceCtxMenuItems() {
    return getCtxMenuItems(SERVICE_PROP_PREFIX);
  }

  public Set<CtxMenuItem> getWorkspaceCtxMenuItems() {
    return getCtxMenuItems(WORKSPACE_PROP_PREFIX);
  }

}
