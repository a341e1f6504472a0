/*
 * Keeps the category rights manager's read-controlled category set and its cached publication BS
 * in step with category creates, updates and deletes. Each handler returns at once while the
 * channel is unavailable. It calls the inherited category handler only when this listener comes
 * before the other category listener in the store's listener set, so the two do not keep calling
 * each other. Create and parent moves check the parent's propagate-read flag, while delete checks
 * the category's own. Updates also clear publication BS when a category tied to the rights axis
 * moves or changes its authorized groups or members.
 */
package com.daldator.jcmsplugin.categoryrights.listener;

import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryListener;
import com.daldator.jcms.Channel;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsManager;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsUtils;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;
import com.daldator.util.Util;

import java.util.Set;

public class CrpCategoryListener extends CategoryListener {
  
  /**
   * Shared manager singleton, fetched once when the listener is built.
   */
  CategoryRightsManager CRM = CategoryRightsManager.getInstance();

  /**
   * Prevent a StackOverflow exception on CrpCategoryListener / CategoryListener calls :
   * execute first the listener that was registered first
   */
  boolean isCategoryRightsStoreListenerBeforeJCMSCategoryListener(boolean isLocal) {

    int index = 0;
    int posCategoryListener = -1;
    int posCRPCategoryListener = -1;

    // loop on store listener to found the 2 JCMS / CRP listeners
    for (StoreListener sl : (Set<StoreListener>) (Set) Channel.getChannel().getStore().getStoreClassListeners(!isLocal).get(Category.class)) {
      if (sl instanceof CategoryListener && sl != this) {
        posCategoryListener = index;
      } else if (sl instanceof CrpCategoryListener && sl == this) {
        posCRPCategoryListener = index;
      }

      // we have found the 2 listeners position, no need to go furthermore
      if (posCategoryListener != -1 && posCRPCategoryListener != -1) {
        break;
      }

      index++;
    }

    // With the set ordered [this, category listener] the result is 1 > 0, true, so super runs.
    // With [category listener, this] it is 0 > 1, false. If the plain listener is absent, its
    // position stays -1, the result is false and super is skipped.
    return posCategoryListener > posCRPCategoryListener;
  }

  @Override
  public void handleCreate(Storable s, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }
  
    // prevent a StackOverflow on super and CRPstorelistener (add stack)
    if (isCategoryRightsStoreListenerBeforeJCMSCategoryListener(isLocal)) {
      super.handleCreate(s, isLocal);
    }
  
    // Only a parent with propagate-read enabled puts the new category under read control.
    Category newCat = (Category) s;
  
    // propagate read rights enabled on parent
    if (CategoryRightsUtils.isPropagateReadRightsEnabled(newCat.getParent())) {
      CRM.addToReadControlledCatSet(newCat);
    }
  
  }
  
  @Override
  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    // prevent a StackOverflow on super and CRPstorelistener (add stack)
    if (isCategoryRightsStoreListenerBeforeJCMSCategoryListener(isLocal)) {
      super.handleCommitUpdate(newStorable, oldStorable, isLocal);
    }

    Category newValue = (Category) newStorable;
    Category oldValue = (Category) oldStorable;

    // handle category parent change
    if (!areSameParents(newValue, oldValue)) {
      boolean oldCatPropagateRead = CategoryRightsUtils.isPropagateReadRightsEnabled(oldValue.getParent());
      boolean newCatPropagateRead = CategoryRightsUtils.isPropagateReadRightsEnabled(newValue.getParent());

      // The set changes only when the flag differs between the old and new parent. A move between
      // two propagating parents, or between two non-propagating ones, leaves it as it is.
      if (!oldCatPropagateRead && newCatPropagateRead) {
        CRM.addToReadControlledCatSet(newValue);
      } else if (oldCatPropagateRead && !newCatPropagateRead) {
        CRM.removeFromReadControlledCatSet(newValue);
      }
    }

    // handle propagate rights change
    updateStorableBSFromCategoryUpdate(newValue, oldValue);
  }

  @Override
  public void handleDelete(Storable s, boolean isLocal) {
    if (!Channel.getChannel().isAvailable()) {
      return;
    }

    // prevent a StackOverflow on super and CRPstorelistener (add stack)
    if (isCategoryRightsStoreListenerBeforeJCMSCategoryListener(isLocal)) {
      super.handleDelete(s, isLocal);
    }
  
    // Unlike create, delete tests the category's own propagate-read flag, not its parent's.
    Category delCat = (Category) s;
  
    // Remove category from propagate read list
    if (CategoryRightsUtils.isPropagateReadRightsEnabled(delCat)) {
      CRM.removeFromReadControlledCatSet(delCat);
    }
  
  }
  
  /**
   * Clears BS for every publication of the new category and all DB publication BS. On a move, it
   * is enough that either the old or the new value touches the rights axis. Without a move, the
   * category must touch the axis and its authorized groups or members must differ.
   */
  private void updateStorableBSFromCategoryUpdate(Category newValue, Category oldValue) {
    if (!areSameParents(newValue, oldValue)) {
      if (isInRightsAxisOrAncestors(newValue) || isInRightsAxisOrAncestors(oldValue)) {
        CRM.clearPublicationsBS(newValue.getAllPublicationSet());
        CRM.clearAllDBPublicationBS();
      }
    } else if (isInRightsAxisOrAncestors(newValue) && !areSameRights(newValue, oldValue)) {
      CRM.clearPublicationsBS(newValue.getAllPublicationSet());
      CRM.clearAllDBPublicationBS();
    }
  }

  /**
   * Two empty parents count as the same. Otherwise the result follows the first category's parent
   * equals, so an empty first parent with a non-empty second one gives false.
   */
  private boolean areSameParents(Category cat1, Category cat2) {
    if (Util.isEmpty(cat1.getParent())) {
      return Util.isEmpty(cat2.getParent());
    }
    return cat1.getParent()
               .equals(cat2.getParent());
  }

  /**
   * True only when both the authorized group sets and the authorized member sets have the same
   * content.
   */
  private boolean areSameRights(Category cat1, Category cat2) {
    return Util.isSameContent(cat1.getAuthorizedGroupSet(), cat2.getAuthorizedGroupSet()) && Util.isSameContent(cat1.getAuthorizedMemberSet(), cat2.getAuthorizedMemberSet());
  }

  /**
   * True when the category is an axis category, an ancestor or descendant of one, or propagates
   * rights itself. The axis scan stops at the first match.
   */
  private boolean isInRightsAxisOrAncestors(Category updatedCat) {
    for (Category parentCat : CRM.getAxisCatSet()) {
      if (updatedCat.equals(parentCat) || parentCat.hasAncestor(updatedCat) || updatedCat.hasAncestor(parentCat)) {
        return true;
      }
    }

    // This runs after the axis scan, so a category outside every axis branch still counts when it
    // propagates rights.
    if(CategoryRightsUtils.isPropagateRightsEnabled(updatedCat)) {
      return true;
    }


    return false;
  }

}
