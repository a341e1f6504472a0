package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Calls the canComment() method of the DBComment plugin through reflection,
 * since that plugin may not be installed.
 */
public class DBCommentHelper {
  /**
   * The class and methods below are filled once by initDBCommentApi. They stay null if the
   * DBComment plugin class cannot be loaded, and canComment then answers false.
   */
  private static final Logger LOGGER = Logger.getLogger(DBCommentHelper.class);

  private static final String DBCOMMENTMGR_GET_INSTANCE_METHOD_NAME = "getInstance";
  private static final String DBCOMMENTMGR_CAN_COMMENT_METHOD_NAME = "canComment";
  private static final String DB_COMMENT_MANAGER_CLASSNAME = "com.daldator.jcmsplugin.dbcomment.DBCommentManager";

  private static Class<?> dbCommentMgrClass = null;
  private static Method getInstanceMethod = null;
  private static Object dbCommentMgrInstance = null;
  private static Method canCommentMethod = null;

  private static volatile boolean isDbCommentMgrClassInitialized = false;

  private DBCommentHelper() {
    // do nothing
  }

  /**
   * Checks through the DBComment plugin whether a member can comment a publication
   * of a collaborative space.
   * @param member member to test
   * @param publication publication to test
   * @return true if the DBComment plugin allows the member to comment the publication
   */
  public static boolean canComment(Member member, Publication publication) {
    if(member == null || publication == null) {
      return false;
    }

    Workspace workspace = publication.getWorkspace();
    if (workspace == null || !workspace.isCollaborativeSpace()) {
      return false;
    }
    
    // the workspace must be related to a CollaborativeSpace
    if (CSManager.getInstance().getCollaborativeSpace(workspace) == null) {
      return false;
    }

    if (!isDbCommentMgrClassInitialized) {
      initDBCommentApi();
    }

    boolean canCommentBool = false;
    if (canCommentMethod != null && dbCommentMgrInstance != null) {
      try {
        // The cast unboxes the returned Boolean. A null or non-Boolean result throws here, is
        // logged below, and leaves the answer false.
        canCommentBool = (boolean) canCommentMethod.invoke(dbCommentMgrInstance, member, publication);
        if (canCommentBool) {
          return true;
        }
      } catch (Exception ex) {
        LOGGER.error(ex, ex);
      }
    }

    // Only reached when the answer is false, so this trace always reports false.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("Member {0} can comment publication {1}? {2}", JcmsUtil.dataToString(member), JcmsUtil.dataToString(publication), canCommentBool));
    }
    
    return false;
  }
  
  private static synchronized void initDBCommentApi() {
    if (isDbCommentMgrClassInitialized) {
      return;
    }
    try {
      dbCommentMgrClass = Channel.getChannel().getClass(DB_COMMENT_MANAGER_CLASSNAME);
      getInstanceMethod = dbCommentMgrClass.getDeclaredMethod(DBCOMMENTMGR_GET_INSTANCE_METHOD_NAME);
      // Reflection ignores the receiver argument when getInstance is static.
      dbCommentMgrInstance = getInstanceMethod.invoke(dbCommentMgrClass);
      canCommentMethod = dbCommentMgrClass.getDeclaredMethod(DBCOMMENTMGR_CAN_COMMENT_METHOD_NAME, Member.class, Publication.class);
    } catch (Exception ex) {
      LOGGER.error(ex, ex);
    }
    // The flag is set after the lookup even when it fails, so a missing plugin is looked up once
    // and not retried on every call.
    isDbCommentMgrClassInitialized = true;
  }

}
