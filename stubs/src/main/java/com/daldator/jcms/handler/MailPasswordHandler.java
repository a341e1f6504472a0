// Stand-in for the host's MailPasswordHandler (not in the repo): sends a member the mail to choose a new
// password (kept in the member's extra info "mail.change-password" here, as mails are kept where tests read them).
package com.daldator.jcms.handler;

import com.daldator.jcms.Member;

import java.io.IOException;

public class MailPasswordHandler extends JcmsFormHandler {

  protected boolean noRedirect;
  protected boolean opChangePassword;
  protected String mbrId;

  public void setNoRedirect(boolean noRedirect) {
    this.noRedirect = noRedirect;
  }

  public void setOpChangePassword(boolean opChangePassword) {
    this.opChangePassword = opChangePassword;
  }

  public void setMbrId(String mbrId) {
    this.mbrId = mbrId;
  }

  @Override
  public boolean processAction() throws IOException {
    return opChangePassword && performOpChangePassword();
  }

  /** The mail goes when mails are on and the member has an address. */
  public boolean performOpChangePassword() {
    Member member = channel.getMember(mbrId);
    if (member == null || member.getEmail() == null || !channel.isMailEnabled()) {
      return false;
    }
    member.setExtraInfo("mail.change-password", Boolean.TRUE);
    return true;
  }
}
