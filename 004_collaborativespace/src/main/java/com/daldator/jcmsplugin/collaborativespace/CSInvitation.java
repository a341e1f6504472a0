package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import java.util.Map;

/**
 * Invitation for a member to join a workspace
 */
public class CSInvitation extends Data implements DBData {
  
  /**
   * Fixed so stored serialized invitations still deserialize. Changing it breaks reading them
   * back.
   */
  static final long serialVersionUID = 1193631701393221604L;
  
  /** Invitation status is not well defined */
  public static final int     UNKNOWN_STATUS = -1;
  /** Invitation status is pending (not replied) */
  public static final int     PENDING        = 0;
  /** Invitation status is accepted */
  public static final int     ACCEPTED       = 1;
  /** Invitation status is declined */
  public static final int     DECLINED       = 2;
  
  /** Alert name */
  public static final String  ALERT_NAME     = "invitation";
  
  Channel channel = Channel.getChannel();
  
  protected Member member;
  
  /**
   * The workspace is not serialized. workspaceId is kept so getWorkspaceId() still has an answer
   * when the workspace object is missing.
   */
  protected transient Workspace workspace;
  protected transient String workspaceId;
  
  protected Group targetGroup;
  protected String message;
  
  /**
   * Checks whether the invitation status is pending or not
   * @return true if the invitation is pending
   */
  public boolean isPending() {
    return status == PENDING;
  }
  
  /**
   * Checks whether the invitation status is accepted or not
   * @return true if the invitation is accepted
   */
  public boolean isAccepted() {
    return status == ACCEPTED;
  }
  
  /**
   * Checks whether the invitation status is declined or not
   * @return true if the invitation is declined
   */
  public boolean isDeclined() {
    return status == DECLINED;
  }
  
  /**
   * @return the member
   */
  public Member getMember() {
    return member;
  }

  /**
   * @param member the member to be set
   */
  public void setMember(Member member) {
    this.member = member;
  }
  
  /**
   * @return the member id
   */
  public String getMemberId() {
    if (member == null) {
      return null;
    }
    return member.getId();
  }

  /**
   * @param memberId the member id to be set
   */
  public void setMemberId(String memberId) {
    // The member is resolved at once from the id; the id itself is not kept.
    member = (Member) channel.getData(Member.class, memberId);
  }
  /**
   * @return the workspace
   */
  public Workspace getWorkspace() {
    return workspace;
  }

  /**
   * @param workspace the workspace to be set
   */
  public void setWorkspace(Workspace workspace) {
    // Cleared so a stale id cannot be returned in place of this workspace's id.
    this.workspaceId = null;
    this.workspace = workspace;
  }
  
  /**
   * @return the workspace id
   */
  public String getWorkspaceId() {
    if (workspace == null) {
      return workspaceId;
    }
    return workspace.getId();
  }

  /**
   * @param workspaceId the workspace id to be set
   */
  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
    // The id is stored before the lookup, so it stays available even if no workspace is found.
    this.workspace = (Workspace) channel.getData(Workspace.class, workspaceId);
  }
  /**
   * @return the targetGroup
   */
  public Group getTargetGroup() {
    return targetGroup;
  }
  /**
   * @param targetGroup the targetGroup to be set
   */
  public void setTargetGroup(Group targetGroup) {
    this.targetGroup = targetGroup;
  }
  
  /**
   * @return the targetGroup id
   */
  public String getTargetGroupId() {
    if (targetGroup == null) {
      return null;
    }
    return targetGroup.getId();
  }

  /**
   * @param targetGroupId the targetGroup id to be set
   */
  public void setTargetGroupId(String targetGroupId) {
    this.targetGroup = (Group) channel.getData(Group.class, targetGroupId);
  }
  /**
   * @return the message
   */
  public String getMessage() {
    return message;
  }
  /**
   * @param message the message to be set
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * New invitations start pending. setStatus() accepts any int, but the is* tests match only the
   * three constants.
   */
  protected int               status         = PENDING;
  
  /**
   * @return the status
   */
  public int getStatus() {
    return status;
  }

  /**
   * @param status the status to be set
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDataName(String lang) {
    // Without a member the name is empty rather than a title with no one in it.
    if (member == null) {
      return "";
    }
    return JcmsUtil.glp(lang, "jcmsplugin.collaborativespace.invitations.title", new Object[]{member.getFullName()});
  }
  
  /**
   * Send an alert to the member to confirm the invitation
   */
  public void sendAlert() {
    // Requires workspace and member to be set and the workspace to have a collaborative space; cs
    // and member are used without checks.
    final CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(workspace);
    // The separator is written as the HTML entity, so these URLs are meant for HTML markup. Accept
    // becomes "...?invitation=<id>&amp;status=1".
    final String linkUrl = Channel.getChannel().getUrl() + "plugins/CollaborativeSpacePlugin/jsp/processInvitation.jsp" + "?invitation=" + id + "&amp;";
    final String acceptURL = linkUrl + "status=" + CSInvitation.ACCEPTED;
    final String declineURL = linkUrl + "status=" + CSInvitation.DECLINED;
    final String csDescription = WikiRenderer.wiki2html(cs.getDescription(member.getLanguage()), member.getLocale(), null);

    // The alert is sent only to the invited member, with the invitation's own message rendered as
    // wiki.
    new AlertBuilder(Alert.Level.ACTION, "jcmsplugin-collaborativespace", CSInvitation.ALERT_NAME, cs, getAuthor()) {
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String lang) {
        params.put("accept-url", acceptURL);
        params.put("decline-url", declineURL);
        params.put("cs-description", csDescription);
      }

      public String getMessage(Member recipient) {
        return CSInvitation.this.message;
      }

      public String getMessageMarkup() {
        return "wiki";
      }
    }.sendAlert(member);
  }
}
