// Stand-in for the host's BasicDBListener (not in the repo): told of Hibernate inserts, updates and deletes of the DB types it watches.
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

public class BasicDBListener {

  protected Channel channel = Channel.getChannel();

  public void onPostInsert(DBData data, PostInsertEvent event, boolean isLocal) {
  }

  public void onPostUpdate(DBData data, PostUpdateEvent event, boolean isLocal) {
  }

  public void onPostDelete(DBData data, PostDeleteEvent event, boolean isLocal) {
  }

  public void onPreUpdate(DBData data, org.hibernate.event.PreUpdateEvent event) {
  }
}
