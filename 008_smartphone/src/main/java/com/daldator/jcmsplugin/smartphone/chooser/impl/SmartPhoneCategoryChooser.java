/*
 * Searches categories by name for a smartphone chooser and returns one page of matches.
 * getPageResult builds the candidates from the parent categories and all their descendants, then
 * takes away the removed categories and their descendants. It keeps the names that match the
 * query, and optionally only those that pass the category filter for the logged member and are
 * selectable. The two nested selectors provide those optional checks and are chained to the name
 * selector with AndDataSelector. Survivors are sorted by name in the user's language and the page
 * is sliced in memory.
 */
package com.daldator.jcmsplugin.smartphone.chooser.impl;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.taglib.CategoryFilter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.chooser.AbstractSmartPhoneChooser;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SmartPhoneCategoryChooser extends AbstractSmartPhoneChooser<Category> {

  /**
   * Optional; when null, no filter check is chained into the selector.
   */
  private CategoryFilter categoryFilter;
  /**
   * When true, only categories whose isSelectable() returns true are kept.
   */
  private boolean        selectable;
  private Set<Category>  categoryParentSet;
  private Set<Category>  categoryRemoveSet;

  public SmartPhoneCategoryChooser(String query,
                                   Workspace workspace,
                                   Member loggedMember,
                                   String userLang,
                                   CategoryFilter categoryFilter,
                                   boolean selectable,
                                   Set<Category> categoryParentSet,
                                   Set<Category> categoryRemoveSet) {
    super(query, workspace, loggedMember, userLang);
    this.categoryFilter = categoryFilter;
    this.selectable = selectable;
    this.categoryParentSet = categoryParentSet;
    this.categoryRemoveSet = categoryRemoveSet;
  }

  @Override
  public PageResult<Category> getPageResult(int start, int pageSize) {
    PageResult result = new PageResult();
    if (Util.isEmpty(getQuery())) {
      return result;
    }
    // Candidates come only from categoryParentSet, so with no parent categories the set stays
    // empty and the method returns an empty result.
    Collection<Category> data = new TreeSet<>(Category.getNameComparator(this.getUserLang()));
    if (Util.notEmpty(categoryParentSet)) {
      for (Category cat : categoryParentSet) {
        data.addAll(cat.getDescendantSet());
        data.add(cat);
      }
    }
    // Each removed category is expanded to itself plus its descendants; since this runs after the
    // parents are added, a removed branch wins over a parent that contains it.
    Set<Category> tmpCategoryRemoveSet = new HashSet<>();
    if (Util.notEmpty(categoryRemoveSet)) {
      for (Category cat : categoryRemoveSet) {
        tmpCategoryRemoveSet.add(cat);
        tmpCategoryRemoveSet.addAll(cat.getDescendantSet());
      }
    }
    // The field keeps the expanded set; expanding it again on a later call yields the same set
    // because the descendants are already in it.
    categoryRemoveSet = tmpCategoryRemoveSet;
    data.removeAll(tmpCategoryRemoveSet);
    DataSelector selector = new Category.NameSelector(getQuery(), this.getUserLang(), true);
    if (categoryFilter != null) {
      selector = new AndDataSelector(selector, new FilterSelector(getLoggedMember(), categoryFilter));
    }
    if (selectable) {
      selector = new AndDataSelector(selector, new SelectableSelector());
    }
    TreeSet<Category> selectedSet = JcmsUtil.select(data,
                                                    selector,
                                                    Category.getNameComparator(getUserLang()));
    if (Util.isEmpty(selectedSet)) {
      return result;
    }
    int totalSize = Util.getSize(selectedSet);
    // Clamps the page end to the total: start 20, pageSize 10, total 25 gives maxPos 25, so items
    // 20 to 24 are returned.
    int maxPos = (pageSize + start) > totalSize ? totalSize : pageSize + start;
    List<Category> categoryList = new ArrayList(selectedSet);
    // Copying the subList detaches the page from categoryList.
    result.setResultList(new ArrayList<>(categoryList.subList(start, maxPos)));
    result.setTotalSize(totalSize);
    return result;
  }

  public static class FilterSelector implements DataSelector {
    private Member         loggedMember;
    private CategoryFilter filter;

    public FilterSelector(Member loggedMember, CategoryFilter filter) {
      this.loggedMember = loggedMember;
      this.filter = filter;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Category)) {
        return false;
      }
      return !CategoryFilter.isFiltered((Category) data, loggedMember, filter);
    }
  }

  public static class SelectableSelector implements DataSelector {

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Category)) {
        return false;
      }
      return ((Category) data).isSelectable();
    }
  }
}
