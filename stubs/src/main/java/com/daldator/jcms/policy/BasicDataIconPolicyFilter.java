// Stand-in for the host's BasicDataIconPolicyFilter (not in the repo): a data icon policy filter; null means
// no icon of its own, so the host keeps the type's icon.
package com.daldator.jcms.policy;

import com.daldator.jcms.Data;

public class BasicDataIconPolicyFilter {

  public String getDataIcon(Data data, String attrSpec) {
    return null;
  }
}
