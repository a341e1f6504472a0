// Stand-in for the host's AccessControlUtil (not in the repo): builds the context of an access check: the
// workspace (under "workspace", when given), then name, value pairs.
package com.daldator.jcms.accesscontrol;

import java.util.HashMap;
import java.util.Map;

public class AccessControlUtil {

  public static Map<String, Object> getContext(Object workspace, Object... pairs) {
    Map<String, Object> context = new HashMap<String, Object>();
    if (workspace != null) {
      context.put("workspace", workspace);
    }
    for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
      context.put(String.valueOf(pairs[i]), pairs[i + 1]);
    }
    return context;
  }
}
