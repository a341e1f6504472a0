package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Restrictions;

/**
 * MicroBloggingManager
 */
public class MicroBloggingManager implements DBConstants {

  /**
   * Convenient channel.
   */
  private Channel channel = Channel.getChannel();

  private static final String                MICROBLOGGING_DEFAULT_WORKSPACE_PROP = "jcmsplugin.esn.microblogging.Workspace";

  //
  // Singleton implementation
  //

  private static final MicroBloggingManager SINGLETON = new MicroBloggingManager();

  private MicroBloggingManager() {
    init();
  }

  public static MicroBloggingManager getInstance() {
    return SINGLETON;
  }

  /**
   * Called by constructor.
   * <p>
   * Use this method to initialize your manager.
   */
  private void init() {
  }

  /**
   * Cached MicroBlogging concrete class, resolved by {@link #getMicroBloggingClass()}
   */
  private static Class<Publication> microBloggingClass = null;

  /**
   * Resolved lazily and cached. If generated.MicroBlogging is missing, a warning is logged and
   * null is returned, and the lookup runs again on the next call.
   */
  @SuppressWarnings("unchecked")
  public static Class<Publication> getMicroBloggingClass() {
    if (microBloggingClass == null) {
      try {
        microBloggingClass = (Class<Publication>) Channel.getChannel().getClass("generated.MicroBlogging");
      } catch (ClassNotFoundException e) {
        PluginManager.getPluginManager().getPlugin("ESNPlugin").getLogger().warn("generated.MicroBlogging not found: " + e.getMessage());
      }
    }
    return microBloggingClass;
  }

  /**
   * Uses the configured workspace id. An unset or unknown id falls back to the channel's default
   * workspace.
   */
  public Workspace getMicroBloggingWorkspace() {
    String wId = channel.getProperty(MICROBLOGGING_DEFAULT_WORKSPACE_PROP, "");
    Workspace ws = channel.getWorkspace(wId);
    if (ws == null) {
      ws = (Workspace) channel.getDefaultWorkspace();
    }
    return ws;
  }

  /**
   * Find the MicroBlogging workspace to be used given the preferred workspace <i>ws</i>.
   * <p>
   * The MicroBlogging workspace is <i>ws</i> if it is a collaborative space, otherwise it is the default MicroBlogging workspace configured for this channel
   * (see {@link MicroBloggingManager#MICROBLOGGING_DEFAULT_WORKSPACE_PROP}). If the default microblogging workspace is not defined then the default workspace is used.
   * 
   * @param ws Preferred MicroBlogging worksapce
   * @return The MicroBlogging workspace
   */
  public Workspace getMicroBloggingWorkspace( Workspace ws ) {
    return (ws != null && ws.isCollaborativeSpace()) ? ws : getMicroBloggingWorkspace();
  }
  
  /**
   * Returns the workspace where the member may publish a microblogging, or null. Returns null when
   * mbWorkspace or member is null.
   */
  public Workspace getPublishingMicroBloggingWorkspace(boolean hasAuthenticatedMember, Workspace mbWorkspace, Member member) {
    if (mbWorkspace == null || member == null) {
      return null;
    }

    // When the configured workspace is itself collaborative, a member who can publish the class
    // nowhere gets null.
    if (getMicroBloggingWorkspace().isCollaborativeSpace() && !member.canPublishSome(getMicroBloggingClass())) {
      return null;
    }
    
    // A guest is always treated as unauthenticated, whatever the caller passed.
    if (member.isGuest()) {
      hasAuthenticatedMember = false;
    }
    
    // Without an authenticated member, a collaborative workspace is used only if the member can
    // publish there. Otherwise null is returned, with no fallback.
    if (!hasAuthenticatedMember && mbWorkspace.isCollaborativeSpace() && member.canPublish(getMicroBloggingClass(), mbWorkspace)) {
      return mbWorkspace;
    }
    
    if (!hasAuthenticatedMember && mbWorkspace.isCollaborativeSpace()) {
      return null;
    }
    
    // In every other case only the configured workspace is tried.
    Workspace ws = getMicroBloggingWorkspace();
    if (member.canPublish(getMicroBloggingClass(), ws)) {
      return ws;
    }
    
    return null;
  }

  /**
   * Latest microblogging by m, newest cdate first, limited to one result and seen as m. Returns
   * null when there is none.
   */
  public AbstractMicroBlogging getLastMicroBlogging(Member m) {
    if (m == null) {
      return null;
    }

    PublicationCriteria pc = new PublicationCriteria(AbstractMicroBlogging.class);
    pc.setCustomCriterion(Restrictions.eq("authorId", m.getId()));
    pc.setMember(m);
    pc.setOrder("cdate");
    pc.setMaxResults(1);
    pc.setAscendingOrder(false);
    
    return ((AbstractMicroBlogging) Util.getFirst(HibernateUtil.queryPublication(pc).getResultList()));
  }

  public AbstractMicroBlogging getLastMicroBlogging(Member m, Member authenticatedMember) {
    if (authenticatedMember == null || m == null) {
      return null;
    }

    // Adding the configured workspace to a copy leaves the member's own set untouched.
    Set<Workspace> permittedWorkspaceSet = new HashSet<Workspace>(authenticatedMember.getWorkspaceSet());
    Set<Workspace> workspaceSet = new HashSet<Workspace>();
    permittedWorkspaceSet.add(getMicroBloggingWorkspace());
    
    // Collaborative spaces are excluded, so only statuses from non-collaborative workspaces can be
    // returned.
    for (Workspace ws : permittedWorkspaceSet) {
      if (ws.isCollaborativeSpace()) {
        continue;
      }
      
      workspaceSet.add(ws);
    }
    
    // Return null if user is not permitted to view any MicroBlogging.
    if (Util.isEmpty(workspaceSet)) {
      return null;
    }
    
    List<String> workspaceIdList = JcmsUtil.dataCollectionToIdList(workspaceSet);
    
    PublicationCriteria pc = new PublicationCriteria(AbstractMicroBlogging.class);
    pc.setCustomCriterion(HibernateUtil.buildAndCriterion(
        HibernateUtil.buildInCriterion("workspaceId", workspaceIdList),
        Restrictions.eq("authorId", m.getId())));
    
    // Results are filtered as the authenticated member sees them, not as m.
    pc.setMember(authenticatedMember);
    pc.setOrder("cdate");
    pc.setMaxResults(1);
    pc.setAscendingOrder(false);
    
    return ((AbstractMicroBlogging) Util.getFirst(HibernateUtil.queryPublication(pc).getResultList()));
  }

  public boolean canMicroBlog(Member m) {
    return canMicroBlog(m, getMicroBloggingWorkspace());
  }

  /**
   * ws is first resolved, so a null or non-collaborative ws is replaced by the configured
   * workspace. The checks then run in order: channel writes enabled, workspace open, type allowed
   * in the workspace, and member allowed to publish.
   */
  public boolean canMicroBlog(Member m, Workspace ws) {
    if (m == null) {
      return false;
    }

    ws = getMicroBloggingWorkspace(ws);

    // Check current channel write
    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    // Check workspace lock
    if (ws.isClosed()) {
      return false;
    }

    // Check workspace type
    Class microBloggingClass = getMicroBloggingClass();
    if (!ws.canPublish(microBloggingClass)) {
      return false;
    }

    // Check authorisation to publish
    if (!m.canPublish(microBloggingClass, ws)) {
      return false;
    }

    // The member can micro-blog
    return true;
  }
}
