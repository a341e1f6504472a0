/*
 * Stops form-submission workflow mail from reaching the author of a blog request in pstatus 60;
 * other mail goes to the parent filter.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Publication;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.policy.BasicMailPolicyFilter;

import java.util.HashMap;

public class BlogRequestMailPolicyFilter extends BasicMailPolicyFilter {

  @Override
  public boolean beforeSendMail(MailMessage mail, HashMap<String, Object> params) {

    String origin = mail.getOrigin();
    if ("workflow.form-submission".equals(origin)) {
      Publication pub = (Publication) params.get("workflow.publication");
      if (pub == null) {
        return true;
      }

      // With no publication, or when the author is not a recipient, the mail is allowed without
      // consulting the parent filter.
      if (!mail.getToMember().contains(pub.getAuthor())) {
        return true;
      }

      if (BlogManager.getBlogRequestClass().isAssignableFrom(pub.getClass())
          && pub.getWFState().getPstatus() == 60) {
        // Must not send email for a blog request in pstatus 60
        return false;
      }
    }

    return super.beforeSendMail(mail, params);
  }
}
