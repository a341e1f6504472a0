package com.daldator.jcmsplugin.categoryrights.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Group;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsUtils;

import java.util.HashSet;

/**
 * A group with <em>use right</em> on a Category enhanced by CRP is not allowed.<br>A group with manage right on such category is not allowed.
 */
public class CrpGroupDataController extends BasicDataController {

  @Override
  public ControllerStatus checkIntegrity(Data d) {
    if (!(d instanceof Group)) {
      return super.checkIntegrity(d);
    }

    Group grp = (Group) d;

    // CHECK category linked by use right
    for (Category cat : grp.getUseCategorySet()) {
      if (CategoryRightsUtils.isPropagateRightsEnabled(cat)) {
        ControllerStatus status = new ControllerStatus();
        status.setProp("jcmsplugin.categoryrights.group-use-right.forbidden", new Object[] { cat });
        return status;
      }
    }

    // CHECK category link by manage right
    DataRight manageRight = grp.getRight(Category.class);
    // Only a CategoryRight carries category roots. A null right or null roots skips this check.
    if (manageRight != null && (Object) manageRight instanceof CategoryRight) {
      HashSet<Category> catRoots = ((CategoryRight) (Object) manageRight).getRoots();
      if (catRoots != null) {
        for (Category cat : catRoots) {
          if (CategoryRightsUtils.isPropagateRightsEnabled(cat)) {
            ControllerStatus status = new ControllerStatus();
            status.setProp("jcmsplugin.categoryrights.group-manage-right.forbidden", new Object[] { cat });
            return status;
          }
        }
      }
    }

    // With no CRP violation, the base controller's integrity checks still apply.
    return super.checkIntegrity(d);
  }

}
