package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.JPortal;

import org.apache.log4j.Logger;

/**
 * Static helpers. Null inputs give null or false rather than an exception.
 */
public final class CSJPortalUtils {

  private static final Logger LOGGER = Logger.getLogger(CSJPortalUtils.class);

  private CSJPortalUtils() {
    // private
  }

  /**
   * Returns the {@link JPortal} of the collaborative space the specified
   * {@code workspace} belongs to
   *
   * @param workspace
   *          the current workspace. May be {@code null}
   * @return the {@link JPortal} of the collaborative space the specified
   *         {@code workspace} belongs to. Returns {@code null} if the specified
   *         {@code workspace} is {@code null}. Returns {@code null} if there is
   *         no collaborative space matching the specified {@code workspace}
   */
  public static JPortal getJPortal(final Workspace workspace) {
    if (workspace == null) {
      return null;
    }
    final CollaborativeSpace clbSpace = CSManager.getInstance().getCollaborativeSpace(workspace);
    // The workspace may belong to no collaborative space; the overload then receives null and
    // returns null.
    return getJPortal(clbSpace);
  }

  /**
   * Returns the specified {@link JPortal}
   *
   * @param clbSpace
   *          the collaborative space
   * @return the {@link JPortal} of the specified {@code collaborativeSpace}.
   *         Return {@code null} if the specified {@code collaborativeSpace} is
   *         {@code null}.
   */
  public static JPortal getJPortal(final CollaborativeSpace clbSpace) {
    if (clbSpace == null) {
      return null;
    }
    CollaborativeSpaceJPortalResolver resolver = new CollaborativeSpaceJPortalResolver(clbSpace);
    // Uses the same resolver as CSJPortalActionsHandler, so both resolve the same JPortal for a
    // space.
    return (JPortal) resolver.resolve();
  }

  /**
   * Returns the url of the {@code doCollaborativeSpaceJPortalModelModal.jsp}
   *
   * The page is used to synchronise or unsynchronise a {@link JPortal} related
   * to a collaborative space
   *
   * @param clbSpace
   *          the collaborative space
   * @return the url of the modal page {@code doCollaborativeSpaceJPortalModelModal.jsp}
   *         Returns {@code null} if the specified {@code collaborativeSpace} is
   *         {@code null}.
   */
  public static String getJPortalSyncModalUrl(final CollaborativeSpace clbSpace) {
    if (clbSpace == null) {
      return null;
    }
    // The id is passed as a one-element array, the shape request parameters take. The returned URL
    // is relative.
    return URLUtils.buildUrl("plugins/CollaborativeSpacePlugin/jsp/portal/doCollaborativeSpaceJPortalModelModal.jsp", Util.getHashMap("collaborativeSpaceId", new String[] { clbSpace.getId() }));
  }

  /**
   * Returns {@code true} if the current logged membre can edit the
   * {@link JPortal} the specified {@link Workspace} belongs to
   *
   * @param ws
   *          the workspace. May be {@code null}
   * @param loggedMember
   *          the logged member. May be {@code null}
   * @return {@code true} if the {@code loggedMember} is admin of the specified
   *         {@code workspace} or global admin, otherwise returns {@code false}
   */
  public static boolean canEditJPortal(final Workspace ws, final Member loggedMember) {
    if (null == loggedMember) {
      return false;
    }
    // Both admins of ws and global admins may edit. ws is passed through unchecked, so a null ws
    // relies on isAdmin's own handling.
    return loggedMember.isAdmin(ws) || loggedMember.isAdmin();
  }

}
