/*
 * Drops all publication BS and all member and group BS whenever a group's parent set changes or a
 * group is deleted. Both handlers return early while the channel is unavailable.
 */
package com.daldator.jcmsplugin.categoryrights.listener;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsManager;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

public class CrpGroupListener extends BasicStoreListener {

  CategoryRightsManager CRM = CategoryRightsManager.getInstance();

  @Override
  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    Group newValue = (Group) newStorable;
    Group oldValue = (Group) oldStorable;

    // Only a difference in the parent set matters; other group edits leave the caches untouched.
    if (!Util.isSameContent(newValue.getParentSet(), oldValue.getParentSet())) {
      resetMemberAndGroupBS();
    }
  }

  @Override
  public void handleDelete(Storable s, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    resetMemberAndGroupBS();
  }

  /**
   * Update and delete share this method, so both reset the same two caches.
   */
  private void resetMemberAndGroupBS() {
    CRM.clearAllPublicationBS();
    CRM.clearAllMembersAndGroupBS();
  }
}
