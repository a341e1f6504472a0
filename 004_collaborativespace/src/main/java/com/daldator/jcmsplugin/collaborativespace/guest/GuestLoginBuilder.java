/*
 * Uses the guest's email address as the login, and throws IllegalArgumentException for a null
 * guest.
 */
package com.daldator.jcmsplugin.collaborativespace.guest;

import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.collaborativespace.MemberLoginBuilder;

public class GuestLoginBuilder implements MemberLoginBuilder {

  @Override
  public String buildLogin(Member guest) {
    if (guest == null) {
      throw new IllegalArgumentException("guest argument must not be null.");
    }
    return guest.getEmail();
  }

}
