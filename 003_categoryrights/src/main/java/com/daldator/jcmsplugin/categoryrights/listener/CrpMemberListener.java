/*
 * Clears one member's cached BS in the category rights manager on every create, update or delete.
 * The event can come from the store handlers or from the Hibernate post-insert, post-update and
 * post-delete callbacks for database members. Each of the six entry points returns early while the
 * channel is unavailable, then passes the member to one private method. The outcome is therefore
 * the same for every kind of event.
 */
package com.daldator.jcmsplugin.categoryrights.listener;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsManager;
import com.daldator.jstore.Storable;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

public class CrpMemberListener extends BasicDBListenerStoreListener {

  /**
   * Manager singleton, fetched once per listener instance.
   */
  CategoryRightsManager CRM = CategoryRightsManager.getInstance();

  @Override
  public void handleCreate(Storable s, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    updateMemberBS((Member) s, 0);
  }

  @Override
  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    updateMemberBS((Member) newStorable, 1);
  }

  @Override
  public void handleDelete(Storable s, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    updateMemberBS((Member) s, 2);
  }

  @Override
  public void onPostInsert(DBData s, PostInsertEvent event, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    // DB events carry a DBData, which is cast to DBMember and passed where a Member is expected.
    updateMemberBS((DBMember) s, 0);
  }

  @Override
  public void onPostUpdate(DBData s, PostUpdateEvent event, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    updateMemberBS((DBMember) s, 1);
  }

  @Override
  public void onPostDelete(DBData s, PostDeleteEvent event, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    updateMemberBS((DBMember) s, 2);
  }

  // type : 0 = create, 1 = update, 2 = delete (currently unused)
  private void updateMemberBS(Member m, int type) {
    CRM.clearMemberBS(m);
  }

}
