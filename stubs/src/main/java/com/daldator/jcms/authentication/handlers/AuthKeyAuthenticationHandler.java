// Stand-in for the host's AuthKeyAuthenticationHandler (not in the repo): URLs carrying an authentication key
// for a member, valid for a duration.
package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.Member;
import com.daldator.util.URLUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

public class AuthKeyAuthenticationHandler {

  /** The URL with an authKey parameter naming the member and the key's end of validity. */
  public static String getUrlWithAddedAuthKeyParam(String url, Member member, long duration) {
    String key = Base64.getUrlEncoder().encodeToString((member.getId() + ":" + (System.currentTimeMillis() + duration)).getBytes(StandardCharsets.UTF_8));
    return URLUtils.buildUrl(url, Collections.singletonMap("authKey", new String[] { key }));
  }
}
