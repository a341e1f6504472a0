/*
 * Maintains a shared index from each category to the workspaces whose category set contains it.
 * Create adds the workspace under each of its categories and delete removes it. Update compares
 * the old and new category sets so only changed links are touched. No channel availability check
 * is made here.
 */
package com.daldator.jcmsplugin.categoryrights.listener;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Category;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CrpWorkspaceListener extends BasicStoreListener {

  /**
   * Static, so every instance of this listener shares one map. The workspace sets are concurrent
   * key sets created on demand.
   */
  private static ConcurrentHashMap<Category, Set<Workspace>> categoryToWorkspaceSet = new ConcurrentHashMap<>();

  @Override
  public void handleCreate(Storable s, boolean isLocal) {
    Workspace wk = (Workspace) s;

    updateCategoriesToWorkspaceMap(wk, wk.getCatSet(), CategoryUpdateAction.ADD);
  }

  @Override
  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal) {
    Workspace oldWk = (Workspace) oldStorable;
    Workspace newWk = (Workspace) newStorable;

    Set<Category> oldCategories = oldWk.getCatSet();
    Set<Category> newCategories = newWk.getCatSet();

    // For old {A, B} and new {B, C}, this gives unchanged {B}, removed {A} and added {C}; B's link
    // is left alone.
    Set<Category> unchangedCategories = Util.interSet(oldCategories, newCategories);
    Set<Category> removedCategories = Util.subSet(oldCategories, unchangedCategories);
    Set<Category> addedCategories = Util.subSet(newCategories, unchangedCategories);

    // Set remove matches by equals, so the old workspace value must equal the one stored earlier.
    updateCategoriesToWorkspaceMap(oldWk, removedCategories, CategoryUpdateAction.REMOVE);
    updateCategoriesToWorkspaceMap(newWk, addedCategories, CategoryUpdateAction.ADD);
  }

  @Override
  public void handleDelete(Storable s, boolean isLocal) {
    Workspace wk = (Workspace) s;

    updateCategoriesToWorkspaceMap(wk, wk.getCatSet(), CategoryUpdateAction.REMOVE);
  }

  private enum CategoryUpdateAction {
    ADD,
    REMOVE
  }

  private void updateCategoriesToWorkspaceMap(Workspace wk, Set<Category> categories, CategoryUpdateAction action) {
    if (Util.isEmpty(categories)) {
      return;
    }

    for (Category category : categories) {
      // For REMOVE on a category with no entry, this creates an empty set, which the cleanup below
      // then discards.
      Set<Workspace> workspaces = categoryToWorkspaceSet.computeIfAbsent(category, key -> ConcurrentHashMap.newKeySet());

      if (action == CategoryUpdateAction.ADD) {
        workspaces.add(wk);
      } else {
        workspaces.remove(wk);
      }
    }

    // The cleanup scans every map entry, not only the categories just changed.
    if (action == CategoryUpdateAction.REMOVE) {
      // Clean dictionnary if there is no workspace linked to category
      categoryToWorkspaceSet.entrySet().removeIf( entry -> entry.getValue().isEmpty());
    }
  }

  /**
   * Returns the live map itself, so callers see later updates and can also change it.
   */
  public static ConcurrentHashMap<Category, Set<Workspace>> getCategoryToWorkspaceSet() {
    return categoryToWorkspaceSet;
  }
}
