package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicRightPolicyFilter;

/**
 * This class dispatches the function calls
 * to the implementation in {@link CSRequestRightPolicyFilterDelegate}
 */
public class CSRequestRightPolicyFilter extends BasicRightPolicyFilter {

  /**
   * A CSRequest with a secret access policy can not be read by a group.
   */
  public boolean canBeReadBy(boolean result, Publication pub, Group group) {
    // An earlier refusal is kept as is. The delegate can only turn a true result into false, never
    // grant.
    if (!result) {
      return result;
    }

    return CSRequestRightPolicyFilterDelegate.canBeReadBy(result, pub, group);
  }
  
  /**
   * A CSRequest with a secret access policy can only be read by its requester
   * or by members who can work on it.
   */
  public boolean canBeReadBy(boolean result, Publication pub, Member user, boolean strict) {
    // A false result is returned unchanged without consulting the delegate.
    if (!result) {
      return result;
    }

    return CSRequestRightPolicyFilterDelegate.canBeReadBy(result, pub, user, strict);
  }
}
