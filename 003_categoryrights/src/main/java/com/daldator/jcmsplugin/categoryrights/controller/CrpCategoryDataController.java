package com.daldator.jcmsplugin.categoryrights.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsUtils;
import com.daldator.jcmsplugin.categoryrights.listener.CrpWorkspaceListener;
import com.daldator.util.Util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Restrictions;

/**
 * When a category right is saved:
 * <ul>
 * <li>Propagate read rights to publication
 * <li>Perform integrity check : if a read right is set on a category, then all
 * ancestors have the same right.
 * </ul>
 */
public class CrpCategoryDataController extends BasicDataController {

  private static final Logger LOG = Logger.getLogger(CrpCategoryDataController.class);

  /**
   * @see com.daldator.jcms.BasicDataController#checkWrite(com.daldator.jcms.Data,
   *      int, com.daldator.jcms.Member, boolean, Map)
   */
  @Override
  public ControllerStatus checkWrite(Data d, int mode, Member loggedMember, boolean checkIntegrity,
      Map context) {
    // Only categories get the CRP checks; other data follow the base controller.
    if (!(d instanceof Category)) {
      return super.checkWrite(d, mode, loggedMember, checkIntegrity, context);
    }

    boolean propagationChanged = false;
    boolean typesSettingChanged = false;
    Category target = (Category) d;
    // Mode 0 is creation and mode 1 is update. Any other mode leaves both flags false, so only the
    // integrity check can refuse.
    if (mode == 0) {
      // Creation: just check if there is a change with the default value
      String propagateRightsValue = target.getExtraData("extra.Category.jcmsplugin.categoryrights.propagate-rights");
      // On creation any non-empty value counts as a change, even "false".
      propagationChanged = Util.notEmpty(propagateRightsValue);

      String publishTypesValue = target.getExtraData("extra.Category.jcmsplugin.categoryrights.publish-types");
      typesSettingChanged = Util.notEmpty(publishTypesValue);
    } else if (mode == 1) {
      // Update: check if there is has been a change in the propagate rights extra data
      // if a change occurs, the performer should have the correct right to do
      Category storedCat = channel.getCategory(target.getId());
      String oldPropagationValue = storedCat != null ? storedCat
          .getExtraData("extra.Category.jcmsplugin.categoryrights.propagate-rights") : null;
      String newPropagationValue = target.getExtraData("extra.Category.jcmsplugin.categoryrights.propagate-rights");
      // Null and empty are treated as equal. If the stored category cannot be found, any non-empty
      // new value counts as a change.
      propagationChanged = !Util.isSameContent(Util.getString(oldPropagationValue, ""), Util.getString(newPropagationValue, ""));

      // check if there is has been a change in the allowed types extra data
      // if a change occurs, the performer should have the correct right to do
      String oldPublishTypesValue = storedCat != null ? storedCat.getExtraData("extra.Category.jcmsplugin.categoryrights.publish-types")
          : null;
      String newPublishTypesValue = target.getExtraData("extra.Category.jcmsplugin.categoryrights.publish-types");
      typesSettingChanged = !Util.isSameContent(Util.getString(oldPublishTypesValue, ""), Util.getString(newPublishTypesValue, ""));
    }

    // Here, a unique access check is enough
    if (propagationChanged && (loggedMember == null || !loggedMember.checkAccess("plugins/categoryrights/propagate-rights", context))) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("jcmsplugin.categoryrights.propagate-rights.forbidden", new Object[] { target });
      return status;
    }

    if (typesSettingChanged
        && (loggedMember == null || !loggedMember.checkAccess("plugins/categoryrights/propagate-rights", context))) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("jcmsplugin.categoryrights.publish-types.forbidden", new Object[] { target });
      return status;
    }

    // Access refusals are returned before integrity, so they take precedence over integrity
    // errors.
    if (checkIntegrity) {
      return checkCategoryRightsIntegrity(target, context);
    }

    return ControllerStatus.OK;
  }

  /**
   * Perform category right integrity checking in case the category is under
   * crp. The property key of the error depends on the calling action
   * (explorer move, explorer).
   * 
   * @see CrpCategoryDataController#checkWrite(Data, int, Member, boolean, Map)
   */
  public ControllerStatus checkCategoryRightsIntegrity(Category target, Map context) {

    // Only categories with propagation enabled on themselves or an ancestor are checked.
    if (!CategoryRightsUtils.isPropagateRightsEnabled(target)) {
      return ControllerStatus.OK;
    }

    // Suffix the property key when called from an explorer move or from the
    // explorer
    String actionSuffix = "";
    // A move action takes precedence over the plain explorer suffix.
    if (CrpDataControllerUtils.isExplorerMoveAction(context)) {
      actionSuffix = ".explorer-move";
    } else if (CrpDataControllerUtils.isInExplorer()) {
      actionSuffix = ".explorer";
    }

    // PUBLIC CASE
    // If category is NOT public, then check settings
    // Check: to which global users can be given read/use/manage rights in a
    // public category

    // Check applied READ rights (declared as reader)
    if (!isPublicCategory(target, true)) {
      // A member is accepted as reader if they read an ancestor, manage an ancestor, or administer
      // a workspace on the category chain. The first member that passes none of these is reported.
      if (Util.notEmpty(target.getAuthorizedMemberSet())) {
        for (Member mbr : target.getAuthorizedMemberSet()) {
          // OK for reading if was declared as reader of a parent category
          if ( //
          !isDeclaredReader(target, mbr, true) //
              // OK for reading if manager of a parent category
              && !isDeclaredManager(target, mbr) //
              // OK for reading if admin of a parent workspace
              && !CategoryRightsUtils.isWorkspaceAdmin(mbr, target) //
          ) {
            // ERROR: likely impossible to write this member
            ControllerStatus status = new ControllerStatus();
            status.setProp("jcmsplugin.categoryrights.impossible-mbr-read-rights-assignment" + actionSuffix,
                new Object[] { mbr });
            return status;
          }
        }
      }
      // Groups get no workspace-admin exemption.
      if (Util.notEmpty(target.getAuthorizedGroupSet())) {
        for (Group grp : target.getAuthorizedGroupSet()) {
          // OK for reading if was declared as reader of a parent category
          if ( //
          !isDeclaredReader(target, grp, true) //
              // OK for reading if manager of a parent category
              && !isDeclaredManager(target, grp) //
          ) {
            // ERROR: impossible to write this group
            ControllerStatus status = new ControllerStatus();
            status.setProp("jcmsplugin.categoryrights.impossible-grp-read-rights-assignment" + actionSuffix,
                new Object[] { grp });
            return status;
          }
        }
      }
    }

    // Check applied USE rights (declared as user)

    // If explicitely read by a user, OK to give USE rights : the category is
    // not public anymore at READ level

    if (!isPublicCategory(target, false) && Util.notEmpty(target.getUseMemberSet())) {
      for (Member mbr : target.getUseMemberSet()) {
        // OK for using if was declared as reader of this or a parent category
        if ( //
        !isDeclaredReader(target, mbr, false) //
            // OK for using if manager of a parent category
            && !isDeclaredManager(target, mbr) //
            // OK for using if admin of a parent workspace
            && !CategoryRightsUtils.isWorkspaceAdmin(mbr, target) //
        ) {
          // ERROR: likely impossible to write this member
          ControllerStatus status = new ControllerStatus();
          status.setProp("jcmsplugin.categoryrights.impossible-mbr-use-rights-assignment" + actionSuffix,
              new Object[] { mbr });
          return status;
        }
      }
    }

    // IF the category is NOT public, then manage rights should be restricted
    // to :
    // administrator users and people who can manage this parent category
    // public category means use AND read are globally allowed : so impossible
    // to set manage rights.

    if (!isPublicCategory(target, true) && Util.notEmpty(target.getManagerMemberSet())) {
      for (Member mbr : target.getManagerMemberSet()) {
        // OK for using if was declared as reader of this or a parent category
        if (!isDeclaredReader(target, mbr, false) //
            // OK for using if manager of ancestor
            && !isDeclaredManager(target, mbr) //
            // OK for using if admin of parent workspace
            && !CategoryRightsUtils.isWorkspaceAdmin(mbr, target) //
        ) {
          // ERROR: likely impossible to write this member
          ControllerStatus status = new ControllerStatus();
          status.setProp("jcmsplugin.categoryrights.impossible-mbr-manage-rights-assignment" + actionSuffix,
              new Object[] { mbr });
          return status;
        }
      }
    }

    // WKS Case
    // Find all workspaces of this category and of its ancestors
    Set<Workspace> restrictedWks = null;
    // This collects the workspaces of the category and all its ancestors. The LinkedHashSet keeps
    // the found order and drops duplicates. The set stays null when no category on the chain has a
    // workspace.
    Category currentCat = target;
    while (currentCat != null) {
      Set<Workspace> workspaceSet = CrpWorkspaceListener.getCategoryToWorkspaceSet().get(currentCat);

      if (workspaceSet != null) {
        if (restrictedWks == null) {
          restrictedWks = new LinkedHashSet<>();
        }
        restrictedWks.addAll(workspaceSet);
      }
      currentCat = currentCat.getParent();
    }

    // In private or secret collaborative spaces, rights may only be given to
    // members and groups of the workspace
    if (restrictedWks != null) {
      for (Workspace wks : restrictedWks) {
        // Only private or secret collaborative spaces restrict. The six right sets are checked in
        // order, and the first outsider is reported together with the workspace.
        if (isPrivateOrSecretCS(wks)) {
          // check if authorized members can access
          if (Util.notEmpty(target.getAuthorizedMemberSet())) {
            for (Member mbr : target.getAuthorizedMemberSet()) {
              if (doesNotBelongToWorkspace(mbr, wks)) {
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.categoryrights.restricted-workspace."
                    + "impossible-mbr-read-rights-assignment"
                    + actionSuffix, new Object[] { mbr, wks });
                return status;
              }
            }
          }

          if (Util.notEmpty(target.getUseMemberSet())) {
            for (Member mbr : target.getUseMemberSet()) {
              if (doesNotBelongToWorkspace(mbr, wks)) {
                // ERROR: likely impossible to write this member
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.categoryrights.restricted-workspace."
                    + "impossible-mbr-use-rights-assignment"
                    + actionSuffix, new Object[] { mbr, wks });
                return status;
              }
            }
          }

          if (Util.notEmpty(target.getManagerMemberSet())) {
            for (Member mbr : target.getManagerMemberSet()) {
              if (doesNotBelongToWorkspace(mbr, wks)) {
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.categoryrights.restricted-workspace."
                    + "impossible-mbr-manage-rights-assignment"
                    + actionSuffix, new Object[] { mbr, wks });
                return status;
              }
            }
          }

          if (Util.notEmpty(target.getAuthorizedGroupSet())) {
            for (Group grp : target.getAuthorizedGroupSet()) {
              if (doesNotBelongToWorkspace(grp, wks)) {
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.categoryrights.restricted-workspace."
                    + "impossible-grp-read-rights-assignment"
                    + actionSuffix, new Object[] { grp, wks });
                return status;
              }
            }
          }

          if (Util.notEmpty(target.getUseGroupSet())) {
            for (Group grp : target.getUseGroupSet()) {
              if (doesNotBelongToWorkspace(grp, wks)) {
                // ERROR: likely impossible to write this group
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.categoryrights.restricted-workspace."
                    + "impossible-grp-use-rights-assignment"
                    + actionSuffix, new Object[] { grp, wks });
                return status;
              }
            }
          }

          if (Util.notEmpty(target.getManagerGroupSet())) {
            for (Group grp : target.getManagerGroupSet()) {
              if (doesNotBelongToWorkspace(grp, wks)) {
                ControllerStatus status = new ControllerStatus();
                status.setProp("jcmsplugin.categoryrights.restricted-workspace."
                    + "impossible-grp-manage-rights-assignment"
                    + actionSuffix, new Object[] { grp, wks });
                return status;
              }
            }
          }
        }
      }
    }

    // OK
    return ControllerStatus.OK;
  }

  /**
   * @return <code>true</code> if the given member does not belongs to given
   *         workspace.<br>
   *         If <code>null</code>, returns <code>false</code>
   */
  static boolean doesNotBelongToWorkspace(Member mbr, Workspace wks) {
    // A null member is never reported as an outsider.
    if (mbr == null) {
      return false;
    }
    return !mbr.belongsToWorkspace(wks);
  }

  /**
   * @return <code>true</code> if the given group does not belong to given
   *         workspace.
   */
  static boolean doesNotBelongToWorkspace(Group grp, Workspace wks) {
    // A null group is never reported as an outsider.
    if (grp == null) {
      return false;
    }
    // The group belongs to the workspace if it or one of its parents is a
    // workspace group
    if (wks.getGroupSet().contains(grp)) {
      return false;
    }

    // Each parent is checked recursively. The group is outside only if every parent is outside. A
    // group with an empty parent set is outside, since allMatch on an empty stream is true.
    // Example: G has parent P and P is a workspace group, so G belongs.
    Set<Group> parentSet = grp.getParentSet();
    if (parentSet != null) {
      return parentSet.stream().allMatch(parentGrp -> doesNotBelongToWorkspace(parentGrp, wks));
    }
    return true;
  }

  /**
   * @return <code>true</code> if the workspace is a <i>private</i> or
   *         <i>secret</i> Collaborative Space.
   */
  static boolean isPrivateOrSecretCS(Workspace workspace) {
    if (workspace == null || !workspace.isCollaborativeSpace()) {
      return false;
    }
    Publication cs = workspace.getCollaborativeSpace();
    // If the field is missing, the policy stays "", which is neither private nor secret.
    String accessPolicy = "";
    try {
      accessPolicy = (String) cs.getFieldValue("accessPolicy");
    } catch (NoSuchFieldException ex) {
      // no access policy field: not restricted
    }
    if ("private".equals(accessPolicy)) {
      return true;
    } else if ("secret".equals(accessPolicy)) {
      return true;
    }
    return false;
  }

  /**
   * @see com.daldator.jcms.BasicDataController#afterWrite(com.daldator.jcms.Data,
   *      int, com.daldator.jcms.Member, Map)
   */
  @Override
  public void afterWrite(Data d, int mode, Member loggedMember, Map context) {
    if (!(d instanceof Category)) {
      super.afterWrite(d, mode, loggedMember, context);
      return;
    }

    // if it is an update, check if crp was applied and if it is still the case.
    // If it changed, update pub by pub
    if (mode != 1) {
      return;
    }

    // get previous state
    Category previous = (Category) context.get("Data.previous");
    Category current = (Category) d;

    // Inherited propagation counts on both sides. Only a flip between the two states triggers the
    // costly recomputation.
    boolean wasPropagated = CategoryRightsUtils.isPropagateRightsEnabled(previous);
    boolean isPropagated = CategoryRightsUtils.isPropagateRightsEnabled(current);

    if (wasPropagated != isPropagated) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(JcmsUtil.dataToString(current) + " " + (wasPropagated ? "WAS" : "WAS NOT") + " controlled by CRP, but now "
            + (isPropagated ? "IS" : "IS NOT"));
      }
      updatePublicationsExtendedReadRights(current);
    }
  }

  /**
   * @return <code>true</code> if the category or the parent has no right
   *         settings.
   */
  private boolean isPublicCategory(Category cat, boolean stopAtFirstProceed) {
    // The walk goes up while propagation is still enabled, that is, up to the topmost enabling
    // ancestor. The first category on the way that declares reader members or groups makes the
    // category non-public.
    Category currentCat = stopAtFirstProceed ? cat.getParent() : cat;
    while (CategoryRightsUtils.isPropagateRightsEnabled(currentCat)) {
      if (Util.notEmpty(currentCat.getAuthorizedMemberSet())) {
        return false;
      } else if (Util.notEmpty(currentCat.getAuthorizedGroupSet())) {
        return false;
      }
      currentCat = currentCat.getParent();
    }
    return true;
  }

  /**
   * @return <code>true</code> if the given member has a read rights setting
   *         explicitly set for a member or is a member of a group set as having
   *         read rights on this category or on one of its ancestors. Note: this
   *         methods does not take into account limiting manage right setting.
   */
  static boolean isDeclaredReader(Category cat, Member mbr, boolean fromParent) {
    if (mbr == null) {
      return false;
    }

    // The nearest propagating category that declares any readers decides alone. Example: the
    // parent reads {A} and the grandparent reads {B}, so B is not a declared reader.
    Category currentCat = fromParent ? cat.getParent() : cat;
    while (CategoryRightsUtils.isPropagateRightsEnabled(currentCat)) {
      boolean hasMember = Util.notEmpty(currentCat.getAuthorizedMemberSet());
      if (hasMember && currentCat.getAuthorizedMemberSet().contains(mbr)) {
        return true;
      }
      boolean hasGroups = Util.notEmpty(currentCat.getAuthorizedGroupSet());
      if (hasGroups) {
        for (Group grp : currentCat.getAuthorizedGroupSet()) {
          if (mbr.belongsToGroup(grp)) {
            return true;
          }
        }
      }
      // Readers are declared here but this member is not among them; higher ancestors are not
      // consulted.
      if (hasMember || hasGroups) {
        return false;
      }
      currentCat = currentCat.getParent();
    }

    return false;
  }

  /**
   * @return <code>true</code> if the given member is explicitely set as
   *         manager of a parent category or is member of a group set as having
   *         manage rights on one of the ancestors of this category.
   */
  static boolean isDeclaredManager(Category cat, Member mbr) {
    if (mbr == null) {
      return false;
    }

    // Unlike readers, every propagating ancestor is scanned. A closer manager list does not stop
    // the search.
    Category currentCat = cat.getParent();
    while (CategoryRightsUtils.isPropagateRightsEnabled(currentCat)) {
      // Check if in manager member set
      if (Util.notEmpty(currentCat.getManagerMemberSet()) && currentCat.getManagerMemberSet().contains(mbr)) {
        return true;
      }
      // Check if member of one of the manager groups
      if (Util.notEmpty(currentCat.getManagerGroupSet())) {
        for (Group alloGrp : currentCat.getManagerGroupSet()) {
          if (mbr.belongsToGroup(alloGrp)) {
            return true;
          }
        }
      }

      currentCat = currentCat.getParent();
    }

    return false;
  }

  /**
   * @return <code>true</code> if the given group is a group set as having read
   *         rights on this category or on one of its ancestors.
   */
  static boolean isDeclaredReader(Category cat, Group grp, boolean fromParent) {
    if (grp == null) {
      return false;
    }

    Category currentCat = fromParent ? cat.getParent() : cat;
    while (CategoryRightsUtils.isPropagateRightsEnabled(currentCat)) {
      boolean hasGroups = Util.notEmpty(currentCat.getAuthorizedGroupSet());
      if (hasGroups) {
        for (Group currAllowedGroup : currentCat.getAuthorizedGroupSet()) {
          // A group matches on the same id, or through isAncestor with a reader group.
          if (JcmsUtil.isSameId(currAllowedGroup, grp) || grp.isAncestor(currAllowedGroup)) {
            return true;
          }
        }
      }
      // Reader members also end the walk for groups, just as groups end it for members.
      if (Util.notEmpty(currentCat.getAuthorizedMemberSet()) || hasGroups) {
        return false;
      }
      currentCat = currentCat.getParent();
    }

    return false;
  }

  /**
   * @return <code>true</code> if the given group is a group set as having
   *         manage rights on one of the ancestors of this category.
   */
  static boolean isDeclaredManager(Category cat, Group grp) {
    if (grp == null) {
      return false;
    }

    Category currentCat = cat.getParent();
    while (CategoryRightsUtils.isPropagateRightsEnabled(currentCat)) {
      // Check if one of the manager groups
      if (Util.notEmpty(currentCat.getManagerGroupSet())) {
        for (Group alloGrp : currentCat.getManagerGroupSet()) {
          if (JcmsUtil.isSameId(alloGrp, grp) || grp.isAncestor(alloGrp)) {
            return true;
          }
        }
      }

      currentCat = currentCat.getParent();
    }

    return false;
  }

  /**
   * Recompute the extended read rights for all the DB contents in the given
   * category having explicit read rights, depending on whether they are
   * controlled by CRP.
   */
  @SuppressWarnings("unchecked")
  private void updatePublicationsExtendedReadRights(Category cat) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Update extended read rights settings of all DB publications with explicit read rights in "
          + JcmsUtil.dataToString(cat));
    }

    // Only Content classes stored in the database are scanned.
    for (Class<? extends Publication> clazz : channel.getDBPublicationClassList()) {
      if (!Content.class.isAssignableFrom(clazz)) {
        continue;
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace(" Find all " + clazz.getName() + " with hasNoReadRights=false and update them...");
      }
      PublicationCriteria pubCriteria = new PublicationCriteria(clazz);
      pubCriteria.setCategorySet(Util.getHashSet(new Category[] { cat }));

      // only publications with explicit read rights
      pubCriteria.setCustomCriterion(Restrictions.eq("hasNoReadRights", false));
      Criteria criteria = pubCriteria.buildCriteria(false);

      int count = 0;
      // A forward-only cursor with a fetch size of 100 streams rows instead of loading the whole
      // result into memory.
      ScrollableResults scroll = criteria.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);

      try {
        while (scroll.next()) {
          Publication pub = (Publication) scroll.get(0);
          // false: the scrolled instance is used as is, without looking up a stored copy.
          boolean computedValue = CategoryRightsUtils.isCrpControlledPublication(pub, false);
          if (pub.getExtendedReadRights() != computedValue) {
            if (LOG.isTraceEnabled()) {
              LOG.trace("   " + (computedValue ? "Enable" : "Disable") + " extended read rights for "
                  + JcmsUtil.dataToString(pub));
            }
            pub.setExtendedReadRights(computedValue);
            // A failed update is logged and the scan goes on. count includes failed rows.
            try {
              pub.performUpdate(channel.getDefaultAdmin());
            } catch (Exception e) {
              LOG.warn("updatePublicationsExtendedReadRights: an exception occured while updated pub "
                  + JcmsUtil.dataToString(pub) + " count: " + count, e);
            }
          }
          count++;
          // This logs progress at rows 1000, 2000, and so on.
          if (LOG.isDebugEnabled() && (count % 1000 == 0)) {
            LOG.debug("updatePublicationsExtendedReadRights scroll " + clazz + " : " + count);
          }
        }
      } catch (Exception e) {
        LOG.warn("updatePublicationsExtendedReadRights: an exception occured while scrolling " + clazz + " (count: "
            + count + ")", e);
      } finally {
        // The cursor is closed even after a scan error. A close failure is only logged.
        try {
          scroll.close();
        } catch (Exception e) {
          LOG.warn("updatePublicationsExtendedReadRights: an exception occurred while closing cursor for " + clazz
              + " (count: " + count + ")", e);
        }
      }
    }
  }

}
