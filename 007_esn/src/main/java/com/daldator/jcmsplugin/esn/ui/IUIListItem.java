package com.daldator.jcmsplugin.esn.ui;

/**
 * Simple interface that is to be mainly implemented by classes that are to be used to
 * build a {@link IUIList UI list}.
 * <p>
 * It provides a standard way of manipulating a {@link IUIListItem UI item} along with a
 * {@link IUIList UI list}.
 * <p>
 * It could be also be used along with a {@link TreeSet} or {@link TreeMap} or
 * {@link UIListItemComparator comparator} that could order elements thanks to a
 * {@link IUIListItem#getIndex() index}, thanks to a {@link IUIListItem#getSortKey() sort
 * key} or thanks to another {@link PropertyResolver property source}.
 * 
 * @version $Revision$
 */
public interface IUIListItem<C extends IJspUIContext> extends IJspUI<C> {

  /**
   * Return the mandatory index for this UI item to be ordered w.r.t other items within
   * some UI list context.
   * 
   * @return the mandatory index for this UI item (must be unique within some UI list).
   */
  int getIndex();

  /**
   * Allow to reset the {@link #getIndex() index} for this UI item, but this should be
   * rightly done through the use of an explicit {@link IUIList UI list}.
   * 
   * @param index the index to be assigned to this UI item, to be used only with a
   *          {@link TreeSet} or {@link TreeSet} internal use
   */
  void setIndex(int index);

  /**
   * The default sort key to be used when sorting out this UI item.
   * <p>
   * Mostly used internally within {@link TreeMap} to sort out elements.
   * 
   * @return the string representation of this object to be used to sort out the current
   *         element w.r.t other UI elements (may be null).
   * @see IUIListItem#getIndex()
   * @see UIListItemComparator#compare(IUIListItem, IUIListItem)
   */
  String getSortKey();

}
