/*
 * Adds one entry to the member context menu that links to the checked member's profile page. init
 * registers this class as a source of entries for MemberCtxMenu, checkCtxMenuItems reserves the
 * entry under the character 'Z', and handleCtxMenuItems renders it only when the manager reports
 * that id as this class's current one.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ajax.CtxMenuManager;
import com.daldator.jcms.ajax.CtxMenuUtil;
import com.daldator.jcms.ajax.MemberCtxMenu;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.policy.BasicCtxMenuPolicyFilter;

public class ESNCtxMenuPolicyFilter extends BasicCtxMenuPolicyFilter {

  private static String LABEL_PROP  = "jcmsplugin.esn.ctxmenu.mbr.profile";
  private static String PROFILE_ICON = "jcmsplugin-esn-connection";

  public boolean init(Plugin plugin) {
    CtxMenuManager cmm = CtxMenuManager.getInstance();
    cmm.createMenuEntry(this.getClass(), MemberCtxMenu.class);
    return super.init(plugin);
  }

  public char[] checkCtxMenuItems(MemberCtxMenu memberCM, Member checkedMember, char[] chars) {
    CtxMenuManager cmm = CtxMenuManager.getInstance();
    char[] newChars = cmm.addEntry(chars, this.getClass(), 'Z', false);
    return newChars;
  }

  /**
   * Returns 1 after writing one item and 0 when the id belongs to another entry, so the caller can
   * count the items this call added.
   */
  public int handleCtxMenuItems(StringBuffer buff, MemberCtxMenu memberCM, Member checkedMember, char id, int idx) {
    CtxMenuManager cmm = CtxMenuManager.getInstance();
    if (!cmm.isCurrent(this.getClass(), id)) {
      return 0;
    }
    String curLang = memberCM.getUserLang();
    String label = JcmsUtil.glp(curLang, LABEL_PROP, new Object[0]);
    String url = checkedMember.getDisplayUrl(memberCM.getUserLocale());

    CtxMenuUtil.addItem(buff, curLang, true, PROFILE_ICON, label, url, null);
    return 1;
  }

}
