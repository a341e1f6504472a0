package com.daldator.jcmsplugin.categoryrights.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsUtils;
import com.daldator.util.Util;

import java.util.HashSet;

/**
 * BasicDataController class for the CategoryRightsManager plugin.
 * <p>
 * It avoids propagate right assignment on the members
 */
public class CrpMemberDataController extends BasicDataController {

  /**
   * {@inheritDoc}
   * <p>
   * Avoids propagate right assignment on the members.
   * </p>
   */
  @Override
  public ControllerStatus checkIntegrity(Data data) {
    if (!(data instanceof Member)) {
      return super.checkIntegrity(data);
    }

    // Init
    final Member member = (Member) data;

    if (Util.notEmpty(member.getUseCategorySet())) {
      for (final Category category : member.getUseCategorySet()) {
        if (CategoryRightsUtils.isPropagateRightsEnabled(category)) {
          final ControllerStatus controllerStatus = new ControllerStatus();
          controllerStatus.setProp("jcmsplugin.categoryrights.member-use-right.forbidden", category);
          return controllerStatus;
        }
      }
    }

    // Member is only linked to a category in the case of CategoryRight.
    DataRight dr = member.getRight(Category.class, false);
    if (dr instanceof CategoryRight) {
      HashSet<Category> categories = ((CategoryRight) dr).getRoots();

      if (categories != null) {
        for (final Category category : categories) {
          if (CategoryRightsUtils.isPropagateRightsEnabled(category)) {
            final ControllerStatus controllerStatus = new ControllerStatus();
            controllerStatus.setProp("jcmsplugin.categoryrights.member-manage-right.forbidden", category);
            return controllerStatus;
          }
        }
      }
    }

    return super.checkIntegrity(data);
  }
}
