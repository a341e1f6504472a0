/*
 * Keeps ESNManager's member status cache in line with microblogging rows after database events:
 * inserts and updates refresh the cache from the saved entry, and deletes remove the author's
 * entry.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * DBListener on {@link AbstractMicroBlogging} data class.
 * <p>
 * Listen to insert/update/delete database events and update the member status cache accordingly. 
 * 
 */
public class MemberStatusListener extends BasicDBListener {
  public static final String REVISION = "$Revision$";

  @Override
  public void onPostInsert(DBData data, PostInsertEvent event, boolean isLocal) {
    ESNManager.getInstance().updateMemberStatusCache((AbstractMicroBlogging) data);
  }
  
  @Override
  public void onPostUpdate(DBData data, PostUpdateEvent event, boolean isLocal) {
    ESNManager.getInstance().updateMemberStatusCache((AbstractMicroBlogging) data);
  }
  
  /**
   * On delete, the cache entry is removed by the entry's author instead of being refreshed from
   * the deleted data.
   */
  @Override
  public void onPostDelete(DBData data, PostDeleteEvent event, boolean isLocal) {
    AbstractMicroBlogging microBlogging = (AbstractMicroBlogging) data;
    ESNManager.getInstance().removeMemberStatusCache(microBlogging.getAuthor());
  }

}
