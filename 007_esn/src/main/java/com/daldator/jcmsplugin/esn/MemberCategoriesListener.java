/*
 * Forwards store events for MemberCategories to the MemberCategoriesManager singleton: creation,
 * committed updates with both the old and new versions, and deletion. Each handler casts its
 * Storable arguments to MemberCategories, so the listener must only receive that type.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jstore.Storable;

import generated.MemberCategories;

public class MemberCategoriesListener extends BasicStoreListener {

  public static final String REVISION = "$Revision$";

  /**
   * The manager singleton is fetched once, when the listener is constructed.
   */
  MemberCategoriesManager mcatMgr = MemberCategoriesManager.getInstance(); 
  
  
  public void handleCreate(Storable data, boolean backuped) {
    MemberCategories mcat = (MemberCategories) data;
    mcatMgr.handleCreate(mcat);
  }
  
  public void handleCommitUpdate(Storable olddata, Storable newdata, boolean backuped) {
    MemberCategories oldmcat = (MemberCategories) olddata;
    MemberCategories newmcat = (MemberCategories) newdata;
    mcatMgr.handleUpdate(oldmcat, newmcat);
  }
  
  public void handleDelete(Storable olddata, boolean backuped) {
    MemberCategories oldmcat = (MemberCategories) olddata;
    mcatMgr.handleDelete(oldmcat);
  }
  
}
