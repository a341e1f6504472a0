// Stand-in for the host's StoreListener (not in the repo): told of each create, update and delete in the store.
package com.daldator.jstore;

public interface StoreListener {
  public void handleCreate(Storable storable, boolean isLocal);

  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal);

  public void handleDelete(Storable storable, boolean isLocal);
}
