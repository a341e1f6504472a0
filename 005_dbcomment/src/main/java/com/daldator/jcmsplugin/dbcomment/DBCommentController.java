/*
 * Data controller for comment writes, ordered at 1. checkWrite acts on creation only. It refuses
 * comments on a target where commenting is disabled, then requires both a name and an email unless
 * a member is logged in with neither given, or there is no request. beforeWrite turns off the
 * follower notification, fills in workspace, default author and title on creation, and turns off
 * mention sending. afterWrite then sends the comment's own notification with the mentioned
 * members, and in phase 2 removes all comments of any deleted publication.
 */
package com.daldator.jcmsplugin.dbcomment;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.mention.MentionManager;
import com.daldator.util.Util;

import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class DBCommentController extends BasicDataController {

  public int getOrder() {
    return 1;
  }

  public DBCommentController() {
    super();
  }

  @Override
  public ControllerStatus checkWrite(Data data, int phase, Member author, boolean majorUpdate, Map ctxt) {
    if (phase != 0) {
      return ControllerStatus.OK;
    }

    if (!(data instanceof AbstractDBComment)) {
      return ControllerStatus.OK;
    }
    AbstractDBComment comment = (AbstractDBComment) data;

    // Commentable Extra Data condition
    if (DBCommentManager.getInstance().isCommentDisabled(comment.getTargetContent())) {
      ControllerStatus cStatus = new ControllerStatus();
      cStatus.setProp("jcmsplugin.dbcomment.commentable.forbidden-comment");
      return cStatus;
    }

    // Validation is skipped when a member is logged in and the comment has neither name nor email.
    // It is also skipped when there is no servlet request, such as a write made outside a web
    // request.
    if ((!comment.isAnonymousComment() && channel.getCurrentLoggedMember() != null) || channel.getCurrentServletRequest() == null) {
      return ControllerStatus.OK;
    }

    if (Util.isEmpty(comment.getName())) {
      return new ControllerStatus(JcmsUtil.glp(channel.getCurrentUserLang(), "msg.edit.empty-field", JcmsUtil.glp(channel.getCurrentUserLang(), "ui.com.lbl.name")));
    }

    if (Util.isEmpty(comment.getEmail())) {
      return new ControllerStatus(JcmsUtil.glp(channel.getCurrentUserLang(), "msg.edit.empty-field", JcmsUtil.glp(channel.getCurrentUserLang(), "ui.com.lbl.email")));
    }

    return ControllerStatus.OK;
  }

  @Override
  public void beforeWrite(Data data, int phase, Member member, Map ctxt) {
    if (!(data instanceof AbstractDBComment)) {
      return;
    }

    // Set on every comment write in every phase, so the framework's follower notification is not
    // sent for comments; afterWrite calls the manager's notify instead.
    ctxt.put("publication-follower.notify", Boolean.FALSE);
    
    if (phase == 0) {
      // Set the workspace according to the Publication
      AbstractDBComment comment = (AbstractDBComment) data;
      if (comment.getTargetContent() != null) {
        comment.setWorkspace(comment.getTargetContent().getWorkspace());
      }
      
      // Use the configured default author if there is no author and anonymous comments are allowed
      Member defaultAuthor = channel.getMember(channel.getProperty("channel.default-author"));
      if (comment.getAuthor() == null && DBCommentManager.getInstance().allowAnonymousComment() && defaultAuthor != null) {
        comment.setAuthor(defaultAuthor);
      }
      
      // Default title if no title specified
      if (Util.isEmpty(comment.getTitle()) && comment.getTargetContent() != null) {
        // Uses the writing member's language, else the channel's when nobody is logged in.
        String lang = member == null ? channel.getLanguage() : member.getLanguage();
        comment.setTitle(JcmsUtil.glp(lang, "jcmsplugin.dbcomment.edit.lbl.comment-on", comment.getTargetContent().getTitle(lang)));
      }
    }
    
    // Disable the Mention notification for the Comment
    if ((phase == 0 || phase == 1) && MentionManager.getInstance().isMentionEnabled()) {
      boolean sendMention = Util.toBoolean(ctxt.get("jcms.ctxt.mention.send-mention"), false);
      Set<Member> mentionMemberSet = (Set<Member>) ctxt.get("jcms.ctxt.mention.mentionedMemberSet");
      // Only the send flag is cleared; the mentioned member set stays in the context, and
      // afterWrite passes that same set to the manager's notify.
      if (sendMention && Util.notEmpty(mentionMemberSet)) {
        ctxt.put("jcms.ctxt.mention.send-mention", false);
      }
    }
  }

  @Override
  public void afterWrite(Data data, int phase, Member member, Map ctxt) {
    if (data instanceof AbstractDBComment) {
      AbstractDBComment comment = (AbstractDBComment) data;
      Set<Member> mentionMemberSet = (Set<Member>) ctxt.get("jcms.ctxt.mention.mentionedMemberSet");

      // On creation the writer becomes a follower of the target when the context requests it, and
      // a notification is always sent.
      if (phase == 0) {   
           if (Boolean.TRUE.equals(ctxt.get(DBCommentManager.CTXT_FOLLOW))) {
             comment.addFollower(member);
           }
           DBCommentManager.getInstance().notify(comment, mentionMemberSet);
      } else if (phase == 1) {     
        // On update a notification is sent only when the comment moves from a non-visible to a
        // visible state; updating an already visible comment sends nothing.
        if (comment.isInVisibleState()) {
          Publication oldComment = (Publication) ctxt.get("Data.previous");
          if (oldComment != null && !oldComment.isInVisibleState()) { 
              DBCommentManager.getInstance().notify(comment, mentionMemberSet);
          }
        }
      }
    } else if (phase == 2) {
      if (data instanceof Publication) {
        Publication pub = (Publication) data;
        DBCommentManager.getInstance().deleteAllComments(pub);
      }
    }
  }
}
