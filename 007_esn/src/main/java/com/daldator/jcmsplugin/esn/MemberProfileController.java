/*
 * After a profile is written, stores its author's usage count as a string in the analytics
 * thread-local context under esn-profile-count-usage; a profile without an author adds nothing.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.AnalyticsManager;

import generated.MemberProfile;

import java.util.Map;

/**
 * Specific controller for {@link MemberProfile}
 */
public class MemberProfileController extends BasicDataController {
  
  @Override
  public void afterWrite(Data data, int action, Member author, Map params) {
    MemberProfile profile = (MemberProfile) data;
    
    final Member member = profile.getAuthor();
    if (member == null) {
      return;
    }
    
    AnalyticsManager.getInstance().getThreadLocalCustomContextMap().put("esn-profile-count-usage", String.valueOf(member.getUsage()));
  }
  
}
