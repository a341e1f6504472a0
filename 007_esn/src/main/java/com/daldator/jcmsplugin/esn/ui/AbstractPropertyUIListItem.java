package com.daldator.jcmsplugin.esn.ui;

import java.lang.reflect.Field;

import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * ESN - AbstractPropertyUIListItem<br/>
 * Common / mother class for {@link AbstractPropertyUIList} items that are displayed one after another.
 * 
 * @param <C>
 *          the parent context type
 */
public abstract class AbstractPropertyUIListItem<C extends IJspUIContext>
    extends AbstractPropertyUI<C>
    implements IUIListItem<C>, Comparable<AbstractPropertyUIListItem<C>> {

  protected final static Logger LOGGER = Logger.getLogger(AbstractPropertyUIListItem.class);
  private static final String IS_CUSTOM_INDEX_FIELD_NAME = "isCustomIndex";
  private static final String IS_CUSTOM_SORTKEY_FIELD_NAME = "isCustomSortKey";

  public static final String INDEX_PROP_SUFFIX = "index";

  /**
   * Returned by getIndex when neither a custom index nor an index property exists.
   */
  public static final int DEFAULT_INDEX = -1;

  /**
   * A separate flag is needed because any int, including -1, is a valid custom index.
   */
  private boolean isCustomIndex = false;

  private int customIndex;

  private String customSortKey;

  private boolean isCustomSortKey;

  /**
   * Main constructor for {@link IUIListItem} implementation
   * @param property the property name
   * @param context the context for the item: a Tab has a Member as a context, a Document item has a file type document as a context.
   * @see {@link AbstractPropertyUI}
   */
  public AbstractPropertyUIListItem(String property, C context) {
    super(property, context);
  }

  /**
   * Copy constructor: the property, the context and the sort key are those of
   * the <code>item</code> argument.
   * 
   * @param item the item to copy
   */
  public AbstractPropertyUIListItem(AbstractPropertyUIListItem<C> item) {
    super(item);
    // Only the sort key is copied, and it is always marked as custom. A custom index is not
    // carried over, so the copy reads its index from the properties.
    String sortKey = item.getSortKey();
    setSortKey(sortKey);
  }

  /* >>>>>>>>>>>>>>>>>>>> IUIListItem >>>>>>>>>>>>>>>>>>>> */

  /**
   * @return the custom index if set, else the index read from the
   *         {@link #INDEX_PROP_SUFFIX} property, {@link #DEFAULT_INDEX} if none is defined.
   */
  @Override
  public int getIndex() {
    if(isCustomIndex) {
      return customIndex;
    }
    int i = getIntegerProperty(INDEX_PROP_SUFFIX, DEFAULT_INDEX);
    return i;
  }

  @Override
  public void setIndex(int index) {
    // Once this is set, the index property is no longer read for this item.
    customIndex = index;
    isCustomIndex = true;
  }

  /**
   * The sort key for this entry: the custom one if set, else the property.
   */
  @Override
  public String getSortKey() {
    if(isCustomSortKey) {
      return customSortKey;
    }
    return getProperty();
  }

  /**
   * Set a new sort key
   */
  public void setSortKey(String key) {
    customSortKey = key;
    isCustomSortKey = true;
  }

  /**
   * @param listItem
   * @return a negative integer, zero, or a positive integer as this object is less
   *         than, equal to, or
   *         greater than the specified object.
   * @see PropertyUIListItemComparator
   */
  @Override
  public int compareTo(AbstractPropertyUIListItem<C> listItem) {
    // PropertyUIListItemComparator defines the order. A result of 0 makes the TreeSet in loadList
    // keep only one of the two items.
    return new PropertyUIListItemComparator().compare(this, listItem);
  }

  /* <<<<<<<<<<<<<<<<<<<<<<<< IUIListItem <<<<<<<<<<<<<<<<<<<<<<<< */

  /* >>>>>>>>>>>>>>>>>>>>>>>>>>> Object OVERRIDE >>>>>>>>>>>>>>>>>>>>>>>>>>> */

  @Override
  public String toString() {
    return new UIToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE) {

      /**
       * Hide the custom index and sort key flags when unset, and the index when it is the default one.
       * {@inheritDoc}
       */
      @Override
      protected boolean accept(Field field) {
        boolean accept = super.accept(field);
        if (!accept) {
          return accept;
        }
        // Field names must match these constants; renaming the fields silently turns off this
        // filtering.
        if (field.getName().equals(IS_CUSTOM_INDEX_FIELD_NAME)) {
          return isCustomIndex;
        }
        else if (field.getName().equals(IS_CUSTOM_SORTKEY_FIELD_NAME)) {
          return isCustomSortKey;
        }
        else if(field.getName().equals(INDEX_PROP_SUFFIX)) {
          return getIndex() != DEFAULT_INDEX;
        }
        return accept;
      }
    }.appendSuper(super.toString())
     .append(INDEX_PROP_SUFFIX, getIndex())
     .append(IS_CUSTOM_INDEX_FIELD_NAME, isCustomIndex)
     .append("customIndex", customIndex)
     .append(IS_CUSTOM_SORTKEY_FIELD_NAME, isCustomSortKey)
     .append("sortKey", getSortKey())
     .toString();
  }

  /* <<<<<<<<<<<<<<<<<<<<<<<<<<< Object OVERRIDE <<<<<<<<<<<<<<<<<<<<<<<<<<< */

}
