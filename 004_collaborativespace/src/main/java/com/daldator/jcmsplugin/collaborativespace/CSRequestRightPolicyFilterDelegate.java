package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import generated.CSRequest;

import org.apache.log4j.Logger;

/**
 * This Class is the "delegate" implementation of {@link CSRequestRightPolicyFilter}
 * This way we can separate the dispatch logic from implementation
 */
class CSRequestRightPolicyFilterDelegate {
  /**
   * Per-thread reentrancy guard. user.canWorkOn may come back into this check on the same thread,
   * and the nested call then returns the default result instead of recursing.
   */
  private static final ThreadLocal<Boolean> THREAD_STACK_OVERFLOW_FLAG = new ThreadLocal<>();

  static boolean canBeReadBy(boolean result, Publication pub, Group group) {
    if (!result) {
      return result;
    }
    
    if (!(pub instanceof CSRequest)) {
      return result;
    }

    CSRequest csrequest = (CSRequest) pub;
    // A null access policy is treated as empty, so the request is not secret.
    String accessPolicy = Util.getString(csrequest.getAccessPolicy(), "");

    if ("secret".equals(accessPolicy)) {
      return false;
    }
    
    return result;
  }
  
  static boolean canBeReadBy(boolean result, Publication pub, Member user, boolean strict) {
    if (!result) {
      return result;
    }
    
    if (!(pub instanceof CSRequest)) {
      return result;
    }
    
    CSRequest csrequest = (CSRequest) pub;
    String accessPolicy = Util.getString(csrequest.getAccessPolicy(), "");

    if ("secret".equals(accessPolicy)) {
      // Anonymous users can never read a secret request.
      if (user == null) {
        return false;
      }

      // To prevent Stack Overflow, exit method for a second call
      if (Util.toBoolean(THREAD_STACK_OVERFLOW_FLAG.get(), false)) {
        // A nested call on the same thread keeps the default result.
        return result;
      }
      
      THREAD_STACK_OVERFLOW_FLAG.set(true);

      try { // If a runtime exception occurs, the flag MUST be reset anyway
        // If member is requester, he can see the CSRequest
        if (JcmsUtil.isSameId(csrequest.getSubmitMember(), user)) {
          return true;
        }
        if (user.canWorkOn(csrequest)) {
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        Logger.getLogger(CSRequestRightPolicyFilter.class).error("Exception : " + e.getMessage(), e);
      } finally {
        THREAD_STACK_OVERFLOW_FLAG.set(false);
      }
    }
    
    return result;
  }

}
