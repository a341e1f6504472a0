package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.workspace.Workspace;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * <p>
 * Selector of {@link Group} to keep only the groups that do not belong to the Collaborative Space workspace,
 * but have among their ancestors a group belonging to it, among the specified ones.
 * </p>
 * <p>
 * Such a group makes the member belong to the Collaborative Space workspace through its parent group.
 * Groups belonging to the Collaborative Space workspace themselves are not selected.
 * </p>
 */
public class NonCSGroupsMakingMemberBelongToCS implements DataSelector {

  private static final Logger LOGGER = Logger.getLogger(NonCSGroupsMakingMemberBelongToCS.class);

  /**
   * The {@link Group}s owned by the member before edition.
   */
  protected final Set<Group> mbrDeclaredGroups = new TreeSet<>();

  private Workspace csWs;

  /**
   * Creates the selector for the specified Collaborative Space workspace.
   * 
   * @param csWs
   *          the Collaborative Space Workspace
   * @param mbrDeclaredGroups
   *          the groups owned by the member
   * 
   */
  public NonCSGroupsMakingMemberBelongToCS(Workspace csWs, Collection<Group> mbrDeclaredGroups) {
    // Null is rejected because every check compares group workspaces with this one.
    if (csWs == null) {
      throw new IllegalArgumentException("Workspace must not be null for this DataSelector");
    }
    this.csWs = csWs;
    this.mbrDeclaredGroups.addAll(mbrDeclaredGroups);
  }

  /**
   * <p>
   * {@inheritDoc}
   * <p>
   * Check that the group is not a CS Group, and that the group has among its ancestors a Group belonging to the CS workspace.
   */
  @Override
  public boolean isSelected(Data d) {
    Group g = (Group) d;

    // The space's own groups are excluded first, even though they also make the member belong to
    // it.
    if (isCsGroup(g)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Remove " + JcmsUtil.dataToString(g) + " since it is a CS's Group, thus makes member to belong to the space (" + JcmsUtil.dataToString(csWs) + ")");
      }
      return false;

    }

    // One ancestor belonging to the space is enough to keep the group.
    for (Group candidateGroup : g.getAncestorSet(false)) {
      if (isCsGroup(candidateGroup)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Keep " + JcmsUtil.dataToString(g) + " since it has an ancestor (" + JcmsUtil.dataToString(candidateGroup) + ") which is a CS's Group, thus makes member to belong to the space (" + JcmsUtil.dataToString(csWs) + ")");
        }
        return true;
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Remove " + JcmsUtil.dataToString(g) + " since it does not make member to belong to " + JcmsUtil.dataToString(csWs));
    }
    // A group with no ancestor in the space does not make the member belong to it.
    return false;
  }

  private boolean isCsGroup(Group g) {
    // A group belongs to the space when its workspace has the same id as the space's workspace.
    return JcmsUtil.isSameId(g.getWorkspace(), csWs);
  }
}
