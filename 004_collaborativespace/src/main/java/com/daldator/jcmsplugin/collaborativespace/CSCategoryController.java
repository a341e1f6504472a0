package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

import java.util.Map;

/**
 * Passes the categories written under the root category of a model workspace on to syncing.
 */
public class CSCategoryController extends BasicDataController {

  @Override
  public void afterWrite(Data data, int wt, Member loggedMember, Map context) {
    // syncCategory() leaves alone the categories under no model's root category.
    CSDataSyncManager.getInstance().syncCategory((Category) data, wt, context);
  }
}
