package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;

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

  @Override
  public String toString() {
    return text;
  }
}
