package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.util.Util;

import java.io.IOException;

/**
 * Base handler used to add/edit a new comment.
 */
public abstract class EditAbstractDBCommentHandler extends EditPublicationHandler {

  protected String opComment;

  protected boolean follow;

  public boolean getWorkspaceComplianceWarning() {
    return false;
  }

  /**
   * @param opComment
   *          the opComment to set
   */
  public void setOpComment(String opComment) {
    this.opComment = opComment;
  }
  
  /**
   * Sets the follow flag, which is put in the context map on creation.
   * 
   * @param follow any non empty value enables the flag
   */
  public void setFollow(String follow) {
    this.follow = Util.notEmpty(follow);
  }

  /**
   * @return {@code true} if the edited comment is an anonymous comment
   */
  public boolean showAnonymousCommentFields() {
    if (getPublication() == null) {
      return false;
    }
    else if (!((AbstractDBComment) getPublication()).isAnonymousComment()) {
      return false;
    }
    return true;
  }

  @Override
  public boolean validateCreate() throws IOException {
    // Creation is validated only when opComment parses as true; any other value, including null,
    // blocks it.
    if (Util.toBoolean(opComment, false)) {
      return super.validateCreate();
    }
    return false;
  }
  
  @Override
  public boolean performCreate() throws IOException {
    if (this.follow) {
      // Must be set before super.performCreate, which performs the creation that reads this
      // context entry.
      this.contextMap.put("jcmsplugin.dbcomment.ctxt-follow", true);
    }
    
    return super.performCreate();
  }
  
  
}
