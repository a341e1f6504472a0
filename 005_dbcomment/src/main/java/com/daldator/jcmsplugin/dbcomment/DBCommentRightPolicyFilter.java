package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.policy.BasicRightPolicyFilter;

import generated.DBComment;

/**
 * Right policy filter for comments.
 */
@SuppressWarnings("serial")
public class DBCommentRightPolicyFilter extends BasicRightPolicyFilter implements PluginComponent {

  public static final String REVISION = "$Revision$";
  
  protected boolean typeRights        = false;
  protected boolean typeRightsSet     = false;

  // ---------------------------------------------------------------------
  // READ RIGHTS
  // ---------------------------------------------------------------------

  private boolean canReadComment(AbstractDBComment comment, Member member) {
    //No comment return false
    if (comment == null) {
      return false;
    }
    // Getting comment target publication to obtain its rights
    Publication target = (Publication) comment.getTreeParent();

    // Global and workspace administrators can always read the comment
    if (member != null && member.isAdmin()) {
      // Admin checks come before the privacy and state checks, so admins read private and
      // invisible comments, whatever the target allows.
      return true;
    }

    if (member != null && member.isAdmin(comment.getWorkspace())) {
      return true;
    }

    // Comment is visible and not private
    if (comment.isInVisibleState() && !comment.getPrivateComment()) {
      // ... return the parent state if not null or true by default
      return target != null ? target.canBeReadBy(member) : true;
    }

    // Private comments require the right to read them
    if (comment.getPrivateComment() && !DBCommentManager.getInstance().canReadPrivateComment(member)) {
      // Only private or invisible comments get here, since visible public ones have already
      // returned.
      return false;
    }

    // The author or members involved in a comment workspace role may read an invisible comment,
    // still subject to the target's read right.
    if (!comment.isInVisibleState() && member != null && canReadCommentInInvisibleState(comment, member)) {
      return target != null ? target.canBeReadBy(member) : true;
    }

    if (!comment.isInVisibleState()) {
      // invisible comment the member is not allowed to read
      return false;
    }

    // A visible private comment with no target is denied, while a visible public one without a
    // target defaults to readable.
    if (target == null) {
      return false;
    }

    return target != null ? target.canBeReadBy(member) : true;
  }

  // An invisible comment can be read by its author or by members
  // involved in one of the workspace roles of the comment type
  private boolean canReadCommentInInvisibleState(AbstractDBComment comment, Member member) {
    if(member == null) {
      return false;
    }
    
    // Comment is own by the current member?
    if(JcmsUtil.isSameId(member, comment.getAuthor())) {
      return true;
    }
    
    // Assumes the comment has a workspace.
    if(comment.getWorkspace().getWKRoleSet(DBComment.class).stream().filter(wkRole -> wkRole.isInvolved(comment, member, true)).findAny().isPresent()) {
      return true;
    }
    
    return false;
  }


  @Override
  public boolean canBeReadBy(boolean value, Publication pub, Member user, boolean checkParent) {

    // Early return if reading is already denied
    if (!value) {
      // This filter only narrows rights: a denial from earlier policies is never turned into a
      // grant.
      return value;
    }

    // Early return cause we don't wanna intercept calls on other pubs than
    // DBComment
    if (!(pub instanceof AbstractDBComment)) {
      return value;
    }

    // For comments the result replaces the incoming value rather than combining with it.
    return canReadComment((AbstractDBComment) pub, user);
  }

  @Override
  public boolean canBeReadBy(boolean value, Publication pub, Group group) {
    Class<? extends AbstractDBComment> commentType = DBCommentManager.getDBCommentClass();
    DBCommentManager m = DBCommentManager.getInstance();
    // early returns
    // No database commentaries
    if (commentType == null) {
      return value;
    }

    // For groups only privacy and the parent are checked; the visibility state is not.
    if (commentType.isInstance(pub)) {
      // Group cannot read private comments
      if (((AbstractDBComment) pub).getPrivateComment() && !m.canReadPrivateComment(group)) {
        return false;
      }

      // Comment is readable if its parent publication is
      Publication treeParent = (Publication) pub.getTreeParent();
      if (treeParent != null) {
        return treeParent.canBeReadBy(group);
      }
    }
    return value;
  }

  @Override
  public boolean callCanBeReadBy(Class type) {
    // Called only for the comment class and its supertypes.
    return type.isAssignableFrom(DBCommentManager.getDBCommentClass());
  }

  // ---------------------------------------------------------------------
  // WORK ON RIGHTS
  // ---------------------------------------------------------------------

  /**
   * Write rights on comments.
   * <p>
   * When the property "jcmsplugin.dbcomment.types-rights" is true (default false),
   * a member can work on a comment if he can work on its parent publication.
   */
  public boolean canWorkOn(boolean value, Publication pub, Member user) {
    Class<? extends AbstractDBComment> commentType = DBCommentManager.getDBCommentClass();

    //Lazy init typeRights
    if(!typeRightsSet) {
      // The current field value is the default when the property is absent.
      this.typeRights = Channel.getChannel().getBooleanProperty("jcmsplugin.dbcomment.types-rights", this.typeRights);
    }
    
    // Plugin rights policy only applies when enabled
    if (!typeRights) {
      return value;
    }

    // No database commentaries so return
    if (commentType == null) {
      return value;
    }

    // DBComment types
    if (commentType.isInstance(pub)) {
      Publication target = (Publication) pub.getTreeParent();
      // When enabled, the work right on a comment follows its parent; a comment without a parent
      // keeps the incoming value.
      return target != null ? user.canWorkOn(target) : value;
    }

    return value;
  }

}
