/*
 * Null-tolerant predicates over a collaborative space's access policy and signup policy strings.
 * Each returns false for a null space or a non-matching policy, and getIcon derives the icon name
 * from the access policy.
 */
package com.daldator.jcmsplugin.collaborativespace;

import generated.CollaborativeSpace;

public class CSHelper implements CSConstants {
  
  public static boolean isPublic (CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return "public".equals(cs.getAccessPolicy());
  }
  
  public static boolean isPrivate (CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return "private".equals(cs.getAccessPolicy());
  }
  
  public static boolean isSecret (CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return "secret".equals(cs.getAccessPolicy());
  }

  public static boolean isAdminSignup (CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return "admin".equals(cs.getSignupPolicy());
  }
  
  public static boolean isRequestSignup (CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return "request".equals(cs.getSignupPolicy());
  }
  
  public static boolean isFreeSignup (CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return "free".equals(cs.getSignupPolicy());
  }

  public static String getIcon(CollaborativeSpace cs) {
    if (cs == null) {
      return null;
    }
    // Any space that is not public gets the private icon, including private, secret or
    // unrecognized policies.
    return isPublic(cs)? "collaborative-space" : "collaborative-space-private";
  }
}
