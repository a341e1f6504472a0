// Stand-in for the host's CategoryListener (not in the repo): the host's store listener on categories, which
// plug-ins extend. The category tree is read from the store here (Category.getChildrenSet), so it has no upkeep.
package com.daldator.jcms;

public class CategoryListener extends BasicStoreListener {
}
