// Stand-in for the host's BasicMailPolicyFilter (not in the repo): a mail policy filter that lets every mail go.
package com.daldator.jcms.policy;

import com.daldator.jcms.mail.MailMessage;

import java.util.HashMap;

public class BasicMailPolicyFilter {

  /** False stops the mail. */
  public boolean beforeSendMail(MailMessage mail, HashMap<String, Object> params) {
    return true;
  }

  /** Told of a fetched mail; false consumes it (nothing else handles it), else accept is kept. */
  public boolean fetchMessage(MailMessage mail, boolean accept, java.util.Map<String, Object> params) {
    return accept;
  }
}
