// Stand-in for the host's MemberCtxMenu (not in the repo): the context menu of a member, shown to a user in a
// language. Its items are those the context-menu policy filters add (checkCtxMenuItems), each written by the
// filter that owns it (handleCtxMenuItems).
package com.daldator.jcms.ajax;

import com.daldator.jcms.Member;
import com.daldator.jcms.policy.BasicCtxMenuPolicyFilter;
import com.daldator.jcms.policy.PolicyManager;

import java.util.List;
import java.util.Locale;

public class MemberCtxMenu {

  private final String userLang;

  public MemberCtxMenu(String userLang) {
    this.userLang = userLang;
  }

  public String getUserLang() {
    return userLang;
  }

  public Locale getUserLocale() {
    return new Locale(userLang);
  }

  /** The menu of the member: every filter adds its items, then each item is written by the filters. */
  public String getMenuHtml(Member member) {
    List<BasicCtxMenuPolicyFilter> filters = PolicyManager.getInstance().getPolicyFilters(BasicCtxMenuPolicyFilter.class);
    char[] items = new char[0];
    for (BasicCtxMenuPolicyFilter f : filters) {
      items = f.checkCtxMenuItems(this, member, items);
    }
    StringBuffer sb = new StringBuffer();
    int idx = 0;
    for (char item : items) {
      for (BasicCtxMenuPolicyFilter f : filters) {
        idx += f.handleCtxMenuItems(sb, this, member, item, idx);
      }
    }
    return sb.toString();
  }
}
