package com.daldator.jcmsplugin.esn.ui;

import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * ESN - AbstractPropertyUIList
 * @param <C> the context (a.k.a. Pub object) type
 * @param <D> the context for each item
 * @param <I> the list item type
 */
public abstract class AbstractPropertyUIList<C extends IJspUIContext, D extends IJspUIContext, I extends IUIListItem<D>>
    extends AbstractPropertyUI<C>
    implements IUIList<C, D, I> {

  protected final static Logger LOGGER = Logger.getLogger(AbstractPropertyUIList.class);
  
  /**
   * Null means not loaded yet; getItems loads the list on its first call.
   */
  private List<I> items = null;
  
  private D itemContext;

  /**
   * Main contructor for {@link IUIList} implementation
   * @param property the property name
   * @param context the context for the item list.
   * @param childContext the child context if any
   * @see {@link AbstractPropertyUI}
   */
  public AbstractPropertyUIList(String property, C context, D childContext) {
    super(property, context);
    this.itemContext = childContext;    
  }

  /**
   * Copy constructor: the property, the context and the items are those of the
   * <code>list</code> argument.
   * @param list the list to copy
   */
  public AbstractPropertyUIList(AbstractPropertyUIList<C,D,I> list) {
    super(list);
    // Shares the source's list instance and loads it first if needed. itemContext is not copied
    // and stays null.
    setItems(list.getItems());
  }

  /* >>>>>>>>>>>>>>>>>>>> IUIList >>>>>>>>>>>>>>>>>>>> */

  /**
   * /!\ the property must contained the item JSP path
   * 
   * @param property
   * @return the instance of {@link AbstractPropertyUIListItem} implementation class
   */
  protected abstract I getInstance(String property);

  /**
   * Load the items from the sub-properties of {@link #getProperty()}
   * 
   */
  protected List<I> loadList() {
    // ordered by their index, TreeSet applies Comparable#compareTo()
    Set<I> mainList = new TreeSet<I>();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("loadList property: {0}", getProperty()));
    }

    // Load from sub-properties
    Map<String, String> subProprs = getContext().getJProperties().getSubProperties(getProperty());
    // With no sub-properties the result is an empty list, never null.
    if (!Util.notEmpty(subProprs)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("loadList no props found for: {0}", getProperty()));
      }

    }
    else {
      Set<Map.Entry<String, String>> subProprsEntries = subProprs.entrySet();
      int index = 0;
      for (Map.Entry<String, String> subProprEntry : subProprsEntries) {
        /*
         * add item if some property is defined:<br/>
         *       <code>property.[id].prop</code>
         */
        index++;
        String id = subProprEntry.getKey();
        // The sub-property key is appended as is, with no separator added.
        String tabProperty = getProperty() + id;
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("#{0} getInstance for {1}", index, tabProperty));
        }

        I item = getInstance(tabProperty);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("\t          " + item);
        }

        if (item != null) {
          // The TreeSet ignores an item that compares equal to one already added, so only the
          // first of such items is kept.
          mainList.add(item);
        }

      }
      // Removal goes through the iterator, so the set is not modified while it is being iterated.
      // canInclude is only checked for items that are still enabled.
      if (Util.notEmpty(mainList)) {
        Iterator<I> itListItems = mainList.iterator();
        while (itListItems.hasNext()) {
          I uiListItem = itListItems.next();

          boolean removeTab = false;

          /*
           * Remove disabled items
           */
          if (!uiListItem.isEnabled()) {
            removeTab = true;
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(MessageFormat.format("loadList: skip item (not enabled): {0} ({1})", uiListItem, uiListItem.getClass().getSimpleName()));
            }

          }

          /*
           * Remove items whose JSP cannot be included, to avoid a JspException at include time.
           */
          if (!removeTab) {
            // check only if not disabled
            if (!uiListItem.canInclude()) {
              removeTab = true;
              if (LOGGER.isTraceEnabled()) {
                LOGGER.debug(MessageFormat.format("loadList: skip item (cannot include): {0} ({1})", uiListItem, uiListItem.getClass().getSimpleName()));
              }
            }
          }
          if (removeTab) {
            itListItems.remove();
          }
        }
      }
      else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("loadList no items loaded for: {0}", getProperty()));
        }

      }
    }
    // Copied into a list in the sorted order of the set.
    List<I> result = new ArrayList<I>();
    result.addAll(mainList);
    return result;
  }

  /**
   * Gets the context given to the items of the list.
   * @return the item context, may be null.
   */
  public D getItemContext() {
    return itemContext;
  }
  
  /**
   * Loads (once) all items that have a property under {@link #getProperty()}.
   * 
   * @return the list of items, sorted by their natural ordering
   */
  @Override
  public List<I> getItems() {
    // Loaded only once; setItems(null) forces a reload on the next call.
    if (items != null) {
      return items;
    }
    items = loadList();
    if (LOGGER.isDebugEnabled()) {
      String className = getClass().getName();
      int size = Util.getSize(items);
      LOGGER.debug(MessageFormat.format("Loaded {0} items ({1})", size, className));
      if (Util.notEmpty(items) && LOGGER.isTraceEnabled()) {
        int index = 0;
        for (I item : items) {
          ++index;
          LOGGER.trace(MessageFormat.format("#{0} {1}", index, item.toString()));
        }
      }
    }
    return items;
  }

  public void setItems(List<I> items) {
    this.items = items;
  }

  /* <<<<<<<<<<<<<<<<<<<< IUIList<<<<<<<<<<<<<<<<<<<< */

  /* >>>>>>>>>>>>>>>>>>>>>>>>>>> Object OVERRIDE >>>>>>>>>>>>>>>>>>>>>>>>>>> */

  @Override
  public String toString() {
    // getItems here loads the list if it is not loaded yet.
    return new UIToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).appendSuper(super.toString())
        .append("items", getItems())
        .toString();
  }

  /* <<<<<<<<<<<<<<<<<<<<<<<<<<< Object OVERRIDE <<<<<<<<<<<<<<<<<<<<<<<<<<< */

}
