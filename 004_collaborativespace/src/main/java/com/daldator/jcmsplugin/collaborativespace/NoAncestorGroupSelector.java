package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * DataSelector that select only data that is not an ancestor of data contained in the Group set.
 * 
 * @deprecated
 *             This class will be removed and is probably incorrect
 *             
 * @see com.daldator.jcms.Group#isDescendant(com.daldator.jcms.Group)
 * @see com.daldator.jcms.Group#isAncestor(com.daldator.jcms.Group)
 */
@Deprecated
public class NoAncestorGroupSelector implements DataSelector {
  
  /**
   * The groups are copied into a TreeSet, so later changes to the caller's collection have no
   * effect.
   */
  protected final Set<Group> groupSet = new TreeSet<>();

  /**
   * Constructor with the initial set of data.
   * 
   * @param groupSet
   *          the inital set of data
   */
  public NoAncestorGroupSelector(Collection<Group> groupSet) {
    this.groupSet.addAll(groupSet);
  }

  // ----------------------------------------------------------------
  // DataSelector implementation
  // ----------------------------------------------------------------

  /**
   * Select only data that is not an ancestor of data contained in the Group set.
   */
  @Override
  public boolean isSelected(Data d) {
    Group group = (Group) d;

    // Select only data that is not an ancestor of data contained in the Group set
    for (Group g : groupSet) {
      // A group is rejected as soon as isDescendant returns true for any group of the set. With an
      // empty set every group is selected.
      if (group.isDescendant(g)) {
        return false;
      }
    }
    return true;
  }
}
