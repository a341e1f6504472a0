/*
 * Clears BookmarkManager's per-author cache whenever a bookmark item is inserted, updated or
 * deleted, unless the event has notifications disabled.
 */
package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

public class BookmarkListener extends BasicDBListener {
  
  public BookmarkListener() {
  }

  public void onPostInsert(DBData dbData, PostInsertEvent postInsertEvent, boolean notificationDisabled) {
    if (notificationDisabled) {
      return;
    }
    
    // The stored object is cast to BookmarkItem, so this listener expects only bookmark items.
    BookmarkManager.getInstance().invalidateCache(((BookmarkItem) dbData).getAuthorId());    
  }
   
  public void onPostUpdate(DBData dbData, PostUpdateEvent postUpdateEvent, boolean notificationDisabled) {
    if (notificationDisabled) {
      return;
    }
    
    BookmarkManager.getInstance().invalidateCache(((BookmarkItem) dbData).getAuthorId());
  }

  public void onPostDelete(DBData dbData, PostDeleteEvent postDeleteEvent, boolean notificationDisabled) {
    if (notificationDisabled) {
      return;
    }
    
    // Read the author id from the deleted state
    Object[] deletedValues = postDeleteEvent.getDeletedState();
    // Without a deleted-state array no author id can be read, so the cache is left as is.
    if (deletedValues == null) {
      return;
    }
    // The third entry of the deleted state is used as the author id, so the entity's mapped
    // property order must keep it in that place.
    String authorId = (String) deletedValues[2];
    BookmarkManager.getInstance().invalidateCache(authorId);
  }

}
