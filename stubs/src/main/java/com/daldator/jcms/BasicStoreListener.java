// Stand-in for the host's BasicStoreListener (not in the repo): a store listener that does nothing until overridden.
package com.daldator.jcms;

import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;

public class BasicStoreListener implements StoreListener {

  protected Channel channel = Channel.getChannel();

  public void handleCreate(Storable storable, boolean isLocal) {
  }

  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal) {
  }

  public void handleDelete(Storable storable, boolean isLocal) {
  }
}
