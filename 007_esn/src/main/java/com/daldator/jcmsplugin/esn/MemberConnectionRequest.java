/*
 * A stored request from its author to connect with another member, holding a message and a status
 * of pending, accepted or declined. After write action 0 it sends the target member an action
 * alert with accept and profile links. After write action 1, if the status changed, it connects
 * the pair through ESNManager on acceptance, confirms to the author and deletes the request's
 * alerts. The accept link carries a token derived from the request id and both member ids.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.util.Map;

public class MemberConnectionRequest extends Data implements DBData, ESNConstants {

  public static final String REVISION = "$Revision$";


  /**
   * Status codes held in requestStatus; the accept link also sends one as its requestStatus
   * parameter.
   */
  public static final int PENDING = 0;
  public static final int ACCEPTED = 1;
  public static final int DECLINED = 2;
  
  /**
   * Path, relative to the channel URL, of the page the accept link points to.
   */
  public static final String VALIDATE_REQUEST_ALERT_JSP = "plugins/ESNPlugin/jsp/form/validateConnectionRequestAlert.jsp";
  
  /**
   * @return whether the request is pending
   */
  public boolean isPending() {
    return this.requestStatus == PENDING;
  }

  public boolean isAccepted() {
    return this.requestStatus == ACCEPTED;
  }

  public boolean isDeclined() {
    return this.requestStatus == DECLINED;
  }

  /**
   * @return the member
   */
  public Member getMember() {
    return this.member;
  }

  /**
   * @param member
   *          the member to set
   */
  public void setMember(Member member) {
    this.member = member;
  }

  public String getMemberId() {
    if (this.member == null)
      return null;
    else
      return this.member.getId();
  }

  /**
   * @param memberId
   *          the memberId to set
   */
  public void setMemberId(String memberId) {
    // Stores the Member found by the channel, not the id; getMemberId reads the id back from that
    // object.
    this.member = (Member) this.channel.getData(Member.class, memberId);
  }

  /**
   * @return the message
   */
  public String getMessage() {
    return this.message;
  }

  /**
   * @param message
   *          the message to set
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * @return the requestStatus
   */
  public int getRequestStatus() {
    return this.requestStatus;
  }

  /**
   * @param requestStatus
   *          the requestStatus to set
   */
  public void setRequestStatus(int requestStatus) {
    this.requestStatus = requestStatus;
  }

  protected Member member;
  protected String message;
  /**
   * A new request starts as pending.
   */
  protected int requestStatus = PENDING;

  @Override
  public String toString() {
    return this.message;
  }

  public void performAfterWrite(int action, Member loggedMember, Map env) {
    // Only actions 0 and 1 are handled; other actions do nothing.
    switch (action) {
      case 0:
        processMemberConnectionRequest();
        break;
      case 1:
        processMemberConnectionValidation(loggedMember, env);
        break;
    }
  }
  
  /*
   * Request
   */
  private void processMemberConnectionRequest() {
    // Without a target member or an author, no alert is sent.
    if (this.member == null)
      return;
      
    this.author = getAuthor();
    if (this.author == null)
      return;
    // Copied to a final local so the anonymous builder can return it.
    final String theMessage = this.message;
    AlertBuilder alertBulder = new AlertBuilder(Alert.Level.ACTION, "jcmsplugin-esn", "connection-request", this, this.author) {
      public String getMessage(Member sendTo) {
        return theMessage;
      }
      
      public String getMessageMarkup() {
        return "wiki";
      }
      
      @Override
      protected void addParams(Member sendTo, Map<String, String> params, String markup) {
        super.addParams(sendTo, params, markup);
        StringBuilder acceptLink = new StringBuilder();
        acceptLink.append("<p><a class=\"btn btn-primary\" href=\"");
        acceptLink.append(getMemberConnectionRequestUrl(true));
        acceptLink.append("\">");
        acceptLink.append(JcmsUtil.glp(sendTo.getLanguage(), "jcmsplugin.esn.mcr.validate.lbl.accept"));
        acceptLink.append("</a></li>");
        
        StringBuilder showProfileLink = new StringBuilder();
        showProfileLink.append("<a style=\"margin-left:20px;\" href=\"");
        showProfileLink.append(MemberConnectionRequest.this.opAuthor.getDisplayUrl(sendTo.getLocale()));
        showProfileLink.append("\">");
        showProfileLink.append(JcmsUtil.glp(sendTo.getLanguage(), "jcmsplugin.esn.ctxmenu.mbr.profile"));
        showProfileLink.append("</a></p>");
        
        params.put("accept", acceptLink.toString());
        params.put("showProfile", showProfileLink.toString());
      }
    };
    // The builder was given this request and its author; the alert is addressed to the target
    // member.
    alertBulder.sendAlert(member);
  }
  
  private String getMemberConnectionRequestUrl(boolean isAccept) {
    // Example: for request id R with accept, the URL ends in
    // "validateConnectionRequestAlert.jsp?requestStatus=1&amp;mcrId=R&amp;token=T". It uses
    // "&amp;" because it is placed inside HTML markup, and T is URL-encoded.
    String url = this.channel.getUrl() + VALIDATE_REQUEST_ALERT_JSP;
    url += "?requestStatus=" + (isAccept ? ACCEPTED : DECLINED);
    url += "&amp;mcrId=" + getId();
    url += "&amp;token=" + HttpUtil.encodeForURL(getSecurityToken());
    return url;
  }
  
  /*
   * Confirmation
   */
  private void processMemberConnectionValidation(Member loggedMember, Map env) {
    // Needs the previous version under "Data.previous" in env. Without it, or with an unchanged
    // status, nothing happens, so saving again with the same status sends no second confirmation.
    MemberConnectionRequest previousRequest = (MemberConnectionRequest) env.get("Data.previous");
    if (previousRequest == null) {
      return;
    }
    if (previousRequest.getRequestStatus() == this.requestStatus) {
      return;
    }
    if (this.requestStatus == ACCEPTED) {
      ESNManager esnManager = ESNManager.getInstance();
      esnManager.connectMember(this.member, getAuthor());
      // After connecting, the request ESNManager finds for the same pair, member first and author
      // second, is deleted too.
      MemberConnectionRequest mcr = esnManager.getMemberConnectionRequest(this.member, getAuthor());
      if (mcr != null) {
        mcr.performDelete(null);
      }
    }
    // Runs for every status change, not only for acceptance.
    sendConfirmation();
    // Delete all alerts of this request.
    AlertManager.getInstance().deleteAlerts(this);
  }
  
  private void sendConfirmation() {
    // Members without an email address get no confirmation.
    if (this.member == null || Util.isEmpty(this.member.getEmail()))
      return;
    
    this.author = getAuthor();
    if (this.author == null)
      return;
      
    // An accepted status always sends; any other status sends only when ESNManager has decline
    // alerts enabled.
    if (this.requestStatus != ACCEPTED && !ESNManager.getInstance().isConnectionRequestDeclineAlertEnabled()) {
      return;
    }
    
    String key = (this.requestStatus == ACCEPTED ? "connection-accepted" : "connection-declined");
    // INFO alert keyed connection-accepted or connection-declined, built with the member and sent
    // to the author.
    AlertBuilder alertBuilder = new AlertBuilder(Alert.Level.INFO, "jcmsplugin-esn", key, null, this.member);

    alertBuilder.sendAlert(this.author);
  }

  // ********************
  // Misc
  // ********************
  
  public String getSecurityToken() {
    // Util.cryptMD5 of the request id, member id and author id joined in that order; changing any
    // of these ids changes the token.
    return Util.cryptMD5(getId() + getMemberId() + getAuthorId());
  }

}
