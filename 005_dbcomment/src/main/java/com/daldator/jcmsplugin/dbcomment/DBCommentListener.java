/*
 * Database listener that invalidates the manager's cached comment count for a comment's target
 * after each insert, update and delete of a comment. Each data it receives is cast to
 * AbstractDBComment.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

public class DBCommentListener extends BasicDBListener {

  public static final String REVISION = "$Revision$";

  /**
   * Position of the target content id inside Hibernate's deleted-state array, read when the
   * deleted entity itself is null.
   */
  private int HIBERNATE_MAPPING_TARGETCONTENTID = 21; // see the hibernate mapping for columnames

  
  public DBCommentListener() {
    super();
  }

  @Override
  public void onPostInsert(DBData data, PostInsertEvent event, boolean collection) {
    AbstractDBComment comment = (AbstractDBComment) data;
    DBCommentManager.getInstance().invalidateDBCommentCount(comment.getTargetContentId());
  }

  @Override
  public void onPostUpdate(DBData data, PostUpdateEvent event, boolean collection) {
    AbstractDBComment comment = (AbstractDBComment) data;
    DBCommentManager.getInstance().invalidateDBCommentCount(comment.getTargetContentId());
  }
  
  @Override
  public void onPostDelete(DBData data, PostDeleteEvent event, boolean collection) {
    String targetId = null;
    AbstractDBComment comment = (AbstractDBComment) data;
    // When the entity is null the target id is read from the deleted state, and with no deleted
    // state the cached count is left as it is.
    if(comment != null) {
      targetId = comment.getTargetContentId();
    } else {
      Object []deletedState = event.getDeletedState();
      // No deleted state available -> do nothing
      if(deletedState == null) {
        return;
      }
      targetId = (String)deletedState[HIBERNATE_MAPPING_TARGETCONTENTID];
    }
    DBCommentManager.getInstance().invalidateDBCommentCount(targetId);
  }
}
