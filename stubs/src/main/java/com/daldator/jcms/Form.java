// Stand-in for the host's Form (not in the repo): a publication made by submitting a form, with the member who submitted it.
package com.daldator.jcms;

public class Form extends Publication {

  protected String submitMemberId;

  public Form() {
  }

  public Form(Form other) {
    super(other);
    this.submitMemberId = other.submitMemberId;
  }

  public String getSubmitMemberId() {
    return submitMemberId;
  }

  public void setSubmitMemberId(String submitMemberId) {
    this.submitMemberId = submitMemberId;
  }

  public Member getSubmitMember() {
    return channel.getMember(submitMemberId);
  }

  public void setSubmitMember(Member member) {
    this.submitMemberId = member == null ? null : member.getId();
  }
}
