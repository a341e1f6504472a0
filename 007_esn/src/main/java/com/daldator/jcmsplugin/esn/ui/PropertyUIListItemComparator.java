package com.daldator.jcmsplugin.esn.ui;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * {@link AbstractPropertyUIListItem} comparator dedicated to sort out element according
 * to an {@link IUIListItem#getIndex() index}.
 * <p>
 * While it sorts first `Property` UI entries in an ordered way, it provides a comparison
 * on the {@link AbstractPropertyUIListItem#getProperty() property} of those UI
 * items...
 * 
 * @version $Revision$
 * @see UIListItemComparator
 * @see IUIListItem#getIndex()
 * @see AbstractPropertyUIListItem#getProperty()
 */
public class PropertyUIListItemComparator<C extends IJspUIContext, T extends AbstractPropertyUIListItem<C>> extends UIListItemComparator<C, T> {

  //
  // Static
  //

  public static final String REVISION = "$Revision$";

  public static final int DEFAULT_INDEX = -1;

  private static final Logger LOGGER = Logger.getLogger(PropertyUIListItemComparator.class);

  //
  // Overriden methods
  //

  @Override
  public int compare(T c1, T c2) {
    // Avoid nullPointerExceptions
    if (c2 == null) {
      // A null second item always sorts after the first. A null first item is left to
      // super.compare.
      return -1;
    }

    // First filter by on index for stable results
    int index = super.compare(c1, c2);
    // The index decides first. Properties only break ties between items with the same index.
    if (index != 0) {
      return index;
    }

    String property1 = c1.getProperty();
    String property2 = c2.getProperty();

    // Avoid nullPointerExceptions
    if (property1 == null) {
      if (property2 == null) {
        return 0;
      }
      // A null property sorts before any non-null one, and two null properties are equal.
      return -1;
    } else if (property2 == null) {
      return 1;
    }

    // Distinguishes two entries with a same index
    int result = property1.compareToIgnoreCase(property2);

    if (LOGGER.isTraceEnabled()) {
      String msg = MessageFormat.format("compare on property -> {0}", result);
      LOGGER.trace(msg);
    }
    // Case is ignored, so "Menu" and "menu" with the same index give 0, and a TreeSet would keep
    // only one of them.
    return result;
  }

}
