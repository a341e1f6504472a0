/*
 * Chooses the icon for a piece of data: a category with rights propagation enabled gets the
 * plugin's controlled-category icon, while any other category, and any data that is not a
 * category, gets the base filter's icon.
 */
package com.daldator.jcmsplugin.categoryrights;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.policy.BasicDataIconPolicyFilter;

/**
 * Select the correct data icon for the category
 */
public class CategoryRightsDataIconPolicyFilter extends BasicDataIconPolicyFilter {
  
  @Override
  public String getDataIcon(Data data, String attrSpec) {
    if (!(data instanceof Category)) {
      return super.getDataIcon(data, attrSpec);
    }
    Category cat = (Category) data;
    if (CategoryRightsUtils.isPropagateRightsEnabled(cat)) {
      return "jcmsplugin-crp-controlled-cat";
    } else {
      return super.getDataIcon(data, attrSpec);
    }
  }
  
}
