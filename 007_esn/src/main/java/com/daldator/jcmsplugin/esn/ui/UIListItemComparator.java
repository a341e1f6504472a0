package com.daldator.jcmsplugin.esn.ui;

import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Compare two generic items
 * <p>
 * Compare value of two items and implements default comparison rules: <br />
 * <br />
 * - Compare their index fields value <br />
 * <br />
 * - if identical indexes: compare their sort key (alphanumeric comparison, case-insensitive) <br />
 * <br />
 * - else if identical sort key: 0 if {@link Object#equals(Object)}, otherwise ordered by identity hash code
 * </p>
 */
public class UIListItemComparator<C extends IJspUIContext, I extends IUIListItem<C>> implements Comparator<I> {

	public static final String   REVISION            = "$Revision: 111793 $";

	protected static final Logger LOGGER            = Logger.getLogger(UIListItemComparator.class);
	private static final int      DEFAULT_INDEX     = -1;

	@Override
	public int compare(I item, I other) {
		// A null other sorts the item before it. The item itself must be non-null, because
		// getIndex() is called on it.
		if (other == null) {
			return DEFAULT_INDEX;
		}

		// Integer.compareTo()
		int index = item.getIndex();
		int index2 = other.getIndex();
		// Lower index sorts first. Integer.compareTo cannot overflow the way a subtraction of
		// extreme indexes would.
		int compareIndex = Integer.valueOf(index).compareTo(index2);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(MessageFormat.format("compare index1={0} index2={1} -> {2}", index, index2, compareIndex));
		}
		if (compareIndex != 0) {
			return compareIndex;
		}

		// String.compareToIgnoreCase()
		String sortKey = item.getSortKey();
		String sortKey2 = other.getSortKey();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(MessageFormat.format("compare sortKey1.orig={0} sortKey2.orig={1}", sortKey, sortKey2));
		}

		sortKey = getSortKeyComparison(sortKey);
		sortKey2 = getSortKeyComparison(sortKey2);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(MessageFormat.format("compare sortKey1.cleaned={0} sortKey2.cleaned={1}", sortKey, sortKey2));
		}

		// Null cleaned keys sort before non-null ones, and two null keys tie.
		if (sortKey == null) {
			return sortKey2 == null ? 0 : DEFAULT_INDEX;
		}
		if (sortKey2 == null) {
			return 1;
		}
		// Keys are compared trimmed and lower-cased, so " Foo" and "foo" tie and fall through to
		// equals().
		int compareSortKey = sortKey.compareToIgnoreCase(sortKey2);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(MessageFormat.format("compare sortKey1.cleaned={0} sortKey2.cleaned={1} -> {2}", sortKey, sortKey2, compareSortKey));
		}
		if (compareSortKey != 0) {
			return compareSortKey;
		}

		// Defaults on Object.equals(o1,o2)
		int compareObject = item.equals(other) ? 0 : Integer.compare(System.identityHashCode(item), System.identityHashCode(other));
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(MessageFormat.format("Defaults on Object.equals(o1,o2) -> {0}", compareObject));
		}
		return compareObject;
	}

	private static String getSortKeyComparison(String sortKey) {
		sortKey = Util.getString(sortKey, "");
		sortKey = sortKey.toLowerCase();
		sortKey = sortKey.trim();
		return sortKey;
	}
}
