/*
 * Manages guest accounts for collaborative spaces. It reads its settings from channel properties
 * and reloads them whenever the properties change. It decides who may create a guest, convert a
 * contact into a guest, or request either, and in which workspaces. It validates those requests,
 * builds the guest Member and persists it, then notifies the guest and the submitter. Three
 * families of methods work together: the can* methods answer permission questions, the check*
 * methods return a ControllerStatus without writing anything, and the perform* methods build the
 * instance through getGuestInstance and commit it. Most of them rely on getSignupWorkspaceSet to
 * compute the workspaces an author may manage, and they share the static settings loaded by
 * initProperties when the eager singleton is constructed.
 */
package com.daldator.jcmsplugin.collaborativespace.guest;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.OrDataSelector;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.MailPasswordHandler;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.MemberLoginBuilder;
import com.daldator.jcmsplugin.collaborativespace.guest.handler.AbstractGuestHandler;
import com.daldator.jcmsplugin.collaborativespace.guest.selector.AdministratedWorkspaceSelector;
import com.daldator.jcmsplugin.collaborativespace.guest.selector.GuestAccountMemberSelector;
import com.daldator.jcmsplugin.collaborativespace.guest.selector.GuestAccountVisibleMemberSelector;
import com.daldator.jcmsplugin.collaborativespace.guest.selector.MemberEditWsACLWorkspaceSelector;
import com.daldator.jcmsplugin.collaborativespace.guest.selector.WithGroupWorkspaceSelector;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.MailUtil;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.GuestConv;
import generated.GuestCrea;
import generated.GuestRequest;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Registers itself as a JPropertiesListener during construction, so every channel property change
 * triggers propertiesChange and reloads all the guest settings.
 */
public final class GuestAccountManager implements GuestAccountsConstants, JPropertiesListener {
  private static final Logger LOGGER = Logger.getLogger(GuestAccountManager.class);
  /**
   * Every property, group, workspace and member lookup in this class goes through this channel
   * instance, which is captured once when the class is initialised.
   */
  private static final Channel CHANNEL = Channel.getChannel();
  /**
   * The plugin is looked up by name while the class is first loaded, and getLogger is called on
   * the result, so that plugin must be available at that moment.
   */
  private static final Logger PLUGIN_LOGGER = PluginManager.getPluginManager()
      .getPlugin("CollaborativeSpacePlugin")
      .getLogger();

  
  /**
   * used only as indicator of the developer activation.
   */
  public static final Class<?>[] SUPPORTED_INIT_TYPES = {GuestCrea.class, GuestConv.class};
  
  /**
   * The settings from here to isGuestAccountsEnabled are written only by initProperties, at
   * construction and on each property change, and are shared by all callers.
   */
  private static Group guestGroup = null;
  private static Group guestManagerGroup = null;
  private static boolean isGuestAccountsEnabled = false;

  /**
   * The constructor runs init, which assigns the static settings above. Their null and false
   * initialisers run before this line, so their order here matters: declared below it, they would
   * reset the loaded values after init had run.
   */
  private static final GuestAccountManager SINGLETON = new GuestAccountManager();

  /**
   * These extra-info keys are set on the guest by the perform methods, and notifySubmitter reads
   * them back to choose the alert to send.
   */
  private static final String GUEST_CREATE_CASE_EXTRAINFO = "guest-creation-case";
  private static final String GUEST_CONTACT_CONVERSION_CASE_EXTRAINFO = "guest-contact-conversion-case";

  /**
   * A freshly built set is assigned here in one step on each reload, so readers see either the
   * previous complete set or the new one.
   */
  private volatile HashSet<String> accessibleWorkspaceIdSet;
  /**
   * This field has no initialiser, so the value init assigns during SINGLETON construction is
   * kept.
   */
  private static Workspace guestLandingPageWorkspace;

  public static GuestAccountManager getInstance() {
    return SINGLETON;
  }

  /**
   * Reading the properties and registering the listener both happen here, once, when the class is
   * loaded.
   */
  private GuestAccountManager() {
    super();
    init();
  }

  // ---------------------------------------------------------------------------
  // Properties
  // ---------------------------------------------------------------------------

  @Override
  public void propertiesChange(JProperties props) {
    // Any property change reloads every guest setting, not only the keys this class uses.
    initProperties();
  }

  /**
   * Together with getGuestRequestSubmitedPstatus, this value lets isGuestRequestBeingAccepted
   * detect the accepting workflow transition. It defaults to 60.
   */
  public static int getGuestRequestAcceptedPstatus() {
    return CHANNEL.getIntegerProperty("jcmsplugin.collaborativespace.guestaccounts.accepted.wf-state", 60);
  }

  /**
   * This is the workflow status of a submitted request, defaulting to -200. It is read from the
   * channel on every call, so a property change applies at once.
   */
  public static int getGuestRequestSubmitedPstatus() {
    return CHANNEL.getIntegerProperty("jcmsplugin.collaborativespace.guestaccounts.submited.wf-state", -200);
  }

  /**
   * For a creation request, a transient Member is filled with the requested name and first name
   * only to reuse its getFullName formatting. For a conversion request the existing contact is
   * used. Any other request type, or a missing contact, yields an empty string.
   */
  public static String getFullName(GuestRequest guestRequest) {
    Member contact = null;
    if (GuestCrea.class.isAssignableFrom(guestRequest.getClass())) {
      final GuestCrea crea = (GuestCrea) guestRequest;
      contact = new Member();
      contact.setName(crea.getName());
      contact.setFirstName(crea.getFirstname());
    } else if (GuestConv.class.isAssignableFrom(guestRequest.getClass())) {
      contact = ((GuestConv) guestRequest).getContact();
    }
    return contact != null ? contact.getFullName() : "";
  }

  /**
   * @return false on public sites, otherwise the guest accounts enabled property
   */
  public boolean isGuestAccountsEnabled() {
    // The authentication check runs on every call, so on a site without required authentication
    // the feature reads as disabled whatever the property says.
    if (!CHANNEL.isAuthenticationRequired()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Guest account cannot be enabled on public sites.");
      }
      return false;
    }
    return isGuestAccountsEnabled;
  }

  public Group getGuestAccountsGroup() {
    // Like isGuestAccountsEnabled, this returns null on sites that do not require authentication,
    // even when a guest group is configured.
    return CHANNEL.isAuthenticationRequired() ? guestGroup : null;
  }

  public Group getGuestAccountsManagerGroup() {
    return guestManagerGroup;
  }

  /**
   * Is a guest account, whatever the feature status
   */
  public boolean isGuestAccount(Member member) {
    return isGuestAccount(member, false);
  }

  /**
   * @param checkEnabled if guest account feature is enabled
   */
  public boolean isGuestAccount(Member member, boolean checkEnabled) {
    // With checkEnabled false, the feature test is skipped and only member.isGuest() decides. A
    // null member always gives false.
    boolean result = (member != null && (!checkEnabled || isGuestAccountsEnabled()));
    return result && member.isGuest();
  }

  /**
   * Both requests must be present, and the result is true only for the exact transition from the
   * submitted status to the accepted status. With the defaults, -200 then 60 gives true, while 60
   * then 60 gives false because the request was already accepted.
   */
  public boolean isGuestRequestBeingAccepted(GuestRequest previousGuestRequest, GuestRequest updatedGuestRequest) {
    if (previousGuestRequest == null || updatedGuestRequest == null) {
      return false;
    }

    int previousPstatus = previousGuestRequest.getPstatus();
    int currentPstatusInt = updatedGuestRequest.getPstatus();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("previousPstatus : " + previousPstatus);
      LOGGER.trace("currentPstatusInt : " + currentPstatusInt);
    }
    
    return (previousPstatus == getGuestRequestSubmitedPstatus()
        && currentPstatusInt == getGuestRequestAcceptedPstatus());
  }

  // ---------------------------------------------------------------------------
  // Add/Remove Workspace Guest Accounts
  // ---------------------------------------------------------------------------


  @SuppressWarnings("unchecked")
  public <T extends Member> Set<T> filterMemberCollection(Collection<T> mbrColl, Member guestAccount) {
    // The selected members are copied into a TreeSet, so the result follows the members' natural
    // order rather than the order of the input collection.
    Set<T> listMbr = new TreeSet<T>();
    listMbr.addAll((Set<T>) CHANNEL.select(mbrColl, new GuestAccountVisibleMemberSelector(guestAccount), null));
    return listMbr;
  }


  public List<String> filterMemberIdList(List<String> mbrIdList, Member guestAccount) {
    List<String> list = new ArrayList<String>();

    // An empty list, never null, is returned when there is no guest account or no id to filter.
    if (guestAccount == null || Util.isEmpty(mbrIdList)) {
      return list;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("List<String> filterMemberIdList(mbrIdList (size=" + mbrIdList.size() + "), guestAccount "
          + JcmsUtil.dataToString(guestAccount) + ") is called");
    }

    // The ids are resolved to Members, filtered by visibility for the guest, and turned back into
    // ids. Ids that do not resolve are dropped, and the result follows the TreeSet order rather
    // than the input order.
    Set<Member> visibleMbrSet = filterMemberCollection(JcmsUtil.idCollectionToDataSet(mbrIdList, Member.class), guestAccount);
    return JcmsUtil.dataCollectionToIdList(visibleMbrSet);
  }

  // ---------------------------------------------------------------------------
  // Default Collaborative Space getter
  // ---------------------------------------------------------------------------

  /**
   * Return the first collaborativeSpace computed on the following callstack:
   * <ol>
   * <li>Returned object is in the {@link #getWorkspaceSet(Member)}</li>
   * <li>Opened workspaces are preferred if some workspaces are closed</li>
   * <li>The CS comes first according to
   * {@link Workspace.FavoriteComparator#compare(Workspace, Workspace)}</li>
   * </ol>
   */
  public CollaborativeSpace getDefaultCollaborativeSpace(Member guestAccount, String userLang) {
    // A null guest returns null quietly, but a missing language is treated as a caller error
    // because the favorite comparator needs it.
    if (guestAccount == null) {
      return null;
    }

    if (Util.isEmpty(userLang)) {
      throw new IllegalArgumentException("userLang must not be null.");
    }

    Set<Workspace> workspaceSet = getWorkspaceSet(guestAccount);
    if (Util.isEmpty(workspaceSet)) {
      return null;
    }

    Set<Workspace> openedWorkspaceSet;
    openedWorkspaceSet = (Set<Workspace>) CHANNEL.select(workspaceSet, new Workspace.OpenWorkspaceSelector(), null);

    boolean hasOpenedWorkspaces = Util.notEmpty(openedWorkspaceSet);
    // Open workspaces are preferred only when the set mixes closed and open ones. With 3
    // workspaces, 2 of them open, the candidates are those 2. When all 3 are open the sizes match,
    // and the whole set is used.
    boolean hasAnyClosedWorkspace = workspaceSet.size() != openedWorkspaceSet.size();
    boolean hasAnyOpenedWs = hasAnyClosedWorkspace && hasOpenedWorkspaces;

    Set<Workspace> candidateSet = new TreeSet<Workspace>();
    if (hasAnyOpenedWs && hasOpenedWorkspaces) {
      candidateSet.addAll(openedWorkspaceSet);
    } else {
      candidateSet.addAll(workspaceSet);
    }

    Workspace.FavoriteComparator wsFavoriteComparator = new Workspace.FavoriteComparator(guestAccount, userLang);
    // The TreeSet orders the candidates with the guest's favorite comparator, and its first
    // element becomes the selected workspace.
    Set<Workspace> sortedWsSet = new TreeSet<Workspace>(wsFavoriteComparator);
    for (Workspace candidateWorkspace : candidateSet) {
      sortedWsSet.add(candidateWorkspace);
    }

    Workspace selectedWorkspace = (Workspace) Util.getFirst(sortedWsSet);
    // The chosen workspace is mapped to its CollaborativeSpace through CSManager.
    CollaborativeSpace defaultCollaborativeSpace = CSManager.getInstance().getCollaborativeSpace(selectedWorkspace);

    return defaultCollaborativeSpace;
  }

  /**
   * Merge all the Groups from the input Set of Workspaces
   * 
   * @return An empty Set if the input Set is null.
   */
  public Set<Group> getAllGroupSet(final Set<Workspace> workspaceSet) {
    // A null input returns the shared Util.EMPTY_TREESET constant rather than a new set.
    if (workspaceSet == null) {
      return Util.EMPTY_TREESET;
    }
    
    // Groups shared by several workspaces appear only once in the merged TreeSet.
    final Set<Group> mergeSet = new TreeSet<>();
    for (Workspace workspace : workspaceSet) {
      mergeSet.addAll(workspace.getGroupSet());
    }
    return mergeSet;
  }

  /**
   * Returns all registered members within the email.
   */
  public Set<Member> getMembersFromEmail(String email, boolean isSynchrone) {

    // An empty email returns null rather than an empty set, so callers must test for null.
    if (Util.isEmpty(email)) {
      return null;
    }

    // Every member held by the channel is scanned, and the email comparison ignores case.
    Set<Member> memberSet = CHANNEL.getDataSet(Member.class);
    Set<Member> resultSet = new TreeSet<Member>();

    for (Member mbr : memberSet) {
      String memberEmail = mbr.getEmail();
      if (Util.notEmpty(memberEmail) && memberEmail.equalsIgnoreCase(email)) {
        resultSet.add(mbr);
      }
    }

    // When isSynchrone is set, database members with this email are also queried through
    // HibernateUtil and merged into the same TreeSet.
    if (isSynchrone) {
      // also query the database members
      List<?> result = HibernateUtil.query(DBMember.class, new String[] { "email" },
          new Object[] { email });
      if (result != null) {
        resultSet.addAll((List<? extends Member>) result);
      }
    }

    return resultSet;
  }

  /**
   * return a set a member with the same email. Exclude posted guestAccount Set
   */
  public Set<Member> getOtherMembersFromEmail(Member guestAccount, String email, boolean isSynchrone) {
    if (guestAccount == null || Util.isEmpty(email)) {
      return null;
    }

    // The guest's own id is removed from the id list, leaving only the other accounts that share
    // the email, which are then resolved into a TreeSet.
    List<String> idList = JcmsUtil.dataCollectionToIdList(getMembersFromEmail(email, isSynchrone));
    idList.remove(guestAccount.getId());
    return JcmsUtil.idCollectionToDataTreeSet(idList, Member.class);
  }

  /**
   * Returns null when there is no contact or the member is not a contact. The wsSrcId parameter is
   * added only for a collaborative space. For example, contact c_1 in space w_2 gives
   * ...transformContactModal.jsp?wsSrcId=w_2&contact=c_1.
   */
  public String getTransformContactModalUrl(Workspace wsSrc, Member contact) {
    if (contact == null || checkContactToConvert(contact).hasFailed()) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("plugins/CollaborativeSpacePlugin/jsp/guestAccount/contactTransform/transformContactModal.jsp");
    sb.append("?");

    if (wsSrc != null && wsSrc.isCollaborativeSpace()) {
      sb.append("wsSrcId");
      sb.append("=");
      sb.append(wsSrc.getId());
      sb.append("&");
    }

    sb.append("contact");
    sb.append("=");
    sb.append(contact.getId());

    return sb.toString();
  }

  /**
   * The form must be publishable in the request hosting workspace. After that, either a direct
   * creation right or a right to submit a creation request is enough.
   */
  public boolean canSubmitGuestCreation(Member opAuthor, Workspace hostingWorkspace) {
    if (!validateGuestForm(GuestCrea.class)) {
      return false;
    }
    return canCreateGuest(opAuthor, hostingWorkspace) || canRequestGuestCreation(opAuthor, hostingWorkspace);
  }

  /**
   * See if guest request form is enabled
   */
  protected boolean validateGuestForm(Class<? extends GuestRequest> clazz) {
    // getRequestHostingWorkspace falls back to the default workspace, so hostingWs is null only
    // when no default workspace exists either.
    final Workspace hostingWs = getRequestHostingWorkspace();
    if (hostingWs != null && hostingWs.canPublish(clazz)) {
      return true;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
          "Type \"" + clazz.getSimpleName() + "\" cannot be published in guest request workspace: \"" + hostingWs + "\"");
    }
    return false;
  }


  /**
   * @return true if opAuthor can manage Guest account on hostingWorkspace.
   */
  public boolean canCreateGuest(Member opAuthor, Workspace hostingWorkspace) {
    // Creation rights are the shared canInitGuest rules applied to the GuestCrea type.
    return canInitGuest(GuestCrea.class, opAuthor, hostingWorkspace);
  }

  public boolean canRequestGuestCreation(Member submitMember, Workspace hostingWs) {
    // now check if the submitMember can submit a request
    // the tricky point is the guestRequest storage workspace

    return canRequestGuest(GuestCrea.class, submitMember, hostingWs);
  }

  /*
   * Controller
   */

  public ControllerStatus checkCreateGuest(GuestCrea guestRequest, Member opAuthor) {
    // A creation check is the common init check with no contact-specific step.
    return checkInitGuest(guestRequest, opAuthor);
  }

  public ControllerStatus checkContactConversion(GuestConv contactToTransform, Member opAuthor) {
    Objects.requireNonNull(contactToTransform);
    Objects.requireNonNull(opAuthor);

    // The member behind the request must be a contact, and this is checked before the costlier
    // init check, which builds the guest instance.
    ControllerStatus status = checkContactToConvert(CHANNEL.getMember(contactToTransform.getContactId()));
    if (status.hasFailed()) {
      return status;
    }
    // This check only runs once the member is confirmed to be a contact.
    return checkInitGuest(contactToTransform, opAuthor);
  }

  public ControllerStatus checkRequestContactConversion(GuestConv contactToTransform, Member opAuthor) {
    Objects.requireNonNull(contactToTransform);
    Objects.requireNonNull(opAuthor);

    Member contact = CHANNEL.getMember(contactToTransform.getContactId());
    ControllerStatus status = checkContactToConvert(contact);
    if (status.hasFailed()) {
      return status;
    }

    // A conversion request is checked only for its fields and groups. No ACL check is made here,
    // because submitting a request creates no member.
    return checkGuestInstance(contactToTransform, contact, opAuthor);
  }


  /**
   * @return true if opAuthor can convert a contact or request a contact conversion on hostingWorkspace.
   */
  public boolean canSubmitContactConversion(Member opAuthor, Workspace hostingWorkspace) {
    // As with creation, the GuestConv form must be publishable in the hosting workspace before
    // either the direct or the request right is considered.
    if (!validateGuestForm(GuestConv.class)) {
      return false;
    }
    return canConvertContact(opAuthor, hostingWorkspace) || canRequestContactConversion(opAuthor, hostingWorkspace);
  }

  /**
   * Test if opAuthor can transform contact into guest using a best effort for Collaborative Space context.
   * 
   * @see GuestAccountManager#canConvertContact(Member opAuthor, Workspace contextWs)
   */
  public boolean canConvertContact(Member opAuthor) {
    // The first valid workspace is used as the context. When there is none, canInitGuest receives
    // null, and then only a global edit-member ACL can grant the conversion.
    return canConvertContact(opAuthor, getGuestInitFirstValidWorkspace(opAuthor));
  }

  /**
   * @param opAuthor
   * @param contextWs
   * @return true if the operation author can convert a contact into a guest within the given context workspace.
   */
  public boolean canConvertContact(Member opAuthor, Workspace contextWs) {
    return canInitGuest(GuestConv.class, opAuthor, contextWs);
  }

  public boolean canRequestContactConversion(Member opAuthor) {
    // The context is the author's first signup workspace by name, or null when there is none.
    return canRequestContactConversion(opAuthor, getGuestInitFirstValidWorkspace(opAuthor));
  }

  public boolean canRequestContactConversion(Member opAuthor, Workspace hostingWorkspace) {
    return canRequestGuest(GuestConv.class, opAuthor, hostingWorkspace);
  }

  /**
   * Returns the workspace that match all the guest account init requirements with the input opAuthor
   * 
   * @return null or one the first Open Collaborative Space workspace that grants the guest permissions.
   */
  private Workspace getGuestInitFirstValidWorkspace(Member opAuthor) {
    // Only open, non-model collaborative spaces are considered. They are sorted by name, so the
    // first one by name is returned.
    Set<Workspace> wsSet = getSignupWorkspaceSet(opAuthor, false, false);
    return Util.notEmpty(wsSet) ? (Workspace) Util.getFirst(wsSet) : null;
  }

  /**
   * The submit member is read from the request so it can be alerted once the account exists.
   */
  public boolean performCreateGuest(GuestCrea guestRequest, Member opAuthor, JcmsContext context) {
    // TODO too close to performCreate
    Member submitMember = guestRequest.getSubmitMember();
    // The guest Member is built from the request, with its login and groups set, before the
    // private overload persists it.
    Member guest = getGuestInstance(guestRequest, opAuthor);
    return performCreateGuest(guest, opAuthor, submitMember, context);
  }

  public boolean performContactConversion(GuestConv transformRequest, Member opAuthor, JcmsContext context) {
    // TODO too close to performUpdate
    Member guest = getGuestInstance(transformRequest, opAuthor);
    return performContactConversion(guest, opAuthor, transformRequest.getSubmitMember(), context);
  }

  // ---------------------------------------------------------------------------
  // Common low level methods
  // ---------------------------------------------------------------------------

  /**
   * Retrieve members by name or email
   */
  public Set<Member> searchMemberByNameOrEmail(String guestName, String guestEmail) {
    // The ids from the name search and the email search are merged into a HashSet, so a member
    // matched by both appears once.
    Set<String> idSet = new HashSet<String>();

    // A search runs only for more than 2 characters. "Al" is skipped and "Ali" is searched. Each
    // query is capped at 20 results, so up to 40 distinct ids can be returned.
    if (Util.getSize(guestName) > 2) {
      AllMemberQueryHandler query = new AllMemberQueryHandler();
      query.setText(guestName);
      query.setPageSize(20);
      List<String> resultList = query.getIdResultList();
      if (resultList != null) {
        idSet.addAll(resultList);
      }
    }

    if (Util.getSize(guestEmail) > 2) {
      AllMemberQueryHandler query = new AllMemberQueryHandler();
      query.setEmail(guestEmail);
      query.setPageSize(20);
      List<String> resultList = query.getIdResultList();
      if (resultList != null) {
        idSet.addAll(resultList);
      }
    }

    return JcmsUtil.idCollectionToDataSet(idSet, Member.class);
  }

  /**
   * Compute the set of open workspaces the guest account belongs to
   */
  @SuppressWarnings("unchecked")
  public Set<Workspace> getWorkspaceSet(Member guestAccount) {
    // A null member gives an empty set, while a member that is not a guest throws an exception, so
    // callers must pass guest accounts only.
    if (guestAccount == null) {
      return Util.EMPTY_TREESET;
    }

    if (!isGuestAccount(guestAccount)) {
      throw new IllegalArgumentException("Guest account only expected");
    }

    // The workspaces are copied into a TreeSet before the open-workspace selector is applied.
    Set<Workspace> currentWsSet = new TreeSet<>(guestAccount.getWorkspaceSet());
    Set<Workspace> openWsSet = (Set<Workspace>) CHANNEL.select(currentWsSet, new Workspace.OpenWorkspaceSelector(),
        null);
    return openWsSet;
  }

  /**
   * Compute the set of {@link CollaborativeSpace} in which the guest account is invited
   */
  public Set<Workspace> getAllWorkspaceSet(Member guestAccount) {
    // Unlike getWorkspaceSet, closed workspaces are kept here.
    if (guestAccount == null) {
      return Util.EMPTY_TREESET;
    }

    if (!isGuestAccount(guestAccount)) {
      throw new IllegalArgumentException("Guest account only expected");
    }

    return new TreeSet<>(guestAccount.getWorkspaceSet());
  }

  /**
   * @return the Workspaces where opAuthor can manage Guest accounts.
   */
  public Set<Workspace> getSignupWorkspaceSet(Member opAuthor, boolean includeModel, boolean includeClosed) {
    // A null author gives the shared empty set, so no workspace is manageable.
    if (opAuthor == null) {
      return Util.EMPTY_TREESET;
    }

    // if opAuthor has not global EDIT MBR ACL: has context ACL in a non-closed
    // CS
    // equivalent to Workspace EDIT MBR ACL

    WithGroupWorkspaceSelector withGroupSel = new WithGroupWorkspaceSelector(opAuthor);
    // The includeModel flag is passed to the collaborative-space selector, and it is also used
    // below to exclude model workspaces explicitly.
    Workspace.CollaborativeSpaceSelector csSelector = new Workspace.CollaborativeSpaceSelector(includeModel);
    
    AndDataSelector wsSelector = new AndDataSelector(withGroupSel, csSelector);
    
    // Holders of the global edit-member ACL are not narrowed further. Other authors must also be
    // collaborative space administrators or hold the workspace edit-member ACL.
    if (hasEditMemberGlobalAcl(opAuthor)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(JcmsUtil.dataToString(opAuthor)+" has Edit MBR global ACL: no additionnal workspace selector");
      }
      
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(JcmsUtil.dataToString(opAuthor)+" does not have Edit MBR global ACL: additionnal workspace selector: being a CS admin, OR having Edit MBR workspace ACL");
      }
      AdministratedWorkspaceSelector csAdminSelector = new AdministratedWorkspaceSelector(opAuthor);
      MemberEditWsACLWorkspaceSelector mbrEditWsACLSelector = new MemberEditWsACLWorkspaceSelector(opAuthor);
      OrDataSelector csAdminOrMbrEditWsSelector = new OrDataSelector(csAdminSelector, mbrEditWsACLSelector);
      wsSelector = new AndDataSelector(wsSelector,  csAdminOrMbrEditWsSelector);
    }

    
    // The selectors are nested as AndDataSelector layers, so every added condition narrows the set
    // further.
    if (!includeClosed) {
      wsSelector = new AndDataSelector(wsSelector, new Workspace.OpenWorkspaceSelector());
    }
    if (!includeModel) {
      wsSelector = new AndDataSelector(wsSelector, new ReverseDataSelector(new Workspace.ModelWorkspaceSelector()));
    }

    // The selection runs over all workspaces and is sorted by name, which is the order that
    // getGuestInitFirstValidWorkspace relies on.
    Set<Workspace> allWorkspaceSet = CHANNEL.getAllDataSet(Workspace.class);
    Set<Workspace> selectedWorkspaceSet = CHANNEL.select(allWorkspaceSet, wsSelector,
        ComparatorManager.getComparator(Workspace.class, "name"));

    if (LOGGER.isDebugEnabled()) {
      // At trace level the workspace list is logged, while at debug level only the count is.
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(
            JcmsUtil.dataToString(opAuthor) + " can manage guest in the following " + selectedWorkspaceSet.size()
                + " Collaborative Space's workspace(s): " + Util.join(selectedWorkspaceSet,", "));
      } else {
        LOGGER.debug(
            JcmsUtil.dataToString(opAuthor) + " can manage guest in " + selectedWorkspaceSet.size() + " Collaborative Space's workspace(s).");
      }
    }
    return selectedWorkspaceSet;
  }

  /**
   * @return the workspace where a guest can submit its request.
   */
  public Workspace getRequestHostingWorkspace() {
    // The storage workspace id comes from the "$id.GuestRequest.workspace" property.
    final String guestRequestStorageWorkspaceId = CHANNEL
        .getProperty("$id." + GuestRequest.class.getSimpleName() + ".workspace");
    Workspace result = CHANNEL.getWorkspace(guestRequestStorageWorkspaceId);
    if (result == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No Guest's request storage workspace. Use default workspace");
      }
      // With no valid configured workspace, requests are stored in the channel's default
      // workspace.
      result = CHANNEL.getDefaultWorkspace();
    }
    return result;
  }

  /**
   * Compute the guest accounts dataselector and apply it to the Collaborative Space
   * 
   * @param cs
   */
  public Set<Member> getGuestSet(CollaborativeSpace cs) {

    // Both a null space and an unconfigured guest group give an empty set.
    if (cs == null) {
      return Util.EMPTY_TREESET;
    }

    if (guestGroup == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No guest account Group retrieved. Cannot get Guest Member in CS: " + cs);
      }
      return Util.EMPTY_TREESET;
    }

    // Members are taken from the space's workspace with getMemberSet(true) and then filtered by
    // GuestAccountMemberSelector.
    Set<Member> Sources = new TreeSet<Member>(cs.getWorkspace().getMemberSet(true));
    Set<Member> csGuestAccounts = (Set) JcmsUtil.applyDataSelector(Sources, new GuestAccountMemberSelector());
    return csGuestAccounts;
  }

  /**
   * Check is all the Group.Id from the input array are provided by the
   * getSignupWorkspaceSet(opAuthor) Workspaces set
   * 
   * @param groupIdArray, the array of group ids to be returned in a safe way
   * @param opAuthor, the Member permanent invoquing this method
   * @return an array with Group ids safely available in the CS of the opAuthor
   */
  public String[] cleanGroups(String[] groupIdArray, Member opAuthor) {
    // Returns null in three cases: the input is empty, the author has no signup workspace, or no
    // requested id resolves to a group.
    if (Util.isEmpty(groupIdArray)) {
      return null;
    }
    Set<Group> promotedGroupSet = (Set<Group>) JcmsUtil.idCollectionToDataSet(Arrays.asList(groupIdArray), Group.class);

    Set<Workspace> opAuthorWsSet = getSignupWorkspaceSet(opAuthor, false, false);
    if (Util.isEmpty(opAuthorWsSet) || Util.isEmpty(promotedGroupSet)) {
      return null;
    }
    // Only requested groups that belong to one of the author's signup workspaces are kept. For
    // example, requested {g1,g2,g3} with signup groups {g1,g3,g7} gives [g1,g3].
    Set<Group> accessibleGroupSet = Util.interSet(promotedGroupSet, getAllGroupSet(opAuthorWsSet));

    List<String> groupIdList = JcmsUtil.dataCollectionToIdList(accessibleGroupSet);
    return groupIdList.toArray(new String[0]);
  }


  /**
   * Returns a safe default Group for the specified workspaceId
   * 
   * @param wsId, a Workspace identifier (can be null)
   * @param opAuthor
   * @return a Group Id from the default Group of the opAuthor accessible Workspace,
   *         <code>null<code> if the Workspace does not match the opAuthor, or
   *         if Workspace identifier is invalid (null or non-existing).
   */
  public String getSignupWorkspaceDefaultGroup(String wsId, Member opAuthor) {
    // A group id is returned only when the workspace exists, lies in the author's open non-model
    // signup set, and has a default group. Otherwise the result is null.
    if (Util.isEmpty(wsId)) {
      return null;
    }
    Workspace ws = CHANNEL.getWorkspace(wsId);
    if (ws == null) {
      return null;
    }
    if (getSignupWorkspaceSet(opAuthor, false, false).contains(ws)) {
      final Group defGroup = ws.getDefaultGroup();
      if (defGroup != null) {
        return defGroup.getId();
      }
    }
    return null;
  }

  private void init() {
    // Properties are loaded before the listener is registered, so the first change event always
    // finds the fields initialised.
    initProperties();
    CHANNEL.addPropertiesListener(this);
  }

  private void initProperties() {
    // The feature is off unless the property explicitly enables it.
    isGuestAccountsEnabled = CHANNEL.getBooleanProperty("jcmsplugin.collaborativespace.guestaccounts.enabled", false);
    PLUGIN_LOGGER.info("Guest Accounts Enabled: " + isGuestAccountsEnabled);

    guestGroup = CHANNEL.getGroup("$id.jcmsplugin.collaborativespace.guestaccounts.group");
    PLUGIN_LOGGER.info(
        "Guest Accounts Group: " + (guestGroup != null ? guestGroup + " (" + JcmsUtil.getId(guestGroup) + ")" : "none"));

    guestManagerGroup = CHANNEL.getGroup("$id.jcmsplugin.collaborativespace.guestaccounts.manager-group");

    // When the feature is enabled but the guest group does not resolve, the flag stays true. A
    // warning is added to the current session and logged so the misconfiguration is visible.
    if (isGuestAccountsEnabled && guestGroup == null) {
      final String userLang = CHANNEL.getCurrentUserLang();
      // The current user's language is preferred, and the channel language is used when none is
      // available.
      final String lang = userLang != null ? userLang : CHANNEL.getLanguage();
      String msg = JcmsUtil.glp(lang, "jcmsplugin.collaborativespace.guestaccounts.no-guest-group-defined",
          JcmsUtil.glp(lang, "$id.jcmsplugin.collaborativespace.guestaccounts.group"));
      JcmsMessage errMsg = new JcmsMessage(JcmsMessage.Level.WARN, msg);
      JcmsContext.addMsgSession(CHANNEL.getCurrentServletRequest(), errMsg);
      PLUGIN_LOGGER.warn(
          "Reload properties: Guest Account feature enabled, but no valid Guest Accounts Group defined. Fix property $id.jcmsplugin.collaborativespace.guestaccounts.group");
    }

    // The new set is filled completely before it replaces the field, so readers never see a
    // half-built set. Only the property values are kept, and duplicate workspace ids collapse.
    HashSet<String> newAccessibleWorkspaceIdSet = new HashSet<>();
    Map<String, String> wsAccessibleByGuests = CHANNEL.getProperties("jcmsplugin.collaborative-space.ws-open-to-guest.");
    if (Util.notEmpty(wsAccessibleByGuests)) {
      for (Map.Entry<String, String> mapEntry : wsAccessibleByGuests.entrySet()) {
        String wsIdValue = mapEntry.getValue();
        newAccessibleWorkspaceIdSet.add(wsIdValue);
      }
    }
    accessibleWorkspaceIdSet = newAccessibleWorkspaceIdSet;

    // The landing page workspace is re-resolved on every reload.
    guestLandingPageWorkspace = CHANNEL.getWorkspace("$id.jcmsplugin.collaborativespace.guestaccounts.homepage-ws");
  }

  /**
   * Simple common validation for guest account features. Tests if guest account features are activated, and if author
   * can create guest accounts(e.g. be admin of a CS), if specified.
   * 
   * @param opAuthor, may be null results in a false result
   * @param checkCS if data write must be enabled
   */
  private boolean isGuestInitAvailable(Member opAuthor, Workspace hostingWorkspace, boolean checkCS) {

    // The checks run in a fixed order: author present, feature enabled, data write enabled when
    // checkCS is set, then the hosting workspace must be an open collaborative space.
    if (opAuthor == null) {
      return false;
    }

    // check Guest feature
    if (!isGuestAccountsEnabled()) {
      return false;
    }

    // check dataWrite is enabled
    if (checkCS && !CHANNEL.isDataWriteEnabled()) {
      return false;
    }

    // check the hosting workspace is an open Collaborative Space
    if (hostingWorkspace != null && (!hostingWorkspace.isCollaborativeSpace() || hostingWorkspace.isClosed())) {
      return false;
    }

    Set<Workspace> signupWorkspaceSet = getSignupWorkspaceSet(opAuthor, false, false);

    // With a hosting workspace, the author must be able to manage that very workspace. Without
    // one, any signup workspace is enough.
    if (hostingWorkspace != null) {
      return signupWorkspaceSet.contains(hostingWorkspace);
    }
    
    return Util.notEmpty(signupWorkspaceSet);
  }

  protected boolean isGuestNotificationOnCreate() {
    // Notifications are on unless the property disables them, and notifySubmitter also reads this
    // flag to pick a silent alert.
    return CHANNEL.getBooleanProperty("jcmsplugin.collaborativespace.guestaccounts.create.notification-enabled", true);
  }

  /**
   * the possible groups a guest account can be member of, when the guest account system is enabled.
   */
  protected Set<Group> getSignupGroupSet(Member opAuthor, boolean includeModel, boolean keepClosed) {
    // Groups the author may assign are the union of the groups of the selected signup workspaces.
    return getAllGroupSet(getSignupWorkspaceSet(opAuthor, includeModel, keepClosed));
  }

  private boolean hasGuestManagementAcl(Member opAuthor) {
    // This is a generic ACL check with an empty context map, so it does not depend on any
    // workspace.
    return opAuthor != null ? opAuthor.checkAccess("plugins/collaborativespace/manageCSGuest", new HashMap<>()) : false;
  }

  private boolean hasEditMemberGlobalAcl(Member opAuthor) {
    return opAuthor != null ? opAuthor.checkAccess("admin/users/member", new HashMap<>()) : false;
  }

  private boolean hasEditMemberWorkspaceAcl(Member opAuthor, Workspace ws) {
    // The workspace is turned into an access-control context so that the ACL is evaluated for that
    // workspace only.
    return opAuthor != null
        ? opAuthor.checkAccess("admin-ws/member-edit", AccessControlUtil.getContext(ws))
        : false;
  }

  // ---------------------------------------------------------------------------
  // Guest init creation and write tests
  // ---------------------------------------------------------------------------

  /**
   * @param guestRequest
   * @param opAuthor
   * @return a member type that can be safely updated or created with
   *         performCreate().
   */
  protected Member getGuestInstance(GuestRequest guestRequest, Member opAuthor) {
    // The result depends on the request type. A creation request fills a new Member from its
    // fields. A conversion request edits the update instance of the existing contact. In both
    // cases the login and the guest groups are set afterwards.
    Objects.requireNonNull(guestRequest);

    final GuestInitContext context = new GuestInitContext(guestRequest.getClass());

    // create or update context switches between use of :
    // - getUpdateInstance getUpdateInstance()
    // - new Member()
    Member guest = new Member();
    if (context.isCreate()) {
      GuestCrea guestCrea = (GuestCrea) guestRequest;
      guest.setAuthor(opAuthor); // TODO performCreate seems to set author
      guest.setName(guestCrea.getName());
      guest.setEmail(guestCrea.getEmail());
      // A missing first name becomes an empty string rather than null.
      guest.setFirstName(Util.getString(guestCrea.getFirstname(), ""));
      guest.setOrganization(guestCrea.getOrganization());
      guest.setLanguage(((GuestCrea) guestRequest).getLanguage());
      guest.setCountry(((GuestCrea) guestRequest).getCountry());
    } else {
      String contactToTransformId = ((GuestConv) guestRequest).getContact().getId();
      Member contactToTransform = CHANNEL.getMember(contactToTransformId);
      // The update instance returned by getUpdateInstance is edited here, and it is committed
      // later by performUpdate in performContactConversion.
      guest = (Member) contactToTransform.getUpdateInstance();
      // Setting the usage to 0 is what drops the contact usage from the converted member.
      guest.setUsage(0); // remove usage contact
    }

    // The login is built only after name and email are set, because the builder receives the
    // filled member.
    guest.setLogin(buildLogin(guest));
    guest = asGuest(guest, guestRequest);
    return guest;
  }

  /**
   * Add missing Guest Account attributes (e.g. Group Guest)
   */
  private Member asGuest(Member updatedGuest, GuestRequest originalGuestRequest) {
    String logReason = "on contact " + JcmsUtil.dataToString(updatedGuest) + " being transformed into a guest account.";
    String createReason = "on guest account " + JcmsUtil.dataToString(updatedGuest) + "  being created.";
    // The log wording depends on isPersisted, which tells a converted contact from a new account.
    logReason = updatedGuest.isPersisted() ? logReason : createReason;

    Set<Group> signupGroupSet = new TreeSet<>();
    Set<Group> groups = originalGuestRequest.getGroups();
    // Only the requested groups that the request's submit member could assign through its signup
    // workspaces are added. For example, requested {g1,g2} with submitter groups {g2,g5} adds only
    // g2.
    Set<Group> interSet = Util.interSet(groups,
        getSignupGroupSet(originalGuestRequest.getSubmitMember(), false, false));
    signupGroupSet.addAll(interSet);
    for (Group g : signupGroupSet) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Group " + JcmsUtil.dataToString(g) + " added " + logReason);
      }
      updatedGuest.addGroup(g);
    }

    // The guest group is always added, after the workspace groups.
    final Group guestGroup = getGuestAccountsGroup();
    updatedGuest.addGroup(guestGroup);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Guest Group " + JcmsUtil.dataToString(guestGroup) + " added " + logReason);
    }

    return updatedGuest;
  }

  /**
   * @param init_clazz guest request type of guest
   * @param opAuthor operation author
   * @param guestSpaceOfExecution computation context
   * @return true if the execution may be granted with the input type.
   */
  private boolean canInitGuest(Class<? extends GuestRequest> init_clazz, Member opAuthor,
      Workspace guestSpaceOfExecution) {

    // Permission requires, in order: an author, the common availability checks with data write,
    // the guest management ACL, and then either the global edit-member ACL or the workspace
    // edit-member ACL in the given workspace.
    if (opAuthor == null) {
      return false;
    }

    final GuestInitContext context = new GuestInitContext(init_clazz);

    StringBuilder sb = new StringBuilder();
    // The denial message is assembled only when debug logging is on, so at other levels sb stays
    // empty.
    if (LOGGER.isDebugEnabled()) {
      sb.append("Member ");
      sb.append(JcmsUtil.dataToString(opAuthor));
      sb.append(" cannot perform ");
      if (context.isCreate()) {
        sb.append("Guest account creation");
      } else {
        sb.append("contact to Guest conversion");
      }
      if (guestSpaceOfExecution != null) {
        sb.append(" in Workspace " + JcmsUtil.dataToString(guestSpaceOfExecution));
      }

    }

    // check guestManagement features properties
    if (!isGuestInitAvailable(opAuthor, guestSpaceOfExecution, true)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(sb.toString() + "He does not validate common validations (feature enabled + dataWrite=on + be admin of CS, if any)");
      }
      return false;
    }

    // check not role, but generic ACL
    if (!hasGuestManagementAcl(opAuthor)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(sb.toString() + "He does not have Guest Management ACL");
      }
      return false;
    }

    // Without the global ACL, a null workspace always denies. A given workspace denies unless the
    // author holds admin-ws/member-edit there.
    if (!hasEditMemberGlobalAcl(opAuthor)) {
      final boolean hasEditMbrWsAcl = guestSpaceOfExecution == null ? false
          : hasEditMemberWorkspaceAcl(opAuthor, guestSpaceOfExecution);
      if (guestSpaceOfExecution == null || !hasEditMbrWsAcl) {
        if (LOGGER.isDebugEnabled()) {
          String lackingAclMessage = ". He does not have edit Member global ACL (admin/users/member)";
          // be careful to not report if user do not have guestSpace
          if (guestSpaceOfExecution != null) {
            lackingAclMessage += " nor edit Member Workspace ACL (admin-ws/member-edit) in Workspace "
                + JcmsUtil.dataToString(guestSpaceOfExecution);
          }
          LOGGER.debug(sb.toString() + lackingAclMessage);
        }
        return false;
      }
    }

    if (LOGGER.isDebugEnabled()) {
      // On success, the denial message is reused with "cannot" replaced by "can".
      LOGGER.debug(sb.toString().replaceAll("cannot", "can"));
    }
    return true;
  }

  /*
   * Checks the guest instance fields (name, email, organization) and the groups of the guest request.
   */
  private ControllerStatus checkGuestInstance(GuestRequest guestRequest, Member guestInstance, Member opAuthor) {
    Objects.requireNonNull(guestRequest);
    Objects.requireNonNull(guestInstance);
    Objects.requireNonNull(opAuthor);

    ControllerStatus checkLoginResult = null;

    // The checks run one after another and stop at the first failure, in the order name, email,
    // organization, groups. An empty name thus returns the no-name status even when the email is
    // also invalid.
    ControllerStatus status = checkGuestName(guestInstance.getName());
    if (status == null || status.isOK()) {
      status = checkGuestEmail(guestInstance.getEmail());
    }
    if (status == null || status.isOK()) {
      status = checkGuestOrganization(guestInstance.getOrganization());
    }
    if (status == null || status.isOK()) {
      status = checkGuestRequestGroups(guestRequest);
    }

    return status;
  }

  public ControllerStatus checkGuestRequestGroups(GuestRequest guestRequest) {

    // A missing or empty group set fails with the no-group message.
    final int nbGroupsInRequest = Util.getSize(guestRequest.getGroups());
    if (nbGroupsInRequest <= 0) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("jcmsplugin.collaborativespace.guestaccounts.request-controller.error.no-group");
      return status;
    }
    return ControllerStatus.OK;

  }

  public ControllerStatus checkGuestOrganization(String organization) {
    // Organization is accepted whatever its value.
    return ControllerStatus.OK;
  }

  public ControllerStatus checkGuestEmail(String guestEmail) {
    // Both an empty address and one rejected by MailUtil.checkEmail produce the same
    // no-valid-email status.
    if (Util.isEmpty(guestEmail) || !MailUtil.checkEmail(guestEmail)) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("jcmsplugin.collaborativespace.guestaccounts.member-controller.error.no-valid-email");
      return status;
    }
    return ControllerStatus.OK;

  }


  public ControllerStatus checkGuestName(String guestName) {
    // Only emptiness is checked here, and the name's content is not validated.
    if (Util.isEmpty(guestName)) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("jcmsplugin.collaborativespace.guestaccounts.request-controller.error.no-name");
      return status;
    }
    return ControllerStatus.OK;
  }

  /*
   * Guest init common checks
   */

  /**
   * Generic checks are done based on the guestInstance, ACL are against guestRequest, graphically, for ui error message
   * on wrong write This method does not write in db.
   */
  private ControllerStatus checkInitGuest(GuestRequest guestRequest, Member opAuthor) {
    // This check writes nothing. It builds the guest instance, validates its fields, then runs the
    // member's own create or update check under the author.
    Objects.requireNonNull(guestRequest);
    Objects.requireNonNull(opAuthor);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Checking guestRequest " + JcmsUtil.dataToString(guestRequest) + " with opAuthor " + JcmsUtil.dataToString(opAuthor));
    }

    final GuestInitContext context = new GuestInitContext(guestRequest.getClass());
    // For a conversion this edits the contact's update instance, which is why that instance is
    // evicted below when the check fails.
    final Member guestInstance = getGuestInstance(guestRequest, opAuthor);

    ControllerStatus status = checkGuestInstance(guestRequest, guestInstance, opAuthor);

    if (status.isOK()) {
      Map<String, Object> context_map = null;
      // Without the global edit-member ACL, the first signup workspace where the author holds the
      // workspace ACL is passed as ACL_WORKSPACE. The guest gets that workspace's default group,
      // so the instance being checked belongs to it.
      final boolean missingEditMbrGlobalAclMessage = !hasEditMemberGlobalAcl(opAuthor);

      final Set<Workspace> compatibleOpAuthorCSSet = getSignupWorkspaceSet(opAuthor, false, false);
      if (missingEditMbrGlobalAclMessage) {
        final Workspace editMbrAclWs = getEditMbrWorkspaceACLFirstWorkspace(compatibleOpAuthorCSSet, opAuthor);
        if (editMbrAclWs != null) {
          context_map = Util.getHashMap("ACL_WORKSPACE", editMbrAclWs);
          if (!guestInstance.belongsToWorkspace(editMbrAclWs)) {
            guestInstance.addGroup(editMbrAclWs.getDefaultGroup());
          }
        }
      }

      // New accounts go through checkCreate and converted contacts through checkUpdate, both with
      // the same context map.
      status = context.isCreate() ? guestInstance.checkCreate(opAuthor, context_map)
          : guestInstance.checkUpdate(opAuthor, context_map);

      if (status.hasFailed()) {
        // beware that context could be identical in the check request and the
        // request;
        if (LOGGER.isDebugEnabled()) {
          LOGGER.warn("Forbidden core status for guest creation " + JcmsUtil.dataToString(guestInstance) + " by opAuthor: "
              + JcmsUtil.dataToString(opAuthor) + " with compatible WorkspaceSet: " + Util.join(compatibleOpAuthorCSSet, ", ")
              + " with context: " + context_map + " and guest's Groups: " + Util.join(guestInstance.getDeclaredGroups(), ", "));
        }
      }
    }

    // A failed check on database data evicts the instance through HibernateUtil, so the rejected
    // changes do not stay attached to the persistence session.
    if (status.hasFailed() && guestInstance.isDBData()) {
      HibernateUtil.evict(guestInstance);
    }

    // precompute message for user security
    if (status.isForbidden()) {
      ControllerStatus statusForbidden = new ControllerStatus();
      statusForbidden.setProp("msg.forbidden", (Object[]) null);
      return statusForbidden;
    }

    return status;
  }

  /**
   * @return the first workspace where opAuthor can manage Workspace member/users. null if none
   */
  private Workspace getEditMbrWorkspaceACLFirstWorkspace(Set<Workspace> compatibleOpAuthorCSSet, Member opAuthor) {

    // The workspaces are tried in the iteration order of the given set, and the first one where
    // the author holds the edit-member ACL wins.
    if (opAuthor == null || Util.isEmpty(compatibleOpAuthorCSSet)) {
      return null;
    }

    for (Workspace ws : compatibleOpAuthorCSSet) {
      if (hasEditMemberWorkspaceAcl(opAuthor, ws)) {
        return ws;
      }
    }

    return null;
  }

  private ControllerStatus checkContactToConvert(Member contact) {
    // The member must not be null. Anything other than a contact gets the not-a-contact error.
    if (!contact.isContact()) {
      return new ControllerStatus(
          "jcmsplugin.collaborativespace.guestaccounts.transformation-request-controller.error.not-a-contact");
    }
    return ControllerStatus.OK;
  }


  /**
   * @param guestInitClass a GuestRequest subclass
   * @param opAuthor submit member of guestRequest
   * @param guestSpaceOfExecution computation context
   * @return true if the submitting may be granted with the input guestSpaceOfExecution
   */
  private boolean canRequestGuest(Class<? extends GuestRequest> guestInitClass, Member opAuthor,
      Workspace guestSpaceOfExecution) {

    // Requesting needs less than creating. It needs the common availability checks and the right
    // to publish the request type in the hosting workspace, but neither the guest management ACL
    // nor the edit-member ACLs.
    if (opAuthor == null) {
      return false;
    }

    final GuestInitContext context = new GuestInitContext(guestInitClass);

    StringBuilder sb = new StringBuilder();
    if (LOGGER.isDebugEnabled()) {
      sb.append("Member ");
      sb.append(JcmsUtil.dataToString(opAuthor));
      sb.append(" cannot perform ");

      sb.append(context.isCreate() ? "Guest account creation" : "Contact to Guest conversion");

      if (guestSpaceOfExecution != null) {
        sb.append(" in Workspace " + JcmsUtil.dataToString(guestSpaceOfExecution));
      }
    }

    // check guestManagement features properties
    if (!isGuestInitAvailable(opAuthor, guestSpaceOfExecution, true)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(sb.toString()
            + ". He does not validate common validations (Guests enabled; dataWrite; be admin of CS, if any, or any valid Workspace)");
      }
      return false;
    }

    Workspace defaultWorkspace = getRequestHostingWorkspace();
    // The publish right is tested in the request storage workspace, not in the workspace where the
    // guest will be invited.
    if (!opAuthor.canPublishSome(guestInitClass, defaultWorkspace)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(sb.toString() + "Guest request must be enabled in request storage workspace "
            + JcmsUtil.dataToString(defaultWorkspace));
      }
      return false;
    }

    return true;
  }

  public static void throwGuestRequestNotSupportedException() {
    // The exception itself is raised by GuestInitContext.
    GuestInitContext.throwUnsupportedGuestRequestException();
  }

  private boolean performCreateGuest(Member guest, Member opAuthor, Member submitMember, JcmsContext context) {

    try {
      // The placeholder password and the refreshed groups must be in place before performCreate
      // stores the member.
      performGuestOperationCommon(guest);

      guest.performCreate(opAuthor);
      // Database-backed members are also saved through HibernateUtil after performCreate.
      if (guest.isDBData()) {
        HibernateUtil.save(guest);
      }
      // This flag must be set before notifySubmitter runs, because notifySubmitter reads it to
      // choose the creation alert.
      guest.setExtraInfo(GUEST_CREATE_CASE_EXTRAINFO, Boolean.TRUE);
      if (opAuthor != null) {
        // The new account's id is recorded on the author's extra info so the caller can find the
        // created guest.
        opAuthor.setExtraInfo("guest-account-created.id", JcmsUtil.getId(guest));
      }
      // A notification failure is only logged, so the account stays created and the method still
      // returns true.
      try {
        notifyGuestAccount(guest, context);
        notifySubmitter(guest, submitMember);
      } catch (Exception e) {
        LOGGER.warn("An exception occured while notifying about created Guest: " + guest, e);
      }
    } catch (Throwable e) {
      LOGGER.warn("An exception occured while creating Guest: " + guest, e);
      if (guest != null && guest.isDBData()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Evicting data " + JcmsUtil.dataToString(guest));
        }
        HibernateUtil.evict(guest);
      }
      return false;
    }

    return true;
  }


  private boolean performContactConversion(Member guest, Member opAuthor, Member submitMember, JcmsContext context) {

    try {
      performGuestOperationCommon(guest);

      // A conversion commits the contact's update instance with performUpdate rather than creating
      // a new member.
      guest.performUpdate(opAuthor);
      if (guest.isDBData()) {
        HibernateUtil.save(guest);
      }

      // This flag lets notifySubmitter choose the conversion alert instead of the creation one.
      guest.setExtraInfo(GUEST_CONTACT_CONVERSION_CASE_EXTRAINFO, Boolean.TRUE);

      if (opAuthor != null) {
        // The author's extra info records that a conversion happened and which member was
        // converted.
        opAuthor.setExtraInfo("guest-account.transformed", Boolean.TRUE);
        opAuthor.setExtraInfo("guest-account-contact-transform.id", JcmsUtil.getId(guest));
      }

      try {
        notifyGuestAccount(guest, context);
        notifySubmitter(guest, submitMember);
      } catch (Exception e) {
        LOGGER.warn("An exception occured while notifying about converted Guest: " + guest, e);
      }
    } catch (Throwable e) {
      LOGGER.warn("An exception occured while creating Guest: " + guest, e);
      if (guest != null && guest.isDBData()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Evicting data " + JcmsUtil.dataToString(guest));
        }
        HibernateUtil.evict(guest);
      }
      return false;
    }

    return true;
  }

  /**
   * General controller tasks for init methods: password, groups and workspaces refresh
   */
  private void performGuestOperationCommon(Member guest) {
    // A fixed placeholder password is set, and notifyGuestAccount then sends the guest a
    // change-password mail when notifications and mail are enabled.
    guest.setPassword("x");
    // Refreshing groups and the workspace set makes the groups added in asGuest take effect on the
    // member before it is stored.
    guest.refreshGroups();
    guest.refreshWorkspaceSet();
  }

  /**
   * @return build a valid login
   */
  private String buildLogin(Member member) {
    Objects.requireNonNull(member);
    // The builder is resolved again on every call, so a change to the builder property applies to
    // the next login.
    return getLoginBuilder().buildLogin(member);
  }

  /**
   * Returns false when notifications are disabled, when mail is disabled, or when the
   * change-password handler does not succeed. It returns true only when the handler reports
   * success.
   */
  private boolean notifyGuestAccount(Member guest, JcmsContext context) {
    Objects.requireNonNull(guest);

    if (!isGuestNotificationOnCreate()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("Notification on new Guest accounts are disabled. See property \"{0}\"",
            "jcmsplugin.collaborativespace.guestaccounts.create.notification-enabled"));
      }
      return false;
    }

    // Messages use the request context's language, or the channel language when no context is
    // given.
    String userLang;
    if (context != null) {
      userLang = context.getUserLang();
    } else {
      userLang = CHANNEL.getLanguage();
    }

    if (!CHANNEL.isMailEnabled()) {
      // With mail disabled, the user is warned through the context's session when there is one,
      // and the warning is always logged.
      if (context != null) {
        String msg = JcmsUtil.glp(userLang, "jcmsplugin.collaborativespace.guestaccounts.guest-request.notification.warn.mail-disabled");
        context.addMsgSession(new JcmsMessage(JcmsMessage.Level.WARN, msg));
      }
      String warn = "Mails are disabled. Account creation notification cannot be sent to Guest account " + JcmsUtil.dataToString(guest);
      PLUGIN_LOGGER.warn(warn);

      return false;
    }

    // The handler is configured as a change-password operation for the guest's id, run as the
    // channel's default admin, with no redirect.
    MailPasswordHandler handler = new MailPasswordHandler();
    if (context != null) {
      handler.setRequest(context.getRequest());
      handler.setResponse(context.getResponse());
    }
    handler.setNoRedirect(true);
    handler.setOpChangePassword(true);
    handler.setMbrId(guest.getId());
    handler.setLoggedMember(CHANNEL.getDefaultAdmin());
    try {
      // With a context, the handler is driven through validate, which uses the request and
      // response. Without one, the change-password operation is called directly.
      if (context != null) {
        if (handler.validate()) {
          return true;
        }
      } else if (handler.performOpChangePassword()) {
          return true;
      }
    } catch (IOException e) {
      LOGGER.error(
          MessageFormat.format("An exception occured during sending a change password request by mail to Guest account ''{0}'': {1}",
              JcmsUtil.dataToString(guest), e),
          e);
    }

    // Both a failed handler call and an IOException end here with the unknown-error warning.
    String msg = JcmsUtil.glp(userLang, "jcmsplugin.collaborativespace.guestaccounts.guest-request.notification.warn.unknown-error");
    JcmsMessage errMsg = new JcmsMessage(JcmsMessage.Level.WARN, msg);
    if (context != null) {
      JcmsContext.addMsgSession(context.getRequest(), errMsg);
    } else {
      PLUGIN_LOGGER.warn(msg);
    }

    return false;
  }


  private void notifySubmitter(Member guest, final Member submitMember) {
    Objects.requireNonNull(guest);
    Objects.requireNonNull(submitMember);

    String pluginName = "jcmsplugin-collaborativespace";

    // The alert name comes from the mode flag set by the perform method and from the notification
    // setting. For example, a creation with notifications disabled sends "silent-guest-creation".
    final boolean isAutomaticNotificationEnabled = isGuestNotificationOnCreate();
    final boolean guestCreationMode = Util.toBoolean(guest.getExtraInfo(GUEST_CREATE_CASE_EXTRAINFO), false);
    final boolean guestConvesionMode = Util.toBoolean(guest.getExtraInfo(GUEST_CONTACT_CONVERSION_CASE_EXTRAINFO), false);

    String alertName;
    if (guestCreationMode) {
      alertName = isAutomaticNotificationEnabled ? "guest-creation" : "silent-guest-creation";
    } else if (guestConvesionMode) {
      alertName = isAutomaticNotificationEnabled ? "contact-to-guest" : "silent-contact-to-guest";
    } else {
      // When neither mode flag is set, the submitter gets no alert.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.warn("Guest initialisation mode could not be identified. Cannot notify submiter.");
      }
      return;
    }

    // The organization is captured in a final local so the anonymous AlertBuilder can use it, and
    // null becomes an empty string.
    final String organization = Util.getString(guest.getOrganization(), "");


    // The anonymous subclass adds the organization to the alert parameters for every recipient.
    AlertBuilder alertBuilder = new AlertBuilder(Alert.Level.INFO, pluginName, alertName, guest) {
      @Override
      protected void addParams(Member recipient, Map<String, String> map, String lang) {
        map.put("organization", organization);
      }
    };

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Sending a notification alert to Guest submitter: " + JcmsUtil.dataToString(submitMember));
    }
    // Only the submit member is alerted, so it must not be null, as checked above.
    alertBuilder.sendAlert(submitMember);

  }

  public String getDefaultGroup(String wsId, final Member guestAccount) {
    if (Util.isEmpty(wsId)) {
      return null;
    }

    String defGroup = null;
    List<String> defaultGroupIdList = new ArrayList<>();

    // The guestAccount argument is passed as the operation author, so the result depends on that
    // member's signup workspaces.
    defGroup = getSignupWorkspaceDefaultGroup(wsId, guestAccount);
    if (defGroup != null) {
      defaultGroupIdList.add(defGroup);
    }

    return defGroup;
  }

  public void setHandlerGroups(AbstractGuestHandler handler, GuestRequest guestRequest, String[] groupIdArray) {
    Objects.requireNonNull(guestRequest);
    // When the input is empty, or nothing survives cleaning, the request's existing groups are
    // left unchanged.
    if (Util.isEmpty(groupIdArray)) {
      return;
    }

    String[] cleanedGroupIdArray;
    // Groups are cleaned against the handler's logged member, so only groups from that member's
    // signup workspaces can reach the request.
    cleanedGroupIdArray = cleanGroups(groupIdArray, handler.getLoggedMember());
    
    if (Util.isEmpty(cleanedGroupIdArray)) {
      return;
    }

    // The surviving ids replace the request's whole group set.
    Set<Group> groupSet = JcmsUtil.idCollectionToDataSet(Arrays.asList(cleanedGroupIdArray), Group.class);
    guestRequest.setGroups(groupSet);
  }

  protected MemberLoginBuilder getLoginBuilder() {
    // A configured class is used only if it resolves and is a MemberLoginBuilder. A class that
    // cannot be found or instantiated is logged and GuestLoginBuilder is used instead.
    String clazz = CHANNEL.getProperty("jcmsplugin.collaborativespace.guestaccounts.login-builder.clazz");
    if (Util.notEmpty(clazz)) {
      try {
        Class<?> builderClass = CHANNEL.getClass(clazz);
        if (MemberLoginBuilder.class.isAssignableFrom(builderClass)) {
          try {
            return (MemberLoginBuilder) builderClass.newInstance();
          } catch (Exception e) {
            LOGGER.error(e, e);
          }
        } else {
          // A resolved class that is not a MemberLoginBuilder throws this
          // IllegalArgumentException, which the ClassNotFoundException handler below does not
          // catch.
          throw new IllegalArgumentException(
              "Guest login builder clazz must be an instance of \"" + MemberLoginBuilder.class.getSimpleName() + "\"");
        }
      } catch (ClassNotFoundException e) {
        LOGGER.error(e, e);
      }
    }
    return new GuestLoginBuilder();
  }

  /**
   * @return the accessibleWorkspaces for guest.
   */
  public Set<String> getAccessibleWorkspacesIds() {
    // The set built by the latest reload is returned directly.
    return accessibleWorkspaceIdSet;
  }
  
  /**
   * @return the accessibleWorkspaces for guest.
   */
  public Set<Workspace> getAccessibleWorkspacesSet() {
    // The configured ids are resolved to workspaces on every call.
    return JcmsUtil.idCollectionToDataSet(getAccessibleWorkspacesIds(), Workspace.class);
  }
  
  /**
   * @return true if the ws is accessible to guest without being invited in.
   */
  public boolean isAccessibleWorkspace(Workspace ws) {
    if (ws == null) {
      return false;
    }
    
    // Only workspaces listed in the ws-open-to-guest properties count, and an empty configuration
    // makes every workspace inaccessible here.
    Set<Workspace> accessibleWorkspaces = getAccessibleWorkspacesSet();
    if (Util.isEmpty(accessibleWorkspaces)) {
      return false;
    }
    return accessibleWorkspaces.contains(ws);
  }

  /**
   * @return the Landing page workspace for the guest.
   */
  public Workspace getLandingPageWorkspace() {
    // This is the workspace resolved at the last property reload.
    return guestLandingPageWorkspace;
  }
  
  /**
   * @return returns whether the workspace is set as homepage workspace 
   */
  public boolean isLandingPageWorkspace(Workspace workspace) {
    // A null workspace is never the landing page, and otherwise the ids are compared with
    // JcmsUtil.isSameId.
    return workspace != null && JcmsUtil.isSameId(workspace, getLandingPageWorkspace());
  }
}
