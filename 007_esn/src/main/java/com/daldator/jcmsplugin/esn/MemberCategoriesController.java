/*
 * Restricts changes to a category's ESN groups extra data and keeps member group assignments in
 * step after writes. checkWrite allows admins, anything that is not a Category and every delete. A
 * create passes only if the groups value is empty, and an update passes only if that value is null
 * or equal to the stored one. After a write, MemberCategories data and Category data are handed to
 * MemberCategoriesManager. Category creates and deletes also refresh the cached member-category
 * roots.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import generated.MemberCategories;

import java.util.Map;
import java.util.Set;

public class MemberCategoriesController extends BasicDataController {

  @Override
  public ControllerStatus checkWrite(Data data, int action, Member logged, boolean admin, Map ctx) {

    // Manage exception for admin
    if (logged != null && logged.isAdmin()) {
      return ControllerStatus.OK;
    }

    // Only categories are restricted
    if (!(data instanceof Category)) {
      return ControllerStatus.OK;
    }
    // Manage exception for delete
    if (action == 2) {
      return ControllerStatus.OK;
    }
    // Examples for a non-admin: creating a category with non-empty groups is forbidden; updating
    // one whose groups differ from the stored value is forbidden.
    Category       cat     = (Category) data;
    
    String   groups     = cat.getExtraData("extra.Category.jcmsplugin.esn.groups");
    
    // Create
    if (action == 0 && Util.isEmpty(groups)) {
      return ControllerStatus.OK;
    }

    // Update
    if (action == 1) {
      // Compares against the category the channel returns for the same id.
      Category oldCat = (Category) channel.getCategory(cat.getId());
      String oldGroups = oldCat.getExtraData("extra.Category.jcmsplugin.esn.groups");
      if (groups == null || groups.equals(oldGroups)) {
        return ControllerStatus.OK;
      }
    }

    return ControllerStatus.FORBIDDEN;
  }

  @Override
  public void beforeWrite(Data data, int action, Member logged, Map ctx) {
    // Every write this controller sees marks the context so that publication followers are not
    // notified.
    ctx.put("publication-follower.notify", false);
  }

  @Override
  public void afterWrite(Data data, int action, Member logged, Map ctx) {

    if (data instanceof MemberCategories) {
      process((MemberCategories) data, ctx);
    }

    if (data instanceof Category) {
      processExpertiseRootCacheUpdate((Category) data, action);
      process((Category) data, action, ctx);
    }
  }

  private void processExpertiseRootCacheUpdate(Category cat, int action) {
    // Only on create and delete
    if (action != 0 && action != 2) {
      return;
    }
    MemberCategoriesManager mCatMgr = MemberCategoriesManager.getInstance();
    Set<Category> rootSet = mCatMgr.getMemberCategoriesRootSet();
    for (Category root : rootSet) {
      // initRoots runs once for each root that the category descends from.
      if (cat.hasAncestor(root)) {
        mCatMgr.initRoots();
      }
    }
  }

  private void process(MemberCategories mcat, Map ctx) {
    MemberCategoriesManager mCatMgr = MemberCategoriesManager.getInstance();
    if (!mCatMgr.isGroupAssigmentEnabled()) {
      return;
    }

    MemberCategories current = mcat;
    // The previous version comes from the write context; when it is absent, null is passed as the
    // old category set.
    MemberCategories oldd    = (MemberCategories) ctx.get("Data.previous");

    mCatMgr.updateAuthorGroups(current, current.getCategorySet(), (oldd != null) ? oldd.getCategorySet() : null);
  }

  private void process (Category cat, int action, Map ctx) {
    MemberCategoriesManager mCatMgr = MemberCategoriesManager.getInstance();
    if (!mCatMgr.isGroupAssigmentEnabled()) {
      return;
    }
    
    // Delete
    if (action == 2) {
      mCatMgr.removeAllAuthorGroups(cat);
    }
    else {
      mCatMgr.updateAllAuthorGroups(cat, (Category) ctx.get("Data.previous"));
    }
  }

}
