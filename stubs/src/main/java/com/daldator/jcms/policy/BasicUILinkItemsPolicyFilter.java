// Stand-in for the host's BasicUILinkItemsPolicyFilter (not in the repo): decides whether a link menu shows an entry.
package com.daldator.jcms.policy;

import com.daldator.jcms.uicomponent.linkitems.UILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext;

public class BasicUILinkItemsPolicyFilter {

  /** The status so far, unchanged. */
  public boolean accept(UILinkItemsContext ctx, UILinkItem item, boolean status) {
    return status;
  }
}
