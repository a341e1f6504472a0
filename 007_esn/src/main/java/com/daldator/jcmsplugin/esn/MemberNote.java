package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;

import java.util.Map;

/**
 * A note written by a member (the author) on another member, kept in the database.
 */
public class MemberNote extends Data implements DBData {

  protected Member member;
  protected String text;

  public MemberNote() {
  }

  public MemberNote(MemberNote other) {
    super(other);
    this.member = other.member;
    this.text = other.text;
  }

  public Member getMember() {
    return member;
  }

  public void setMember(Member member) {
    this.member = member;
  }

  public String getMemberId() {
    return member == null ? null : member.getId();
  }

  public void setMemberId(String memberId) {
    this.member = channel.getMember(memberId);
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /** A note is written on a contact one is connected to (ESNManager.canAddNote), then edited by its author only (canEditNote). */
  @Override
  public ControllerStatus checkMember(int op, Member loggedMember, Map context) {
    ESNManager mgr = ESNManager.getInstance();
    boolean allowed = op == 0 ? member != null && mgr.canAddNote(loggedMember, member) : mgr.canEditNote(this, loggedMember);
    return allowed ? ControllerStatus.OK : ControllerStatus.FORBIDDEN;
  }

  @Override
  public String toString() {
    return text;
  }
}
