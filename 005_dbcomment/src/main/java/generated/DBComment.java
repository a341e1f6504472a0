/*
 * Holds a comment's own data on top of AbstractDBComment: the id of the content it targets, the
 * poster's name and e-mail, the text and a private flag. The target is kept only as an id and
 * looked up through the channel on each call, so the comment always resolves to whatever
 * publication now carries that id. getTreeParent and getTargetContent share that lookup.
 */
package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcmsplugin.dbcomment.AbstractDBComment;
import com.daldator.util.TreeNode;

/**
 * The comment type of the DBCommentPlugin: a database publication posted on a target content.
 */
public class DBComment extends AbstractDBComment {

  public DBComment() {
    super();
  }

  /**
   * The base copy runs first through super(other), then the five fields declared here are copied.
   * The strings and the boolean are immutable, so the copy and the original can be changed
   * separately.
   */
  public DBComment(DBComment other) {
    super(other);
    this.targetContentId = other.targetContentId;
    this.name = other.name;
    this.email = other.email;
    this.description = other.description;
    this.privateComment = other.privateComment;
  }

  // The comment hangs under its target content
  @Override
  public TreeNode getTreeParent() {
    return getTargetContent();
  }

  protected String targetContentId;

  @Override
  public String getTargetContentId() {
    return targetContentId;
  }

  public void setTargetContentId(String targetContentId) {
    this.targetContentId = targetContentId;
  }

  @Override
  public Publication getTargetContent() {
    // A fresh lookup on every call. DBCommentRulesTest expects null here once the target content
    // has been removed from the store, and getTreeParent then returns null too.
    return channel.getPublication(targetContentId);
  }

  public void setTargetContent(Publication pub) {
    // A null publication clears the id instead of failing, so setTargetContent(null) leaves the
    // comment with no target.
    this.targetContentId = pub == null ? null : pub.getId();
  }

  // The comment's text is its abstract
  @Override
  public String getAbstract() {
    return description;
  }

  protected String name;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  protected String email;

  @Override
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  protected String description;

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  protected boolean privateComment;

  @Override
  public boolean getPrivateComment() {
    return privateComment;
  }

  public void setPrivateComment(boolean privateComment) {
    this.privateComment = privateComment;
  }
}
