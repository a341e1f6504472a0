package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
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

/**
 * Manager for generic Publications Smart Phone Display.
 */
public class SmartPhonePublicationManager implements JPropertiesListener {

  private static final Logger LOGGER = Logger.getLogger(SmartPhonePublicationManager.class);

  /**
   * Built eagerly when the class loads. The constructor registers a listener on the Channel, so
   * the Channel must already exist by then.
   */
  private static final SmartPhonePublicationManager SINGLETON = new SmartPhonePublicationManager();

  private SmartPhonePublicationManager() {
    init();
  }

  /**
   * Return the singleton instance
   *
   * @return the singleton
   */
  public static SmartPhonePublicationManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    // Initialize properties
    initProperties();

    // register as properties listener to reload properties
    Channel.getChannel().addPropertiesListener(this);
  }

  /* ************************************************************************ */
  /* Properties processing */
  /* ************************************************************************ */

  /**
   * @see com.daldator.util.JPropertiesListener#propertiesChange(com.daldator.util.JProperties)
   */
  @Override
  public void propertiesChange(JProperties props) {
    // Re init properties
    initProperties();
  }

  /**
   * Initialize properties, display... Called at service init and by properties listener.
   */
  private void initProperties() {
  }

  /**
   * Comparator based on action item index property
   */
  public class ActionItemIndexComparator implements Comparator<PublicationActionItem> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(PublicationActionItem pubActionItem1, PublicationActionItem pubActionItem2) {
      // Orders items by ascending index.
      int index1 = pubActionItem1.getIndex();
      int index2 = pubActionItem2.getIndex();
      if (index1 == index2) {
        // never return 0 so that items sharing an index are all kept
        return -1;
      }
      return index1 > index2 ? 1 : -1;
    }

  } // End class


  /**
   * Action item to display in Publication Smart Phone Display
   */
  public class PublicationActionItem {

    private String url;

    private int index;

    public PublicationActionItem(String url, int index) {
      this.url = url;
      this.index = index;
    }

    /**
     * Getter on the field {@code url}.
     *
     * @return the url
     */
    public String getUrl() {
      return url;
    }

    /**
     * Getter on the field {@code index}.
     *
     * @return the index
     */
    public int getIndex() {
      return index;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return new ReflectionToStringBuilder(this).toString();
    }

  }

  /**
   * Gets the set of full display action items
   *
   * @return the set of PublicationActionItem
   */
  public Set<PublicationActionItem> getFullDisplayActionItems(Publication p) {
    return getActionItems(p, "jcmplugin.smartphone.publication.action-item.");
  }

  /**
   * Get the set of action items
   *
   * @param prefix the prefix of the set of properties to look at.
   * @return the set of PublicationActionItem
   */
  public Set<PublicationActionItem> getActionItems(Publication p, String prefix) {
    Channel c = Channel.getChannel();
    // The type-specific set, keyed by simple class name, is used alone. The generic "Publication"
    // set is read only when that set is empty, and the two are never merged. For Article, prefix +
    // "Article." is tried first, then prefix + "Publication.".
    LangProperties props = c.getProperties(prefix + p.getClass().getSimpleName() + ".");
    if (Util.isEmpty(props)) {
      props = c.getProperties(prefix + "Publication" + ".");
    }

    // Iterating the set yields items in ascending index order.
    Set<PublicationActionItem> set = new TreeSet<>(new ActionItemIndexComparator());

    for (Map.Entry entry: (Set<Map.Entry>) (Set) props.entrySet()) {
      String propName = (String) entry.getKey();
      // Skip .index properties
      if (propName.endsWith(".index")) {
        continue;
      }

      // Skip properties whose value is empty
      String url = c.getProperty((String) entry.getKey(), "");
      if (Util.isEmpty(url)) {
        continue;
      }
      // Items without an ".index" property get 10000, so they come after items with smaller
      // indexes. For example, "share.index=5" puts "share" before an unindexed item.
      PublicationActionItem pub = new PublicationActionItem((String) entry.getValue(),
          c.getIntegerProperty(propName + ".index", 10000));
      set.add(pub);
    }

    return set;
  }

} // End class
