package com.daldator.jcmsplugin.collaborativespace.guest.handler;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountsConstants;
import com.daldator.util.Util;

import generated.EditGuestRequestHandler;
import generated.GuestRequest;

import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ContextualHandler allowing to create Guest or GuestRequest depending on the
 * handler configuration. The handler should extend this class to bring the
 * canPerform and canRequest methods.
 */
public abstract class AbstractGuestHandler extends EditGuestRequestHandler implements GuestAccountsConstants {
  
  private static final Logger LOGGER      = Logger.getLogger(AbstractGuestHandler.class);
  
  /** The manager for sharedWorkspaces - GuestAccounts. */
  protected static final GuestAccountManager MANAGER          = GuestAccountManager.getInstance();
  
  public static final String      SRC_WORKSPACE_ID_PARAM = "wsSrcId";
  protected String                wsSrcId           = null;
  
  /**
   * List of Default Groups Id to create guest accounts in.
   */
  protected String[]              collabGroupId     = new String[0];
  public static final String      COLLAB_GROUPS_ID_PARAM = "collabGroupId";
  
  /** Cached list of Workspace for which the {@link #loggedMember} can signup. */
  protected Set<Workspace>        signupWorkspaceSet = null;
  
  /** The boolean checking if the handler can do the operation. */
  private boolean                 canPerform;
  /** 
   * The boolean checking if the handler can request the operation.
   * At least one of this boolean should be set to true, to authorize the selection of groups.
   */
  private boolean                 canRequest;
  
  /**
   * The rights are read once, just after super.init(), and stored. validateMember uses these
   * stored values, so later changes to the member or to wsSrcId during the same request are not
   * seen.
   */
  @Override
  protected void init() {
    super.init();
    canPerform = canPerform();
    canRequest = canRequest();
  }
  
  /**
   * Set collabGroupId from members of Filtered Workspace is needed
   */
  protected void initGroups() {
    // not if already set
    if (Util.notEmpty(getCollabGroupId())) {
      // A group list that was already supplied always wins over the workspace default.
      return;
    }
    // only if it is in the signup process
    if (!isSignupCtxWorkspace()) {
      // Default groups are only derived when wsSrcId names a workspace the logged member may sign
      // up from.
      return;
    }
    
    // When no default group is returned, collabGroupId keeps its current value, which starts as an
    // empty array.
    String defaultGroup = MANAGER.getDefaultGroup(wsSrcId, getLoggedMember());
    if (defaultGroup != null) {
      setCollabGroupId(new String[] { defaultGroup });
    }
    
  }
  
  /**
   * Indicates if the logged member can perform the operation directly.
   */
  protected abstract boolean canPerform();
  
  /**
   * Indicates if the logged member can request the operation.
   */
  protected abstract boolean canRequest();
  
  /**
   * Set the groups in which the guest has to be created to the publication.
   */
  protected void setGroups(Publication publication) {
    // The publication must be a GuestRequest, otherwise this cast throws ClassCastException.
    MANAGER.setHandlerGroups(this, (GuestRequest) publication, getCollabGroupId());
  }
  
  @Override
  public boolean isFieldEdition(String field) {
    // do not display the group as a field
    // the handler setGroups method only make it available for handlers
    if ("groups".equals(field)) {
      // Groups are never edited as a form field. They come from collabGroupId through setGroups.
      return false;
    }
    return super.isFieldEdition(field);
  }
  
  @Override
  public boolean validateMember() throws IOException {
    if (!super.validateMember()) {
      return false;
    }
    // A member passes if it may either perform the operation directly or request it. Only when
    // both are false is it rejected.
    if (!canPerform && !canRequest) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("LoggedMember cannot perform neither request for the requested operation.");
      }
      return false;
    }
    return true;
  }
  
  /**
   * @param collabGroupId the default guest account groups to set.
   */
  public void setCollabGroupId(String[] collabGroupId) {
    // The raw input is never stored. It always goes through cleanGroups for the logged member.
    this.collabGroupId = MANAGER.cleanGroups(collabGroupId, getLoggedMember());
  }
  
  /**
   * The list of Groups that will be used to instantiate the Guest account
   * member. These groups should be groups of roles available for the Filtered
   * Workspace.
   * 
   * @return the default groups for Guest accounts members
   */
  public String[] getCollabGroupId() {
    return collabGroupId;
  }
  
  /**
   * Test if the handler is called in a Guest signUp context. The context is
   * fetch in the wsSrcId. If the ctx is not provided, then it is not a signup
   * context.
   */
  private boolean isSignupCtxWorkspace() {
    // A null or empty wsSrcId means there is no signup context, so the workspace set is not
    // computed.
    if (Util.isEmpty(wsSrcId)) {
      return false;
    }
    // wsSrcId is matched by ID against the IDs of the signup workspaces.
    return JcmsUtil.dataCollectionToIdList(getSignupWorkspaceSet(getLoggedMember())).contains(wsSrcId);
  }
  
  /**
   * The Workspace in which the Guest account should be created, fetched from
   * wsSrcId.
   * 
   * @return the workspace to add the guest account inside.
   */
  protected Workspace getFilteredWorkspace() {
    // Callers in this package check the result for null before using it.
    return channel.getWorkspace(wsSrcId);
  }
  
  /**
   * Return the set of workspaces from which {@code member} can signup.
   * The result is cached after the first call.
   */
  public Set<Workspace> getSignupWorkspaceSet(Member member) {
    // After the first call, the cached set is returned whatever member is passed in.
    if (signupWorkspaceSet == null) {
      signupWorkspaceSet = MANAGER.getSignupWorkspaceSet(member, false, false);
    }
    return signupWorkspaceSet;
  }
  
  public void setWsSrcId(String wsSrcId) {
    this.wsSrcId = wsSrcId;
  }
  
  public String getWsSrcId() {
    return wsSrcId;
  }

}
