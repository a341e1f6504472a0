/*
 * Keeps the Lucene index in step with member data. Every create, update and delete event goes to
 * ESNSearchEnginePolicyFilter.reindexMemberInLucene, whether it comes through the store listener
 * hooks or the database post-event hooks.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcmsplugin.esn.directory.ESNSearchEnginePolicyFilter;
import com.daldator.jstore.Storable;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * MemberInfo listener
 * 
 */
public class MemberInfoListener extends BasicDBListenerStoreListener {

  public void handleCreate(Storable data, boolean isLocal) {
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) data);
  }

  /**
   * Only the new state is reindexed; the old state is ignored.
   */
  public void handleCommitUpdate(Storable newData, Storable oldData, boolean isLocal) {
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) newData);
  }

  /**
   * Deletion uses the same reindex call as creation and update and passes it the deleted object.
   */
  public void handleDelete(Storable data, boolean isLocal) {
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) data);
  }

  @Override
  public void onPostInsert(DBData data, PostInsertEvent event, boolean isLocal) {
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) data);
  }

  @Override
  public void onPostUpdate(DBData data, PostUpdateEvent event, boolean isLocal) {
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) data);
  }
  
  @Override
  public void onPostDelete(DBData data, PostDeleteEvent event, boolean isLocal) {
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) data);
  }

}
