// Stand-in for the host's Form (not in the repo): a publication made by submitting a form, with the member who submitted it.
package com.daldator.jcms;

public class Form extends Publication {

  public Form() {
  }

  public Form(Form other) {
    super(other);
  }

  /** The submitter as set (Publication's field), with no fallback to the author. */
  @Override
  public String getSubmitMemberId() {
    return submitMemberId;
  }

  @Override
  public Member getSubmitMember() {
    return channel.getMember(submitMemberId);
  }
}
