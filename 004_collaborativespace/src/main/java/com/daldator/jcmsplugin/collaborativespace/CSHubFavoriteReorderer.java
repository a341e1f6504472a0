package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Workspace reordering helper for collaborative space hub.
 * <p>The {@link #reorder(List, List, Object)} method computes a new order
 * of the old list from a partial new order, keeping the position of items
 * which are not present in the partial order.
 */
class CSHubFavoriteReorderer {

  // The logger for the current class
  private static final Logger LOGGER = Logger.getLogger(CSHubFavoriteReorderer.class);

  // Prevent log4j issues
  static {
    // Configures log4j only when the root logger has no appender, so an existing setup is left
    // untouched.
    if (!Util.hasAppenderDefined(Logger.getRootLogger())) {
      BasicConfigurator.configure();
    }
  }
  
  /**
   * Reorders the users favs.  
   * 
   * @param <T> the type of the new list. (Workspace | label | String | etc...)
   * @param oldList the old order
   * @param order the new order
   * @param item for which the user has fired the "change order".
   * @return the reordered list, or an empty list if one of the lists is empty.
   */
  public static <T> List<T> reorder(List<T> oldList, List<T> order, T item) {
    // Assumes item is in order and has a neighbour on the side it moved to.
    if (Util.isEmpty(oldList) || Util.isEmpty(order)) {
      return Collections.emptyList();
    }
    
    // If true, the item has been moved towards the beginning of the list.
    boolean isInsertBeforeOrder = false;
    
    List<T> oldPartialList = getOldPartialList(oldList, order);
    // Compares against the old positions of only the items in order, because order lists only
    // those. Equal indexes mean the item has not moved, so the old order is kept.
    if (order.indexOf(item) == oldPartialList.indexOf(item)) {
      return new ArrayList<T>(oldList);
    }
    if (order.indexOf(item) < oldPartialList.indexOf(item)) {
      isInsertBeforeOrder = true;
    }
    
    // Find the item's neighbour in the new order, used as the insertion reference.
    T itemNeighbour = null;
    if (isInsertBeforeOrder) {
      itemNeighbour = order.get(order.indexOf(item) + 1);
    } else {
      itemNeighbour = order.get(order.indexOf(item) - 1);
    }
    
    T insertedBeforeItem = item;
    T insertedAfterItem  = itemNeighbour;
    if (isInsertBeforeOrder) {
      insertedBeforeItem = itemNeighbour;
      insertedAfterItem  = item;
    }
    
    // Backward example: old [A,B,C,D], order [A,D,B,C], item D. Neighbour B, before=1, after=3,
    // giving [A] + D + [B,C] = [A,D,B,C].
    int before = oldList.indexOf(insertedBeforeItem);
    int after  = oldList.indexOf(insertedAfterItem);
    
    List<T> res = new ArrayList<T>();
    if (isInsertBeforeOrder) {
      // Add items which are before (exclusive).
      if (before > 0) {
        res.addAll(oldList.subList(0, before));
      }
      
      // Add the item which has moved.
      res.add(item);
      
      // Add the items between the neighbour and the item's old position.
      res.addAll(oldList.subList(before, after));
      
      // Add the items which follow.
      res.addAll(oldList.subList(after + 1, oldList.size()));
    } else {
      // Add fav which are before (exclusive).
      res.addAll(oldList.subList(0, before));
      
      // Add the fav between the item and its new preceding one.
      res.addAll(oldList.subList(before + 1, after + 1/*exclusive*/));
      
      // Add the item after its new preceding one.
      res.add(item);
      
      // Add the rest of the list.
      res.addAll(oldList.subList(after + 1, oldList.size()));
    }

    return res;
  }
  
  /**
   * Get the old partial list by removing the hidden elements which are not present in the new list order.
   * @param oldList the old (full) list
   * @param order the new order
   * @return the partial list.
   */
  private static <T> List<T> getOldPartialList(List<T> oldList, List<T> order) {
    
    List<T> oldPartialList = new ArrayList<T>();
    for (T old : oldList){
      if (order.contains(old)) {
        oldPartialList.add(old);
      }
    }
    
    return oldPartialList;
  }
}
