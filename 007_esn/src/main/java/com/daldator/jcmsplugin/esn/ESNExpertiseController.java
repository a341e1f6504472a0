/*
 * Guards update and delete of categories that are, or sit below, a root category of the member
 * expertise tree. Admins, members who hold the admin/work/canManageExpertiseCategory access right,
 * and categories outside that tree fall through to the default check. Other members are refused on
 * a root, and on an update of a category set on any MemberCategories publication, unless the only
 * such publication is their own.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.util.Util;

import generated.MemberCategories;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ESNExpertiseController extends BasicDataController {

  /**
   * Restricts modification and deletion of categories used as expertise
   * (MemberCategories) to admins and members allowed to manage expertise
   * categories.
   **/
  @Override
  public ControllerStatus checkWrite(Data d, int opType, Member loggedMember, boolean inWorkspace, Map options) {
    if (opType == OP_UPDATE || opType == OP_DELETE) {
      Set<Category> rootSet = MemberCategoriesManager.getInstance().getMemberCategoriesRootSet();
      // With no expertise roots configured there is nothing to protect, so the default check
      // decides.
      if (Util.isEmpty(rootSet)) {
        return super.checkWrite(d, opType, loggedMember, inWorkspace, options);
      }

      boolean expertiseCategory = false;
      Category category = (Category) d;
      // The loop does not stop at the first match; membership in the root set itself is tested
      // separately below.
      for (Category mcr : rootSet) {
        if (category.hasAncestor(mcr)) {
          expertiseCategory = true;
        }
      }
      if (rootSet.contains(category)) {
        expertiseCategory = true;
      }

      // Test special case!
      if (!expertiseCategory || loggedMember.isAdmin()) {
        return super.checkWrite(d, opType, loggedMember, inWorkspace, options);
      }

      // Check if has admin/work/canManageExpertiseCategory
      Map ctx = new HashMap();
      AccessControlManager acm = AccessControlManager.getInstance();
      if (acm.checkAccess(loggedMember, "admin/work/canManageExpertiseCategory", ctx)) {
        return super.checkWrite(d, opType, loggedMember, inWorkspace, options);
      }

      // Almost impossible case
      if (rootSet.contains(d)) {
        ControllerStatus cs = new ControllerStatus();
        cs.setProp("jcmsplugin.esn.expertise.root-cat-forbidden", new Object[0]);
        return cs;
      }

      // Example: a category used by two MemberCategories publications is refused; one used by a
      // single publication authored by the logged member may be edited; an unused one goes to the
      // default check. Deletes of non-root categories also end at the default check.
      if (opType == OP_UPDATE) {
        Set mcSet = category.getPublicationSet(MemberCategories.class);
        if (Util.getSize(mcSet) == 1 && JcmsUtil.isSameId(((MemberCategories) Util.getFirst(mcSet)).getAuthor(),
                                                          loggedMember)) {
          return super.checkWrite(d, opType, loggedMember, inWorkspace, options);
        }
        if (Util.getSize(mcSet) > 0) {
          ControllerStatus cs = new ControllerStatus();
          cs.setProp("jcmsplugin.esn.expertise.expertise-cat-forbidden", new Object[0]);
          return cs;
        }
      }
    }
    return super.checkWrite(d, opType, loggedMember, inWorkspace, options);
  }
}
