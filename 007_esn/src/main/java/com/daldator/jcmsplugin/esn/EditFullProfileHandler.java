/*
 * Processes one form that edits a member's account, profile and categories together by delegating
 * to three sub-handlers supplied through setters. Unless the form is cancelled, processAction
 * first calls initFormHandlers. That call picks the target member, puts the profile and categories
 * handlers in create or update mode depending on whether the data exists, and forces the member as
 * their author. It then runs validate on the member, profile and categories handlers in that
 * order, stopping at the first failure, and redirects. The remaining methods serve the edit
 * panels: open tab, per-tab extra-data fields, and visibility or right checks for the delegation,
 * manager and assistant sections.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.authentication.handlers.DelegationAuthenticationHandler;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.EditMemberCategoriesHandler;
import generated.EditMemberProfileHandler;
import generated.MemberCategories;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Form handler to edit User / User Profile / User Profile Categories
 */
public class EditFullProfileHandler extends EditDataHandler {

  private static final Logger LOGGER = Logger.getLogger(EditFullProfileHandler.class);

  // //////////////////////////////////////////////////////////////////////////////
  //
  // Form handlers for the different parts
  //
  // //////////////////////////////////////////////////////////////////////////////

  protected Member member;
  /**
   * The sub-handlers must be set before processAction, since initFormHandlers uses profileFH and
   * categoriesFH without null checks.
   */
  protected EditMemberHandler memberFH;
  protected EditMemberProfileHandler profileFH;
  protected EditMemberCategoriesHandler categoriesFH;

  /**
   * Category ids handed to categoriesFH on every initFormHandlers call; null if the setter is
   * never called.
   */
  protected String[] categoriesFH_cids;

  @Override
  public boolean processAction() throws IOException {
    // Cancel redirects without initialising or touching the sub-handlers.
    if (opCancel) {
      sendRedirect(redirect);
      return true;
    }

    // Must run before validation because it decides create or update mode and the forced author.
    initFormHandlers();

    if (!memberFH.validate()) {
      return false;
    }

    if (!profileFH.validate()) {
      return false;
    }
    // Categories are validated only when canWorkOnMemberCategories allows it; otherwise that part
    // is skipped and the form still succeeds.
    if (canWorkOnMemberCategories() && !categoriesFH.validate()) {
      return false;
    }

    sendRedirect(redirect);
    return true;
  }

  /**
   * Returns the member's extra-data keys in the chosen scope ("extradb." when dbData, else
   * "extra.") that none of the four tabs shows. For example, a key "extra.Member.foo" is excluded
   * when a tab lists "extra.Member.foo.jsp".
   */
  public Set<String> backupedExtraDataSet(boolean dbData) {
    // Data can be in a temporary status when refreshing the page
    if (member.isDBData() && !dbData) {
      // A DB member asked for non-DB extra data yields an empty set.
      return Collections.emptySet();
    }

    // Don't need of already managed data
    String[] tabs = new String[] {
        "info",
        "account",
        "address",
        "presentation",
    };

    // Short cut in order to not handle specific processing
    if (dbData && Util.isEmpty(member.getExtraDBDataMap())) {
      return Collections.emptySet();
    } else if (!member.isDBData() && !dbData && Util.isEmpty(member.getExtraDataMap())) {
      return Collections.emptySet();
    }

    Set<String> tabExtraData = new HashSet<String>();
    for (String tab : tabs) {
      // getExtraDataSet appends ".jsp" to keys that have a JSP property, so the suffix is stripped
      // back to match the data map keys.
      for (String key : getExtraDataSet(tab)) {
        // Inherit from JCMS the jsp/property map
        if (key.endsWith(".jsp")) {
          // substringBefore cuts at the first ".jsp", so a key containing it twice keeps only the
          // leading part.
          String realKey = StringUtils.substringBefore(key, ".jsp");
          tabExtraData.add(realKey);
        } else {
          tabExtraData.add(key);
        }
      }
    }

    Set<String> keys = dbData ? member.getExtraDBDataMap().keySet() : member.getExtraDataMap().keySet();

    Set<String> extraDataTab = new HashSet<String>();
    for (String key : keys) {

      // Two different scopes
      String prefix = dbData ? "extradb." : "extra.";
      // Keys of the other scope are ignored.
      if (!key.startsWith(prefix)) {
        continue;
      }

      if (!tabExtraData.contains(key)) {
        extraDataTab.add(key);
      }
    }

    return extraDataTab;
  }

  protected void initFormHandlers() {
    ESNManager esnMgr = ESNManager.getInstance();

    // A member set through setMid wins; if none was set, or the id was not found, the logged
    // member is edited.
    if (this.member == null) {
      this.member = getLoggedMember();
    }

    // Init Member Profile / Categories data to update

    // profileFH
    if (esnMgr.getMemberProfile(this.member) == null) {
      // A profile that does not exist yet is created with the member's full name as its title.
      profileFH.setTitle(new String[] {
        this.member.getFullName()
      });
      profileFH.setOpCreate("true");
    } else {
      profileFH.setOpUpdate("true");
    }
    // Forcing the author makes the profile belong to the edited member rather than to whoever
    // submits the form.
    profileFH.setAuthorForced(true, this.member);

    // categoriesFH
    MemberCategories memberCategories = esnMgr.getMemberCategories(this.member);

    if (memberCategories == null) {
      categoriesFH.setTitle(new String[] {
        esnMgr.getMemberCategoriesTitle(this.member, getUserLang())
      });
      categoriesFH.setOpCreate("true");
    } else {
      categoriesFH.setOpUpdate("true");
    }
    categoriesFH.setAuthorForced(true, this.member);

    // May pass null when no category ids were submitted.
    categoriesFH.setCids(getAvailableCategoriesFH_cids());
  }

  // //////////////////////////////////////////////////////////////////////////////
  //
  // FormHandler API
  //
  // ///////////////////////////////////////////////////////////////////////////////

  @Override
  public Class getDataClass() {
    // No single data class: the form spans several data types handled by the sub-handlers.
    return null;
  }

  public void setMid(String mid) {
    this.member = channel.getMember(mid);
  }

  public Member getMember() {
    return this.member;
  }

  public void setMemberFH(EditMemberHandler fh) {
    this.memberFH = fh;
  }

  public void setProfileFH(EditMemberProfileHandler fh) {
    this.profileFH = fh;
  }

  public void setCategoriesFH(EditMemberCategoriesHandler fh) {
    this.categoriesFH = fh;
  }

  public void setCategoriesFH_cids(String[] cids) {
    this.categoriesFH_cids = cids;
  }

  private String[] getAvailableCategoriesFH_cids() {
    return this.categoriesFH_cids;
  }

  /**
   * True when categoriesFH is null or already has a publication. Only a handler without a
   * publication, the unfiltered case, depends on the cached publish right.
   */
  public boolean canWorkOnMemberCategories() {
    // un-filtered case
    if (this.categoriesFH != null && this.categoriesFH.getPublication() == null) {
      return this.canPublishMemberCategories();
    }
    return true;
  }

  /**
   * Cached publish right; null means not computed yet, and it is computed once per handler
   * instance.
   */
  private Boolean canPublishMemberCategories;

  private boolean canPublishMemberCategories() {
    if (canPublishMemberCategories != null) {
      return canPublishMemberCategories;
    }

    canPublishMemberCategories = false;
    // filtered case : see handler edit parameters
    if (this.categoriesFH != null && this.categoriesFH.getPublication() != null) {
      canPublishMemberCategories = true;
    }

    // unfiltered case => check rights on category folders
    if (this.loggedMember != null && this.categoriesFH != null && this.categoriesFH.getPublication() == null) {
      // Unfiltered case: the logged member needs the right to publish MemberCategories in the
      // categories handler's workspace; with no logged member the result stays false.
      Workspace ws = this.categoriesFH.getWorkspace();
      this.canPublishMemberCategories = this.loggedMember.canPublish(MemberCategories.class, ws);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("canPublishMemberCategories: for \"{0}\" in \"{1}\": {2}", JcmsUtil.dataToString(this.loggedMember),
            JcmsUtil.dataToString(ws), this.canPublishMemberCategories));
      }
    }

    return canPublishMemberCategories;
  }

  // //////////////////////////////////////////////////////////////////////////////
  //
  // Panel display API
  //
  // //////////////////////////////////////////////////////////////////////////////

  protected int openTab;

  public void setOpenTab(int tab) {
    this.openTab = tab;
  }

  public void setOpenTabStr(String tab) {
    // A missing or non-numeric value opens tab 0.
    this.openTab = Util.toInt(tab, 0);
  }

  public int getOpenTab() {
    return this.openTab;
  }

  /**
   * JSP data set of extra fields of the form, ".jsp" has been added for each JSP key.
   */
  public Set<String> getExtraDataSet(String panel) {
    ESNManager esnMgr = ESNManager.getInstance();

    // Extra fields configured for the panel; an unknown or empty panel yields an empty set.
    Set<String> extraDataSet = esnMgr.getEditorExtraDataMap().get(panel);
    if (Util.isEmpty(extraDataSet)) {
      return Collections.emptySet();
    }

    Set<String> realExtraDataSet = new HashSet<String>();
    for (String extraData : extraDataSet) {
      String jsp = extraData + ".jsp";
      // For example, "extra.Member.foo" is added as "extra.Member.foo.jsp" when the channel
      // property with that name is non-empty, and unchanged otherwise.
      if (Util.notEmpty(channel.getProperty(jsp, ""))) {
        realExtraDataSet.add(jsp);
      } else {
        realExtraDataSet.add(extraData);
      }
    }

    return realExtraDataSet;
  }

  public boolean showDelegateMemberSet() {
    if (this.memberFH == null) {
      return false;
    }

    // Use the EditMemberHandler implementation when available
    try {
      // Uses EditMemberHandler's own method when that class declares it. A missing method falls
      // through silently to the local rules below, and other reflection errors are logged before
      // falling through.
      Method method = EditMemberHandler.class.getDeclaredMethod("showDelegateMemberSet", (Class[]) null);
      if (method != null) {
        return (Boolean) method.invoke(this.memberFH, (Object[]) null);
      }
    } catch (NoSuchMethodException | SecurityException e) {
    } catch (IllegalAccessException e) {
      LOGGER.error(e, e);
    } catch (IllegalArgumentException e) {
      LOGGER.error(e, e);
    } catch (InvocationTargetException e) {
      LOGGER.error(e, e);
    }

    // Fallback
    Member member = getMember(); // get the member to edit

    // Fallback rules: no member gives false, and a DB member gives false.
    if (member == null) {
      return false;
    }

    // for update operation check if loggedMember or User delegate to member to edit
    boolean dbData = member.isDBData();
    if (dbData) {
      return false;
    }

    // Update is performed by another member: can not manage delegation
    if (DelegationAuthenticationHandler.getInstance().canDelegateTo(getLoggedMember(), member, request)) {
      return false;
    }

    // Member can update this field for itself
    if (JcmsUtil.isSameId(member, getLoggedMember())) {
      // A member editing their own account may manage delegation.
      return true;
    }

    // Any other editor needs the member administration right.
    return checkAccess(dbData ? "admin/users/dbmember" : "admin/users/member");
  }

  /**
   * Get the manager information for this member.
   * 
   * @return null if no member data is available
   * 
   */
  public Member getManager() {
    // else return null value to indicate that the manager section is to be
    // initialized
    // should be called only when member != null
    if (member == null) {
      return null;
    } else {
      return member.getManager();
    }
  }

  public boolean showManager() {
    if (this.memberFH == null) {
      return false;
    }

    if (!this.memberFH.showDeclaredManager()) {
      return false;
    }

    return true;
  }

  /**
   * Return a MemberSettings filtered on accounts for the manager field
   */
  public MemberSettings getManagerSettings() {
    // Null when no member is edited; otherwise only account members can be picked.
    if (member == null) {
      return null;
    }
    MemberSettings set = new MemberSettings();
    set.filter(MemberSettings.MemberFilter.ACCOUNT);
    return set;
  }

  public boolean canUpdateManager() {
    Member member = this.getMember();
    Member loggedMember = this.getLoggedMember();

    return isBasicModificationAuthorized(member, loggedMember);
  }

  public MemberSettings getAssistantSettings() {
    if (member == null) {
      return null;
    }
    MemberSettings set = new MemberSettings();
    set.filter(MemberSettings.MemberFilter.ACCOUNT);
    // Preselects the member's current assistant, as ESNManager reports it.
    set.value(getAvailableAssistant());
    return set;
  }

  public Member getAvailableAssistant() {
    ESNManager esnMgr = ESNManager.getInstance();
    return esnMgr.getAssistant(this.getMember());
  }

  // Permit to show assistant section with special right
  public boolean showAssistant() {
    ESNManager esnMgr = ESNManager.getInstance();
    return esnMgr.showAssistant(this.getMember(), this.getLoggedMember());
  }

  // ////////////////////////////////////////////////////////
  //
  // Access check methods
  //
  // ////////////////////////////////////////////////////////

  // Just remove user group right
  private boolean isBasicModificationAuthorized(Member member, Member loggedMember) {
    if (loggedMember == null) {
      return false;
    }

    // Administrators pass without any right check.
    if (loggedMember.isAdmin()) {
      return true;
    }

    // The right checks are evaluated with the edited member as the "data" context entry.
    Map context = AccessControlUtil.getContext(null, "data", member);
    boolean defaultCapa = loggedMember.checkAccess("admin/users/member", context);
    boolean dbCapa = loggedMember.checkAccess("admin/users/dbmember", context);

    // For example, a logged member with only the dbmember right passes for a DBMember and fails
    // for any other member.
    return defaultCapa || (dbCapa && member instanceof DBMember);
  }

}
