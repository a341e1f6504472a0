// Stand-in for the host's BasicCtxMenuPolicyFilter (not in the repo): a context-menu policy filter, a plug-in
// component initialised with its plug-in.
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.ajax.MemberCtxMenu;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

public class BasicCtxMenuPolicyFilter implements PluginComponent {

  public boolean init(Plugin plugin) {
    return true;
  }

  /** The items of a member's menu, with this filter's own added (none here). */
  public char[] checkCtxMenuItems(MemberCtxMenu menu, Member member, char[] items) {
    return items;
  }

  /** Writes the item if it is this filter's; the number of items written. */
  public int handleCtxMenuItems(StringBuffer sb, MemberCtxMenu menu, Member member, char item, int idx) {
    return 0;
  }
}
