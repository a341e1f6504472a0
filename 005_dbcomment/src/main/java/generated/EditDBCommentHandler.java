/*
 * Takes the posted form values through its setters and holds them until the inherited pipeline
 * creates the data of the class named by getDataClass. setFields then lets the base class fill its
 * fields first and copies these five onto the new DBComment.
 */
package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.dbcomment.EditAbstractDBCommentHandler;

/**
 * The form that posts a comment: its fields go to the new DBComment.
 */
public class EditDBCommentHandler extends EditAbstractDBCommentHandler {

  protected String targetContentId;
  protected String name;
  protected String email;
  protected String description;
  /**
   * This is a primitive, so a post that never calls setPrivateComment gives a public comment
   * (false).
   */
  protected boolean privateComment;

  @Override
  public Class getDataClass() {
    return DBComment.class;
  }

  @Override
  protected void setFields(Publication data) {
    super.setFields(data);
    // The cast relies on getDataClass returning DBComment. A subclass that named another data
    // class would fail here with ClassCastException.
    DBComment comment = (DBComment) data;
    comment.setTargetContentId(targetContentId);
    comment.setName(name);
    comment.setEmail(email);
    comment.setDescription(description);
    comment.setPrivateComment(privateComment);
  }

  public void setTargetContentId(String targetContentId) {
    this.targetContentId = targetContentId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setPrivateComment(boolean privateComment) {
    this.privateComment = privateComment;
  }
}
