// Stand-in for the host's BasicDBListenerStoreListener (not in the repo): a listener both of the store and of
// Hibernate writes, doing nothing until overridden.
package com.daldator.jcms.db;

import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;

public class BasicDBListenerStoreListener extends BasicDBListener implements StoreListener {

  public void handleCreate(Storable storable, boolean isLocal) {
  }

  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal) {
  }

  public void handleDelete(Storable storable, boolean isLocal) {
  }
}
