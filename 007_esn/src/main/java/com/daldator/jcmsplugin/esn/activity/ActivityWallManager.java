/*
 * Builds the activity wall's form tabs from channel properties under the form-tab prefix and
 * rebuilds them whenever channel properties change. Each tab property with a non-empty value
 * becomes one item whose value is the form JSP, while its handler path and index come from
 * companion properties. Callers read the unsorted set or get a fresh copy ordered by index, then
 * by localized label.
 */
package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Singleton which handles the properties concerning the MicroBlogging form tabs of the activity wall.
 *
 *
 */
public final class ActivityWallManager implements JPropertiesListener {

  /**
   * Created eagerly during class initialization; its constructor already reads the properties and
   * registers the listener.
   */
  private static final ActivityWallManager      SINGLETON            = new ActivityWallManager();

  private static final Logger                   LOGGER               = Logger.getLogger(ActivityWallManager.class);

  private final Channel                         CHANNEL              = Channel.getChannel();

  public static final String ACTIVITY_FORM_TAB_PROP_PREFIX       = "jcmsplugin.esn.activity.form-tab.";

  private static final String ACTIVITY_FORM_TAB_PROP_HANDLER_SUFFIX	= ".handler";
  private static final String ACTIVITY_FORM_TAB_PROP_INDEX_SUFFIX = ".index";
  private static final int ACTIVITY_FORM_TAB_DEFAULT_INDEX = 200;


  /**
   * Replaced as a whole on each rebuild, never edited in place; volatile lets other threads see
   * the newest set.
   */
  private volatile Set<ActivityWallFormItem> activityWallFormItemSet = new TreeSet<ActivityWallFormItem>();

  // ====================
  // Constructor & Init
  // ====================

  private ActivityWallManager() {
    init();
  }


  public static ActivityWallManager getInstance() {
    return SINGLETON;
  }


  private void init() {
    initProperties();
    CHANNEL.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties config) {
    initProperties();
  }

  // ====================
  // Properties handling
  // ====================

  private void initProperties() {
    initActivityFormItems();
  }

  /**
   * Initialization of {@link #activityWallFormItemSet }.
   */
  private void initActivityFormItems() {
    LangProperties filteredProps = CHANNEL.getProperties(ACTIVITY_FORM_TAB_PROP_PREFIX);

    Set<ActivityWallFormItem> itemSet = new HashSet<ActivityWallFormItem>();

    for (Map.Entry<Object, Object> entry : filteredProps.entrySet()) {
      String property = (String) entry.getKey();
      // Skips the companion .handler and .index keys and any tab property whose value is empty, so
      // only tab entries with a form JSP produce items.
      if(property.endsWith(ACTIVITY_FORM_TAB_PROP_HANDLER_SUFFIX) || property.endsWith(ACTIVITY_FORM_TAB_PROP_INDEX_SUFFIX) || Util.isEmpty(CHANNEL.getProperty((String) entry.getKey(), ""))) {
        continue;
      }

      String formJspPath = (String) entry.getValue();
      // The value of the .handler property is itself used as a property name, and that property's
      // value becomes the handler path.
      String handlerJspPath = CHANNEL.getProperty(CHANNEL.getProperty(property + ACTIVITY_FORM_TAB_PROP_HANDLER_SUFFIX));
      // The index uses the same two-step lookup; 200 is passed as the fallback when no usable
      // number results, placing such tabs after lower-indexed ones.
      int index = Util.toInt(CHANNEL.getProperty(CHANNEL.getProperty(property + ACTIVITY_FORM_TAB_PROP_INDEX_SUFFIX)), ACTIVITY_FORM_TAB_DEFAULT_INDEX);
      ActivityWallFormItem activityWallFormItem = new ActivityWallFormItem(property, handlerJspPath, formJspPath, index);
      itemSet.add(activityWallFormItem);
    }
    // Built in a local set and assigned in one step, so readers never see a half-filled set.
    activityWallFormItemSet = itemSet;

  }

  public ActivityWallFormItemIndexComparator getActivityWallFormItemIndexComparator(String lang){
    return this.new ActivityWallFormItemIndexComparator(lang);
  }
  /**
   * Sort the ActivityWallFormItem regarding their index and lang
   */
  public class ActivityWallFormItemIndexComparator extends ActivityWallFormItemComparator implements Comparator<ActivityWallFormItem> {

    public ActivityWallFormItemIndexComparator(String lang) {
      super(lang);
    }


    /*
     * (non-Javadoc)
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(ActivityWallFormItem activityWallFormItem1, ActivityWallFormItem activityWallFormItem2) {
      int index1 = activityWallFormItem1.getIndex();
      int index2 = activityWallFormItem2.getIndex();
      // The lower index sorts first; for example, indexes 100 and 200 give -1. Equal indexes fall
      // back to the label order of the parent comparator.
      return index1 == index2 ? super.compare(activityWallFormItem1, activityWallFormItem2) : (index1 > index2 ? 1 : -1);
    }

  }
  public class ActivityWallFormItemComparator implements Comparator<ActivityWallFormItem> {
    String lang;

    public ActivityWallFormItemComparator(String lang) {
      super();
      this.lang = lang;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(ActivityWallFormItem activityWallFormItem1, ActivityWallFormItem activityWallFormItem2) {
      String label1 = activityWallFormItem1.getLabel(lang);
      String label2 = activityWallFormItem2.getLabel(lang);
      // Plain String compareTo, so the order is case-sensitive by character code, not
      // locale-aware.
      return label1.compareTo(label2);
    }

  }


  // =======
  // Getters
  // =======

  public Set<ActivityWallFormItem> getActivityWallFormItemSet() {
    return activityWallFormItemSet;
  }

  public Set<ActivityWallFormItem> getSortedActivityWallFormItemSet(String lang) {
    // A new TreeSet per call sorts for the given language without touching the shared set; items
    // tying on both index and label count as equal, so only one is kept.
    Set<ActivityWallFormItem> sortedActivityWallFormItemSet = new TreeSet<ActivityWallFormItem>(getActivityWallFormItemIndexComparator(lang));

    sortedActivityWallFormItemSet.addAll(getActivityWallFormItemSet());

    return sortedActivityWallFormItemSet;

  }

}
