package com.daldator.jcmsplugin.categoryrights.controller;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsToastr;
import com.daldator.jcms.context.MessageLevel;
import com.daldator.jcms.handler.CheckRightsHandler;
import com.daldator.jcms.uicomponent.Button;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsManager;
import com.daldator.jcmsplugin.categoryrights.CategoryRightsUtils;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * BasicDataController class for the CategoryRightsManager plugin.
 *
 * <p>This DataController provides capabilities to:</p>
 *
 * <ul>
 *  <li>Set or unset extended read rights of publications controlled by the plugin</li>
 *  <li>Avoid directly building broken assignment of member and group authorized rights
 *   when creating or updating publication
 *    <ul>
 *     <li>Restriction of the available authorized member for a publication based on category assigned to the publication</li>
 *     <li>Restriction of the available authorized group for a publication
 *       based on supergroup hierarchy of the authorized group with a category right assigned publication</li>
 *    </ul>
 *  </li>
 *  <li>Refuse or warn about the removal of all controlled categories of a publication</li>
 * </ul>
 */
public class CrpPublicationDataController extends BasicDataController {

  public static final String DECATEGORIZATION_WARNING_TOASTER_OPTIONS_PROP = "jcmsplugin.categoryrights.decategorization.warning.toaster-options";

  public static final String DECATEGORIZATION_WARNING_PROP = "jcmsplugin.categoryrights.decategorization.warning";
  public static final String DECATEGORIZATION_FORBIDDEN_PROP = "jcmsplugin.categoryrights.decategorization.forbidden";

  /**
   * {@inheritDoc}
   */
  @Override
  public ControllerStatus checkWrite(final Data data, final int access, final Member member, final boolean strict, final Map ctx) {
    if (!(data instanceof Publication)) {
      return ControllerStatus.OK;
    }

    // init
    final Publication pub = (Publication) data;
    pub.prepareUpdateContext(ctx);
    Publication oldPub = Util.isEmpty(ctx) ? null : (Publication) ctx.get("Data.previous");

    final ControllerStatus cs = checkAuthorizedMembersAndGroups(access, member, oldPub, pub, ctx);
    if (cs.hasFailed()) {
      return cs;
    }

    // Checks if user has the right to detach pub from its controlled categories (update operation)
    if (access == 1 && oldPub != null) {

      // The old values
      final boolean oldValue = oldPub.getCategorySet().stream().anyMatch((category) -> hasWorkspaceCategoryWithPropagateRightsEnabled(category, oldPub.getWorkspace()));

      // The new values
      final boolean newValue = pub.getCategorySet().stream().anyMatch((category) -> hasWorkspaceCategoryWithPropagateRightsEnabled(category, pub.getWorkspace()));

      // Checks the difference
      if (oldValue && !newValue) {

        // if the user is not admin his operation is refused and an error message is displayed
        if (member == null || !member.isAdmin(oldPub.getWorkspace())) {
          ControllerStatus forbiddenStatus = new ControllerStatus();
          forbiddenStatus.setProp(DECATEGORIZATION_FORBIDDEN_PROP);
          return forbiddenStatus;
        }
        // else if the user is admin
        else {
          // The warning is displayed after user's operation to let him know that the
          // pub didn't have the same access on all its controlled categories left
          final HttpServletRequest servletReq = this.channel.getCurrentServletRequest();
          if (servletReq != null) {
            String msg = JcmsUtil.glp(channel.getCurrentUserLang(), DECATEGORIZATION_WARNING_PROP);
            if (CheckRightsHandler.canCheckRight(member, pub)) {
              // Generate a "Check Rights" Action Button
              final Button decategorizationButton = new Button.ButtonBuilder().dataAttribute(new DataAttribute() //
                  .addData("data-daldator-modal-url", "admin/checkRights.jsp?data=" + pub.getId()) //
                  .addDaldatorActionData("modal")) //
                  .css("btn btn-default pub-action-checkright") //
                  .label(JcmsUtil.glp(channel.getCurrentUserLang(), "right-info.checker.ctx-menu")) //
                  .build();
              // Append it to the message
              msg = JcmsUtil.glp(channel.getCurrentUserLang(), DECATEGORIZATION_WARNING_PROP) + " " + decategorizationButton.getHtml();
            }

            // Display the warning to the user
            final Map<String, Object> options = Util.json2map(channel.getProperty(DECATEGORIZATION_WARNING_TOASTER_OPTIONS_PROP, ""));
            JcmsContext.addToastrSession(servletReq, new JcmsToastr(MessageLevel.INFO, msg, options));
          }
        }
      }

      return ControllerStatus.OK;
    }

    return ControllerStatus.OK;
  }


  private ControllerStatus checkAuthorizedMembersAndGroups(int access, Member member, Publication oldPub, Publication pub, Map ctx) {

    // Only creation (0) and update (1) are checked
    if (access != 0 && access != 1) {
      return ControllerStatus.OK;
    }

    // If publication is not restricted via Category Rights Plugin, nothing to check.
    if (!CategoryRightsUtils.isCrpControlledPublication(pub)) {
      return ControllerStatus.OK;
    }

    // The used workspace is the old if exists.
    final Workspace ws = oldPub != null ? oldPub.getWorkspace() : pub.getWorkspace();

    // Early return if no workspace does exists
    if (ws == null) {
      return ControllerStatus.OK;
    }

    // Early return if no authorized members and groups are set
    if (Util.isEmpty(pub.getAuthorizedMemberSet()) && Util.isEmpty(pub.getAuthorizedGroupSet())) {
      return ControllerStatus.OK;
    }

    // Build the Set of members and groups authorized by
    // the categories of the publication
    boolean hasControlledCategory = false;
    final Set<Member> authorizedMembers = new HashSet<>();
    final Set<Group> authorizedGroups = new HashSet<>();

    for (Category pubCat : pub.getCategorySet()) {

      // Reset
      Category authorizedMemberAndGroupCategory = null;
      Category useMemberAndGroupCategory = null;
      Category managerMemberAndGroupCategory = null;

      Category cat = pubCat;
      while (CategoryRightsUtils.isPropagateRightsEnabled(cat)) {
        // Init if not already DONE
        if (ws.isWorkspaceCat(cat)) {

          // Looks in this category if there more authorized members and/or group than the parent(s) one.
          if (authorizedMemberAndGroupCategory == null && (Util.notEmpty(cat.getAuthorizedMemberSet()) || Util.notEmpty(cat.getAuthorizedGroupSet()))) {
            authorizedMemberAndGroupCategory = cat;
          }

          // Looks in this category if there more use member and/or group than the parent(s) one.
          if (useMemberAndGroupCategory == null && (Util.notEmpty(cat.getUseMemberSet()) || Util.notEmpty(cat.getUseGroupSet()))) {
            useMemberAndGroupCategory = cat;
          }

          // Looks in this category if there more manager member and/or group than the parent(s) one.
          if (managerMemberAndGroupCategory == null && (Util.notEmpty(cat.getManagerMemberSet()) || Util.notEmpty(cat.getManagerGroupSet()))) {
            managerMemberAndGroupCategory = cat;
          }

        }
        cat = cat.getParent();
      }

      // Does this category control publication right ?
      if (authorizedMemberAndGroupCategory != null) {
        hasControlledCategory = true;
        if (Util.notEmpty(authorizedMemberAndGroupCategory.getAuthorizedMemberSet())) {
          authorizedMembers.addAll(authorizedMemberAndGroupCategory.getAuthorizedMemberSet());
        }
        if (Util.notEmpty(authorizedMemberAndGroupCategory.getAuthorizedGroupSet())) {
          authorizedGroups.addAll(authorizedMemberAndGroupCategory.getAuthorizedGroupSet());
        }
      }

      // Does this category control publication use rights
      if (useMemberAndGroupCategory != null) {
        if (Util.notEmpty(useMemberAndGroupCategory.getUseMemberSet())) {
          authorizedMembers.addAll(useMemberAndGroupCategory.getUseMemberSet());
        }
        if (Util.notEmpty(useMemberAndGroupCategory.getUseGroupSet())) {
          authorizedGroups.addAll(useMemberAndGroupCategory.getUseGroupSet());
        }
      }

      // Does this category control publication manager rights
      if (managerMemberAndGroupCategory != null) {
        if (Util.notEmpty(managerMemberAndGroupCategory.getManagerMemberSet())) {
          authorizedMembers.addAll(managerMemberAndGroupCategory.getManagerMemberSet());
        }
        if (Util.notEmpty(managerMemberAndGroupCategory.getManagerGroupSet())) {
          authorizedGroups.addAll(managerMemberAndGroupCategory.getManagerGroupSet());
        }
      }


    }

    // At this point, if the publication does not have authorized member
    // due to assigned category, the user can set anything he wants on the publication.
    if (!hasControlledCategory) {
      return ControllerStatus.OK;
    }

    // Members authorized on the publication but not by its categories (workspace admins excepted).
    final Set<Member> membersToRemove = Util.subSet(pub.getAuthorizedMemberSet(), authorizedMembers);
    membersToRemove.removeIf((m) -> m.isAdmin(pub.getWorkspace()));
    final String lang = member != null ? member.getLanguage() : channel.getCurrentUserLang();

    if (Util.notEmpty(membersToRemove)) {
      ControllerStatus cs = new ControllerStatus();
      if (CrpDataControllerUtils.isExplorerMoveAction(ctx)) {
        cs.setProp("jcmsplugin.categoryrights.pub.impossible-mbr-read-rights-assignment.explorer-move", Util.join(JcmsUtil.dataArrayToNameArray(membersToRemove.toArray(new Member[membersToRemove.size()]), lang), ","));
      } else {
        cs.setProp("jcmsplugin.categoryrights.pub.impossible-mbr-read-rights-assignment", Util.join(JcmsUtil.dataArrayToNameArray(membersToRemove.toArray(new Member[membersToRemove.size()]), lang), ","));
      }
      return cs;
    }

    // Groups authorized on the publication but not by its categories.
    if (Util.notEmpty(pub.getAuthorizedGroupSet())) {
      Set<Group> groupsToRemove = new HashSet<>(pub.getAuthorizedGroupSet());
      groupsToRemove.removeAll(authorizedGroups);

      // Remove all group ancestor of an authorized group (the publication will inherit all user list of the descendant)

      for (final Group grp : new HashSet<>(groupsToRemove)) {
        for (final Group autorizedGrp : authorizedGroups) {
          if (grp.isAncestor(autorizedGrp)) {
            groupsToRemove.remove(grp);
          }
        }
      }

      if (Util.notEmpty(groupsToRemove)) {
        ControllerStatus cs = new ControllerStatus();
        if (CrpDataControllerUtils.isExplorerMoveAction(ctx)) {
          cs.setProp("jcmsplugin.categoryrights.pub.impossible-grp-read-rights-assignment.explorer-move", Util.join(JcmsUtil.dataArrayToNameArray(groupsToRemove.toArray(new Group[groupsToRemove.size()]), lang), ","));
        } else {
          cs.setProp("jcmsplugin.categoryrights.pub.impossible-grp-read-rights-assignment", Util.join(JcmsUtil.dataArrayToNameArray(groupsToRemove.toArray(new Group[groupsToRemove.size()]), lang), ","));
        }
        return cs;
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * Checks if a publication's category has a CRP plugin controlled category
   * among its parents
   *
   * @param controlledCat The publication's category
   * @param ws The workspace to check
   * @return true if a propagate rights enabled ancestor (or the category itself) belongs to the workspace
   */
  private static boolean hasWorkspaceCategoryWithPropagateRightsEnabled(final Category controlledCat, final Workspace ws) {
    // Early return
    if (controlledCat == null || ws == null) {
      return false;
    }
    Category parentCat = controlledCat;
    while (CategoryRightsUtils.isPropagateRightsEnabled(parentCat)) {
      if (ws.isWorkspaceCat(parentCat)) {
        return true;
      }
      parentCat = parentCat.getParent();
    }

    return false;
  }

  @Override
  public void beforeWrite(Data data, int access, Member member, Map ctx) {
    // init
    if (!(data instanceof Publication)) {
      return;
    }

    final Publication pub = (Publication) data;
    if (pub.isDBData()) {
      boolean pubHasReadRights = !pub.getHasNoReadRights();

      // When the pub is controlled and has read rights
      if (CategoryRightsUtils.isCrpControlledPublication(pub, false) && pubHasReadRights) {
        pub.setExtendedReadRights(true);
      }
      // When the pub is no longer controlled but was before the update
      else if (access == 1 && ctx != null) {
        Publication oldPub = (Publication) ctx.get("Data.previous");

        boolean oldPubHasReadRights = oldPub != null && !oldPub.getHasNoReadRights();

        if (CategoryRightsUtils.isCrpControlledPublication(oldPub, false) && oldPubHasReadRights) {
          pub.setExtendedReadRights(false);
        }
      }
    }

    // On update, when a category of the pub is being deleted, keep its controlled parent category
    if (access == 1 && ctx != null) {

      // Return early if pub status is not 1884
      if (pub.getPstatus() != 1884) {
        return;
      }

      // Category being deleted, flagged in ctx
      Category deletedCategory = (Category) ctx.get("PublicationUpdateForCategoryDelete");

      // If no category was deleted, return
      if (deletedCategory == null) {
        return;
      }

      // Else, check the deleted category and its parent against CRP controlled category & CRP controlled parent cat
      boolean isDelCatACrpControlledCat = CategoryRightsManager.getInstance().isControlledCategory(deletedCategory);
      boolean isDelCatParentACrpControlledCat = CategoryRightsManager.getInstance().isControlledCategory(deletedCategory.getParent());

      // If the deleted category is a CRP controlled category and its parent is a CRP controlled category too
      if (isDelCatACrpControlledCat && isDelCatParentACrpControlledCat) {

        // then we add the parent category of the deleted one
        pub.addCategory(deletedCategory.getParent());
      }
    }
  }
}
