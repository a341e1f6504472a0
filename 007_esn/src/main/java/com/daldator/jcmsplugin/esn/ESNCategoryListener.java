/*
 * Keeps the member search index in step with categories: when a stored category is renamed in any
 * channel language, or is deleted, each member that ESNManager returns for that category is
 * reindexed through ESNSearchEnginePolicyFilter. Both callbacks feed the same private helper,
 * which does nothing when member categories are not indexed.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcmsplugin.esn.directory.ESNSearchEnginePolicyFilter;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.util.List;
import java.util.Set;

public class ESNCategoryListener extends BasicStoreListener {

  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Check for name update and "reindex" members with matching categories
   */
  public void handleCommitUpdate(Storable oldStorable, Storable newStorable, boolean inTransaction) {
    Category oldCat = (Category) oldStorable;
    Category newCat = (Category) newStorable;

    // A missing old or new version leaves nothing to compare, so no reindex happens.
    if (oldCat == null || newCat == null) {
      return;
    }

    // Category name has changed: reindex member with category
    boolean hasNameChange = false;
    for (String lang : (List<String>) CHANNEL.getLanguageList()) {
      // Null names count as empty, so a name going from null to "" in one language is no change,
      // while "" to "Sales" is one; the first differing language ends the loop.
      String newName = Util.getString(newCat.getName(lang), "");
      String oldName = Util.getString(oldCat.getName(lang), "");
      if (!oldName.equals(newName)) {
        hasNameChange = true;
        break;
      }
    }
    if (hasNameChange) {
      reindexMemberWithMatchingCategory(oldCat);
    }
  }

  public void handleDelete(Storable storable, boolean inTransaction) {
    Category category = (Category) storable;
    if (category != null) {
      reindexMemberWithMatchingCategory(category);
    }
  }

  private void reindexMemberWithMatchingCategory(Category category) {
    // Reindexing happens only when member categories are indexed; the property defaults to true,
    // as in ESNSearchEnginePolicyFilter.filterMemberDocument.
    if (!CHANNEL.getBooleanProperty("jcmsplugin.esn.mbr-index.MemberCategories", true)) {
      return;
    }

    // A null set means no member to reindex; otherwise each member is reindexed one at a time.
    Set matchingMembers = ESNManager.getInstance().getMemberByCategory(category);
    if (matchingMembers != null) {
      for (Member member : (Set<Member>) matchingMembers) {
        ESNSearchEnginePolicyFilter.reindexMemberInLucene(member);
      }
    }

  }

}
