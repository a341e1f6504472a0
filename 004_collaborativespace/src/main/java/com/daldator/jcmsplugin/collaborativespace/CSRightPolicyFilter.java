package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.selector.AdministratedWorkspaceSelector;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Right Policy Implementation Filter for the plugin.
 */
public class CSRightPolicyFilter extends BasicRightPolicyFilter {
  
  private static final Logger logger = Logger.getLogger(CSRightPolicyFilter.class);

  /**
   * The channel is captured once when the filter is built.
   */
  private final Channel channel = Channel.getChannel();
  
  /**
   * Tells whether the read rights must be checked for the publications of the criteria:
   * true when no workspace is given or when it is a non public collaborative space
   */
  public boolean callCanBeReadBy(PublicationCriteria criteria) {
    if (criteria == null) {
      return false;
    }
    
    Class<?> pubClass = criteria.getPubClass();

    if (pubClass == null) {
      return false;
    }
    
    if (!Publication.class.isAssignableFrom(pubClass)) {
      return false;
    }
    
    // With no workspace in the criteria, read rights are checked on every publication.
    Workspace ws = channel.getWorkspace(criteria.getWorkspaceId());
    
    if (ws == null) {
      return true;
    }

    CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(ws);
    // Only non-public collaborative spaces need per-publication read checks.
    return cs != null && !CSHelper.isPublic(cs);
  }
  
  /**
   * A publication is readable when its tree parent is readable, or when its main or any attached
   * workspace allows it. pub must not be null.
   */
  public boolean canBeReadBy(boolean result, Publication pub, Member member, boolean direct) {
    if (!result) {
      return result;
    }
    
    // check tree first
    Publication treeParent = (Publication) pub.getTreeParent();
    
    if ((treeParent != null) && treeParent.canBeReadBy(member, direct)) {
      return true;
    }
    
    // Initial workspace
    if (checkWorkspace(pub, member, pub.getWorkspace())) {
      return true;
    }
    
    // Shared workspaces
    if (pub.getAttachWorkspaceSet() != null) {
      for (Workspace otherWs: pub.getAttachWorkspaceSet()) {
        if (checkWorkspace(pub, member, otherWs)) {
          return true;
        }
      }
    }
    
    // Reached only when every workspace is a non-public, non-model collaborative space the member
    // cannot reach, so a true default result is overridden.
    return false;
  }

  /**
   * Check whether the publication is allowed considering this workspace
   * @param pub
   * @param member
   * @param ws
   * @return true if the member may read the publication in this workspace
   */
  private boolean checkWorkspace(Publication pub, Member member, Workspace ws) {
    // Non-collaborative, public and model workspaces are checked before the null member test, so
    // anonymous users can read in them.
    CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(ws);
    // Non Collaborative Space
    if (cs == null) {
      return true;
    }
    
    // Public Collaborative Space
    if (CSHelper.isPublic(cs)) {
      return true;
    }
    
    // Model can be seen by everybody
    if (cs.getWorkspace().isModel()) {
      return true;
    }
    
    if (member == null) {
      return false;
    }
    
    // Portal elements in a private space, and the workspace-only check (null pub), pass for any
    // logged member. Everything else requires membership or workspace admin rights.
    if ((pub instanceof PortalElement || pub == null) && CSHelper.isPrivate(cs)) {
      return true;
    } else {
      return member.isAdmin(ws) || member.belongsToWorkspace(ws);
    }
  }
  
  public boolean canBeReadBy(boolean result, Category cat, Member member, boolean read, boolean recurse) {
    if (!result) { // do not override result
      return result;
    }
    
    // Typologies are global
    if (CSManager.getInstance().isTypology(cat)) {
      // Typologies keep the incoming result.
      return result;
    }
    
    // With recurse set, the lookup climbs parent categories until a space is found.
    final CollaborativeSpace cs = findCollaborativeSpace(cat, recurse);
    
    // If category is linked to a non public collaborative space
    if (cs != null && !CSHelper.isPublic(cs)) {
      if (member == null) {
        return false;
      } else {
        Workspace ws = cs.getWorkspace();
        // Member must be admin or member of the workspace
        if (member.isAdmin(ws) || member.belongsToWorkspace(ws)) {
          return true;
        } else {
          // Or belong to a sub workspace under this category
          return belongsToSubWorkspace(member, cat, cs);
        }
      }
    } else {
      return true;
    }
  }

  public boolean canBeReadBy(boolean result, Workspace ws, Member member) {
    // Global admins and anonymous users keep the incoming result. Others go through the workspace
    // check with a null publication.
    if (result && member != null && ws != null && !member.isAdmin()) {
      return checkWorkspace(null, member, ws);
    }
    return result;
  }
  
  /**
   * Checks if the member belongs to a sub workspace of the collaborative space cs
   * whose root category is cat
   * @param m the member to test
   * @param cat the root category to search as parent
   * @param cs the collaborative space to search in
   * @return true if m is in a Sub workspace with category = cat as the root category
   */
  private boolean belongsToSubWorkspace(Member m, Category cat, PortalInterface cs) {
    if (!(cs instanceof CollaborativeSpace)) {
      throw new IllegalArgumentException("cs must be of type CollaborativeSpace");
    }
    CollaborativeSpace collaborativeSpace = (CollaborativeSpace) cs;
    CSManager csm = CSManager.getInstance();
    // first check the category
    if (!cat.equals(csm.getRootCategory(collaborativeSpace))) {
      return false;
    }
    // then check a sub workspace
    Set<Workspace> subCollaborativeSpaceSet = csm.getAccessibleSubWorkspaceSet(collaborativeSpace.getWorkspace(), m, false);
    if (Util.isEmpty(subCollaborativeSpaceSet)) {
      return false;
    }

    // check membership
    for (Workspace subWs : subCollaborativeSpaceSet) {
      // nominal case
      if (m.belongsToWorkspace(subWs) || m.isAdmin(subWs)) {
        // The sub workspace's root category must descend from cat. Each accessible sub workspace
        // is expected to have a collaborative space.
        if (csm.getRootCategory(csm.getCollaborativeSpace(subWs)).hasAncestor(cat)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * @param cat the starting point of the search
   * @param recurse
   * @return the collaborative space which cat belongs to else null if cat belongs to
   *         no collaborative space
   */
  private CollaborativeSpace findCollaborativeSpace(Category cat, boolean recurse) {
    // The collaborative space is stored as extra info of its category
    CollaborativeSpace cs = (CollaborativeSpace) cat.getExtraInfo("CollaborativeSpaceID");
    if (cs != null) {
      return cs;
    }
    
    // recurse continues only if there is a parent until it reaches channel's root category
    if (!recurse) {
      return null;
    }
    
    Category parent = cat.getParent();
    // Recurse continues while we have parent
    if (parent != null && parent != channel.getRootCategory()) {
      return findCollaborativeSpace(parent, recurse);
    } else {
      return null;
    }
  }
  
  /**
   * Lets members who can manage the services or the settings of the publication's
   * workspace in the current request work on it.
   */
  public boolean canWorkOn(boolean result, Publication pub, Member user) {
    // Only grants access, never revokes a true result. Without a current servlet request, as on
    // background threads, nothing is granted.
    if (pub != null && user != null && !result) {
      
      HttpServletRequest request = channel.getCurrentServletRequest();
      if (request == null) {
        return result;
      }
 
      final CSManager csManager = CSManager.getInstance();
      final Workspace wsToWork = pub.getWorkspace();

      // Service management is checked before settings management, and either one grants access.
      boolean canManageCSServicesAll = csManager.canManageCSServices(request, user, wsToWork);
      if (canManageCSServicesAll) {
        
        if (logger.isDebugEnabled()) {
          logger.debug(
              "LoggedMember [" + user + " (" + JcmsUtil.getId(user) + ")]"
              + " has ACL_WS_SERVICES, and the custom request attribute Flag has been found"
              + " > return canWorkOn=true");
        }
        
        return canManageCSServicesAll;
      }
      
      boolean canManageCSSettings = csManager.canManageCSSettings(request, user, wsToWork);
      if (canManageCSSettings) {
        
        if (logger.isDebugEnabled()) {
          logger.debug(
              "LoggedMember [" + user + " (" + JcmsUtil.getId(user) + ")]"
              + " has ACL_WS_SETTINGS, and the custom request attribute Flag has been found"
              + " > return canWorkOn=true");
        }
        
        return canManageCSSettings;
      }
      
      return false;
    }
    
    return result;
  }

  /**
   * A CS can only be updated by members allowed by {@link CSManager#canManageCSSettings(Member, Workspace)}
   */
  public boolean canUpdateOther(boolean result, Member mDoing, Data object) {
    // For collaborative spaces the incoming result is replaced entirely, so this can grant as well
    // as revoke.
    if (!(object instanceof CollaborativeSpace)) {
      return result;
    }

    return CSManager.getInstance().canManageCSSettings(mDoing, ((CollaborativeSpace) object).getWorkspace());
  }
  
  /**
   * When only collaborative spaces are targeted, only members belonging to one of them
   * are allowed to publish user contents.
   */
  public boolean canPublish(boolean result, Member user, Class clazz, Set workspaceSet) {
    // Only narrows a true result, and only for user contents published into collaborative spaces
    // alone.
    if (!result || clazz == null) {
      return result;
    }

    if (!UserContent.class.isAssignableFrom(clazz)) {
      if (logger.isDebugEnabled()) {
      }
      return result;
    }
    
    if (Util.isEmpty(workspaceSet)) {
      if (logger.isDebugEnabled()) {
        logger.debug("workspaceSet is empty. Return default internal canPublish: " + result);
      }
      return result;
    }
    
    // Case where user can publish somewhere else than in a Collaborative Space
    boolean csEmpty = true;
    boolean wsEmpty = true;
    // Raw set: every element must be a Workspace or the cast fails with ClassCastException.
    for (Workspace ws: (Set<Workspace>) workspaceSet) {
      if (ws.isCollaborativeSpace()) {
        csEmpty = false;
      } else {
        wsEmpty = false;
      }
    }

    // A single non-collaborative workspace in the set keeps the default result.
    if (!wsEmpty) {
      if (logger.isDebugEnabled()) {
        logger.debug(
            "workspaceSet does contain a Workspace (non CollaborativeSpace). Return default internal canPublish: "
                + result);
      }
      return result;
    }
    
    if (csEmpty) {
      if (logger.isDebugEnabled()) {
        logger.debug(
            "workspaceSet does not contain any CollaborativeSpace. Return default internal canPublish: "
                + result);
      }
      return result;
    }
    
    boolean canPublish = false;
    // True when the user belongs to at least one collaborative space of the set. For example, in
    // {csA, csB} a member of csB only may publish. user must not be null here.
    for (Workspace workspace : (Set<Workspace>) workspaceSet) {
      if (workspace.isCollaborativeSpace()) {
        if (user.belongsToWorkspace(workspace)) {
          if (logger.isDebugEnabled()) {
            logger.debug("[" + user + " (" + JcmsUtil.getId(user) + ")] belongs to workspace [" + workspace + " (" + JcmsUtil.getId(workspace) + ")]"
                + ", thus he should be able to publish Clazz \"" + clazz + "\"");
          }
          canPublish = true;
          break;
        }
      }
    }
    return canPublish;
  }

  /**
   * Typologies can be used by members who can access workspace administration
   * or who administrate a workspace
   */
  public boolean canUseCategory(boolean read, Member mDoing, Category cat, boolean read2, boolean admin) {
    // check that cat is typology
    if (read) {
      return read;
    }
    if (!CSManager.getInstance().isTypology(cat)) {
      return read;
    }
    
    if (mDoing.checkAccess("admin/work/workspace", null)) {
      return true;
    }
    
    AdministratedWorkspaceSelector selector = new AdministratedWorkspaceSelector(mDoing);
    // Scans every workspace of the channel on each call.
    if (Util.notEmpty(JcmsUtil.select(channel.getDataSet(Workspace.class), selector, null))) {
      return true;
    }
    
    return read;
  }
}
