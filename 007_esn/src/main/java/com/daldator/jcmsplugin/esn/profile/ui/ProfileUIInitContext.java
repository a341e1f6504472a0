/*
 * Carries the property sources of a profile page along with two members: the member whose profile
 * is shown and the member who is logged in. Items built from it can tell whether visitors are
 * viewing their own profile.
 */
package com.daldator.jcmsplugin.esn.profile.ui;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.esn.ui.JspUIContext;
import com.daldator.util.JProperties;
import com.daldator.util.LangProperties;

public class ProfileUIInitContext extends JspUIContext {
  public static final String REVISION = "$Revision$";

  private Member member;

  private Member loggedMember;

  public ProfileUIInitContext(JProperties channelProperties, LangProperties languageProperties, Member member, Member loggedMember) {
    super(channelProperties, languageProperties);
    this.member = member;
    this.loggedMember = loggedMember;
  }

  public Member getMember() {
    return member;
  }
  
  public Member getLoggedMember() {
    return loggedMember;
  }
  
  /**
   * True only when JcmsUtil.isSameId reports that the viewed member and the logged member share an
   * id, and this is what turns on the ".me" overrides.
   */
  public boolean isMyProfile() {
    Member m = getMember();
    if (JcmsUtil.isSameId(getLoggedMember(), m)) {
      return true;
    }

    return false;
  }
  
}
