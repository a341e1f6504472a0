package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.jcms.shortcut.AbstractShortcut;

import generated.SmartPhonePortal;

/**
 * Simple filter restricting read access to the shortcut responsible for the
 * display of the mobile portal application.
 */
public class SmartPhonePortalApplicationRightPolicyFilter extends  BasicRightPolicyFilter {
  // This filter adds a final step for read access to the mobile portal
  // application shortcut: only admins and members who can publish at least
  // one smartphone portal may read it.
  
  @Override
  public boolean canBeReadBy(boolean superValue, Publication pub, Member member, boolean throwEx) {
    // A denial from earlier filters is never overturned here.
    if (!superValue) {
      return super.canBeReadBy(superValue, pub, member, throwEx);
    }
    
    // Administrators can always read.
    if (member != null && member.isAdmin()) {
      return true;
    }
    
    // Filter access to shortcuts only (and not portlets).
    if (!(pub instanceof AbstractShortcut) ) {
      return super.canBeReadBy(superValue, pub, member, throwEx);
    }
    
    // Filter access to the shortcut as it displays the real application.
    if (pub.getId().equals(Channel.getChannel().getProperty("$id.shortcut.jcmsplugin.smartphone-portals", ""))
        && (member == null || !member.canPublishSome(SmartPhonePortal.class))) {
      // Refused only for the shortcut whose id is in the property, and only to anonymous visitors
      // and members who cannot publish any SmartPhonePortal.
      return false;
    }
    
    // Otherwise, just super.
    return super.canBeReadBy(superValue, pub, member, throwEx);
  }
}
