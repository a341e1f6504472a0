/*
 * Clears a collaborative space's cached portlet override values when an update to it is committed,
 * so later reads parse the stored JSON again.
 */
package com.daldator.jcmsplugin.collaborativespace.portal.override;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcmsplugin.collaborativespace.portal.AbstractCollaborativeSpace;
import com.daldator.jstore.Storable;

public class CSPortletOverrideListener extends BasicStoreListener {

  @Override
  public void handleCommitUpdate(Storable update, Storable original, boolean duringWrite) {
    // The cast requires that only AbstractCollaborativeSpace instances reach this listener.
    AbstractCollaborativeSpace collaborativeSpace = (AbstractCollaborativeSpace) update;
    CSPortletOverrideUtils.invalidateAllCache(collaborativeSpace);
  }

}
