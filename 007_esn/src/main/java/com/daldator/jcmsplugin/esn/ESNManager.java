package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.OrDataSelector;
import com.daldator.jcms.PagerParams;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.calendar.AbstractCalendarEvent;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalRedirect;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.profile.ProfileDisplayHandler;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.ReverseComparator;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import generated.Media;
import generated.MemberCategories;
import generated.MemberEducation;
import generated.MemberJob;
import generated.MemberProfile;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * For internal use only.
 * <p>
 * Central facade for common operations related to ESN plugin.
 * It also contains utilities method for searching through the network.
 * @see MemberNetwork
 */
public class ESNManager implements JPropertiesListener, ESNConstants, DBConstants, JcmsConstants {

  /**
   * Revision number of the class.
   */
  public static final String REVISION = "$Revision$";
  
  /**
   * LOGGER is the same logger under a second name; both are used below.
   */
  private static final Logger logger = Logger.getLogger(ESNManager.class);
  private static final Logger LOGGER = ESNManager.logger ;

  public static final String CONNECTION_ALERT = "connection";
  public static final String MAIL_NOTIFICATION_ENABLED_PROP = "jcmsplugin.esn.mail-notification.enabled";
  public static final String CONNECTION_REQUEST_ENABLED_PROP = "jcmsplugin.esn.connection-request.enabled";
  public static final String EXTERNAL_CONTACTS_PROP = "jcmsplugin.esn.external-contacts";
  public static final String MAP_SERVICE_PROP = "jcmsplugin.esn.map-service";
  public static final String AGREEMENT_REQUIRED_PROP = "jcmsplugin.esn.agreement.required";
  public static final String AGREEMENT_PUB_PROP = "jcmsplugin.esn.agreement.terms.pub";
  public static final String AGREEMENT_FIELD_PROP = "jcmsplugin.esn.agreement.terms.field";
  public static final String CONTACT_REFERRER_QS_PROP = "jcmsplugin.esn.contact-referrers.qs";
  public static final String MBR_EXTENDED_SEARCH_LIMIT_PROP = "jcmsplugin.esn.mbr-extended-search-limit";
  
  public static final String EXPERT_DIRECTORY_OPEN_ACCESS_PROP = "jcmsplugin.esn.expert-directory.open-access";  
  public static final String MEMBER_PROFILE_OPEN_ACCESS_PROP = "jcmsplugin.esn.member-profile.open-access";  
  public static final String CONNECTION_REQUEST_DECLINE_ALERT_ENABLED_PROP = "jcmsplugin.esn.connection-request.decline-alert.enabled";

  public static final String EXTRAINFO_ESN_STATUS = "jcmsplugin.esn.status";
  
  public static final String GUEST_ACCOUNT_GROUP_VID = "$id.jcmsplugin.collaborativespace.guestaccounts.group";
  public static final String GUEST_ACCOUNT_ENABLED_PROP = "jcmsplugin.collaborativespace.guestaccounts.enabled";
  
  private static final String EDIT_PROFILE_EXTRADATA_PREFIX = "jcmsplugin.esn.edit-profile.extradata.";
  private static final String CALENDAR_EVENT_GENERATED_CLASS_NAME = "generated.CalendarEvent";

  /**
   * Created when the class loads, so the constructor reads properties and registers the listener
   * before any caller can use the manager. It must stay declared after logger, because
   * initProperties logs and a static field declared later would still be null at that point.
   */
  private static final ESNManager SINGLETON = new ESNManager();

  // -------------------------------------------------------------------------
  // Properties
  // -------------------------------------------------------------------------

  private Channel channel = Channel.getChannel();
  /**
   * Built in init() before the properties are read and never replaced, so property reloads keep
   * the same network instance.
   */
  private MemberNetwork mbrNetwork;
  private MemberCategoriesManager mcatMgr = MemberCategoriesManager.getInstance();

  private boolean isConnectionRequestEnabled = false;
  private boolean isConnectionRequestDeclineAlertEnabled = false;
  private boolean isExternalContactsManaged = false;
  private PortalInterface memberProfilePortal;
  private String contactReferrerQS;
  private boolean isMapServiceEnabled = false;
  private boolean isAgreementRequired = false;
  private Publication agreementPub;
  /**
   * Built lazily by getEditorExtraDataMap and kept from then on; propertiesChange does not rebuild
   * it.
   */
  private Map<String, Set<String>> editorExtraDataMap;
  private int mbrExtendedSearchLimit = 100;
  /**
   * These initial values only last until initProperties runs from the constructor, which sets both
   * flags with a default of false.
   */
  private boolean isExpertDirectoryOpenAccess = true;
  private boolean isMemberProfileOpenAccess = true;
  
  // --------------------------------------------------------------------------
  // ACL
  // --------------------------------------------------------------------------
  protected static final String ACL_CAN_EXPORT_CSV = "plugins/directory/exportCsv";

  /**
   * Reflective handles for optional accessors, looked up once by initAssistantAccessor. A null
   * here means the method was not found, and the callers then return null or false.
   */
  private static Method getAssistantMethod;
  private static boolean assistantAccessorIsSet;

  private static Method showAssistantMethod;

  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------

  private ESNManager() {
    init();
  }

  /**
   * Returns the ESN manager.
   * @return the ESNManager
   */
  public static ESNManager getInstance() {
    return SINGLETON;
  }

  /**
   * Order matters: the network is created first because it receives this manager, then properties
   * are loaded, and only then is the listener registered. Each later property change reruns
   * initProperties.
   */
  private void init() {

    mbrNetwork = new MemberNetwork(this);

    initProperties();

    channel.addPropertiesListener(this);
  }

  /**
   * Every channel property change rereads all ESN settings, including the agreement publication
   * and the profile portal.
   */
  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }

  private void initProperties() {

    // Connection Request
    isConnectionRequestEnabled = channel.getBooleanProperty(CONNECTION_REQUEST_ENABLED_PROP, true);

    // Member profile portal
    initMemberProfilePortal();
        
    isExternalContactsManaged = channel.getBooleanProperty(EXTERNAL_CONTACTS_PROP, false);
    // Any non-empty value enables the map service. The same value is later used as the URL prefix
    // in getMapUrl.
    isMapServiceEnabled = Util.notEmpty(channel.getProperty(MAP_SERVICE_PROP, null));
    contactReferrerQS = channel.getProperty(CONTACT_REFERRER_QS_PROP, null);

    // Agreement
    isAgreementRequired = channel.getBooleanProperty(AGREEMENT_REQUIRED_PROP, false);
    // Stays null when the property is unset or names no publication, and checkAgreement then
    // accepts every member.
    agreementPub = channel.getPublication(channel.getProperty(AGREEMENT_PUB_PROP));
    
    // Members Directory
    isExpertDirectoryOpenAccess = channel.getBooleanProperty(EXPERT_DIRECTORY_OPEN_ACCESS_PROP, false);
    isMemberProfileOpenAccess = channel.getBooleanProperty(MEMBER_PROFILE_OPEN_ACCESS_PROP, false);
    
    // Connection declined
    isConnectionRequestDeclineAlertEnabled = channel.getBooleanProperty(CONNECTION_REQUEST_DECLINE_ALERT_ENABLED_PROP, true);
    
    // Extended search
    mbrExtendedSearchLimit = channel.getIntegerProperty(MBR_EXTENDED_SEARCH_LIMIT_PROP, 100);
    
    if (isAgreementRequired) {
      logger.info("ESN: Agreement is required.");
    }

    logger.info("ESN Manager initialized.");
  }

  /**
   * An empty id clears the portal. A non-empty id that does not resolve to a PortalInterface
   * leaves the portal as it was before this call.
   */
  private void initMemberProfilePortal() {
    
    String vid = channel.getProperty("$id.jcmsplugin.esn.profile.portal", "");
    if (Util.isEmpty(vid)) {
      memberProfilePortal = null;
      return;
    }
    
    Data portal = channel.getData(vid);

    if (portal instanceof PortalInterface) {
      memberProfilePortal = (PortalInterface)portal;
    }
  }

  // -------------------------------------------------------------------------
  // Manager property
  // -------------------------------------------------------------------------

  /**
   * Returns <code>true</code> if Connection Request is enabled
   * @return <code>true</code> if Connection Request is enabled
   */
  public boolean isConnectionRequestEnabled() {
    return isConnectionRequestEnabled;
  }

  /**
   * Returns <code>true</code> if external contacts are managed.
   * @return <code>true</code> if external contacts are managed
   */
  public boolean isExternalContactsManaged() {
    return isExternalContactsManaged;
  }

  /**
   * Returns <code>true</code> if map service (address) is enabled.
   * @return <code>true</code> if map service (address) is enabled.
   */
  public boolean isMapServiceEnabled() {
    return isMapServiceEnabled;
  }
  
  /**
   * Returns <code>true</code> if the alert when the member declines 
   * a connection is enabled.
   * @return <code>true</code> if the alert is enabled
   */
  public boolean isConnectionRequestDeclineAlertEnabled() {
    return isConnectionRequestDeclineAlertEnabled;
  }
  
  
  /**
   * For Internal Use Only
   * @return <code>true</code> if the expert directory is open to anonymous and guest access
   */
  public boolean isExpertDirectoryOpenAccess() {
    return isExpertDirectoryOpenAccess;
  }
  
  /**
   * For Internal Use Only
   * @return <code>true</code> if member profiles are open to anonymous access
   */
  public boolean isMemberProfileOpenAccess() {
    return isMemberProfileOpenAccess;
  }
  
  /**
   * For Internal Use Only<br>
   * @param user ...
   */
  public boolean canCreateExternalContacts(Member user) {

    if (!isExternalContactsManaged()) {
      return false;
    }

    if (!hasMemberProfile(user)) {
      return false;
    }

    if (!user.canCreateContact()) {
      return false;
    }

    return true;
  }

  /**
   * For Internal Use Only<br>
   * Update the database.
   */
  public void updateDB() {
    Iterator<MemberActivity> it = HibernateUtil.getDBDataIterator(MemberActivity.class);
    if (it == null) {
      return;
    }

    int i = 0;
    while (it.hasNext()) {
      MemberActivity act = it.next();
      String property = act.getProperty();
      if (property != null && property.startsWith("esn.")) {
        logger.info("Update " + act);
        // Only the leading prefix is rewritten; the rest of the property is kept as is.
        act.setProperty("jcmsplugin.esn." + property.substring("esn.".length())); 
        HibernateUtil.save(act);
      }
      // Counts every activity read, not only the ones that were changed.
      i++;
    }

    logger.info(i + " activities have been updated.");
  }

  // -------------------------------------------------------------------------
  // Manager methods
  // -------------------------------------------------------------------------

  /**
   * Returns the profile of the specified member.
   * @param member a member
   * @param create if <code>true</code> create a new member profile
   * @return the member profile
   */
  public MemberProfile getMemberProfile(Member member, boolean create) {
    if (member == null) {
      return null;
    }

    MemberProfile profile = getMemberInfo(MemberProfile.class, member);
    if (profile != null) {
      return profile;
    }
    else if (!create){
      return null;
    }

    profile = new MemberProfile();
    profile.setAuthor(member);
    profile.setTitle(member.getFullName());
    profile.performCreate(member);

    return profile;
  }

  /**
   * Returns the profile of the specified member.
   * Do not create a new one if there is no one.
   * @param member a member
   * @return the member profile
   */
  public MemberProfile getMemberProfile(Member member) {
    return getMemberProfile(member, false);
  }

  /**
   * Returns <code>true</code> if the given member has a profile.
   * @param member a member
   * @return <code>true</code> if the member has a profile
   */
  public boolean hasMemberProfile(Member member) {
    if (member == null) {
      return false;
    }
    
    // A count query, so this never loads the profile itself.
    return getMemberInfoCount(MemberProfile.class, member) > 0;
  }

  /**
   * Returns the profile completeness of the specified member.
   * @param member a member
   * @return the profile completeness
   */
  public int getMemberProfileCompleteness(Member member) {

    int score = 0;
    int total = 0;

    total += 1;
    if (Util.notEmpty(member.getSalutation())) {
      score += 1;
    }

    total += 1;
    if (Util.notEmpty(member.getJobTitle())) {
      score += 1;
    }

    total += 1;
    if (Util.notEmpty(member.getOrganization())) {
      score += 1;
    }

    total += 1;
    if (Util.notEmpty(member.getEmail())) {
      score += 1;
    }

    total += 1;
    if (Util.notEmpty(member.getPhone())) {
      score += 1;
    }

    total += 1;
    if (Util.notEmpty(member.getMobile())) {
      score += 1;
    }

    total += 1;
    if (Util.notEmpty(member.getAddress())) {
      score += 1;
    }

    total += 1;
    if (member.hasPhoto()) { 
      score += 1;
    }

    MemberProfile profile = getMemberProfile(member);

    total += 1;
    if (profile != null && Util.notEmpty(profile.getIntroduction())) {
      score += 1;
    }

    total += 1;
    if (profile != null && Util.notEmpty(profile.getInterest())) {
      score += 1;
    }

    total += 1;
    if (profile != null && Util.notEmpty(profile.getDateOfBirth())) {
      score += 1;
    }

    total += 1;
    if (profile != null && Util.notEmpty(profile.getDateOfArrival())) {
      score += 1;
    }

    // The connection criterion counts only when the member also has a profile, even though the
    // connection count does not come from the profile.
    total += 1;
    if (profile != null && getConnectionCount(member) > 0) {
      score += 1;
    }

    MemberCategories cats = getMemberCategories(member);

    total += 1;
    // Counts as soon as a MemberCategories object exists, whether or not it holds any category.
    if (cats != null) {
      score += 1;
    }

    total += 1;
    if (getMemberInfoCount(MemberJob.class, member) > 0) {
      score += 1;
    }

    total += 1;
    if (getMemberInfoCount(MemberEducation.class, member) > 0) {
      score += 1;
    }

    return (int)(100.0 * ((double)score / (double)total));
  }

  /**
   * Returns the portal to use for member's profile.
   * @return a portal
   */
  public PortalInterface getMemberProfilePortal() {

    return memberProfilePortal;
  }
  
  /**
   * Returns the member data of the specified member.
   * @param member a member
   * @param create if <code>true</code> create new member data if needed
   * @return the member data
   */
  public MemberData getMemberData(Member member, boolean create) {
    if (member == null) {
      return null;
    }

    MemberData memberData = getMemberInfo(MemberData.class, member);
    
    if (memberData != null) {
      return memberData;
    }
    else if (!create) {
      return null;
    }

    memberData = new MemberData();
    memberData.setAuthor(member);
    memberData.performCreate(member);

    return memberData;
  }

  /**
   * Returns the member data of the specified member.
   * Do not create a new one if there is no one.
   * @param member a member
   * @return the member data
   */
  public MemberData getMemberData(Member member) {
    return getMemberData(member, false);
  }

  /**
   * Returns the last status (micro blogging) of the specified member.
   * 
   * @param member a member
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @return the last status
   */
  public AbstractMicroBlogging getMemberStatus(Member member, Member loggedMember) {
    if (member == null) {
      return null;
    }

    return MicroBloggingManager.getInstance().getLastMicroBlogging(member, loggedMember);
  }

  /**
   * Updates the cache of the author member.
   * <p>
   * Note: this method is not guaranteed to update the cache. If the specified
   * micro blogging is not the last one, the cache is not updated.
   * 
   * @param status a micro blogging
   */
  protected void updateMemberStatusCache(AbstractMicroBlogging status) {
    if (status == null) {
      return;
    }

    Member member = status.getAuthor(false);
    if (member == null || !member.isStored()) {
      return;
    }

    // Check if the managed status is the most recent one
    AbstractMicroBlogging last = MicroBloggingManager.getInstance().getLastMicroBlogging(member);
    // This is a reference comparison, so an equal but separate instance of the latest status is
    // not cached.
    if (last != null && status != last) {
      return;
    }

    member.setExtraInfo(EXTRAINFO_ESN_STATUS, status);
  }

  /**
   * Clears the cached status by setting the extra info to null. Unstored or null members are
   * ignored.
   */
  protected void removeMemberStatusCache(Member member) {
    if (member == null || !member.isStored()) {
      return;
    }

    member.setExtraInfo(EXTRAINFO_ESN_STATUS, null);
  }

  // -------------------------------------------------------------------------
  // MemberCategories
  // -------------------------------------------------------------------------

  /**
   * Returns the Member Categories of the specified member.
   * @param member a member
   * @return the member category
   */
  public MemberCategories getMemberCategories(Member member) {
    return mcatMgr.getMemberCategories(member);
  }

  /**
   * Returns the Member Categories of the specified member.
   * @param memberId the id of a member
   * @return the member category
   */
  public MemberCategories getMemberCategories(String memberId) {
    return mcatMgr.getMemberCategories(memberId);
  }

  /**
   * Returns the root set of categories.
   * @return the root set
   */
  public Set<Category> getMemberCategoriesRootSet() {
    return mcatMgr.getMemberCategoriesRootSet();
  }

  /**
   * Returns the member category map of the specified member.
   * @param member a member
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param lang a property key selector
   * @return the member category map
   */
  public Map<Category,Set<Category>> getMemberCategoryMap(Member member, Member loggedMember, String lang) {
    return mcatMgr.getMemberCategoryMap(member, loggedMember, lang);
  }

  /**
   * Returns the root set containing the display categories only.
   * @return the display root set
   */
  public Set<Category> getMemberCategoriesDisplayRootSet() {
    return mcatMgr.getMemberCategoriesDisplayRootSet();
  }

  /**
   * Returns the member set that belongs to the specified category.
   * @param cat a category
   * @return the member set
   */
  public Set<Member> getMemberByCategory(Category cat) {
    return mcatMgr.getMemberByCategory(cat);
  }

  /**
   * Search member by categories.
   * @param categoryNames a set of category names
   * @return the set of member
   */
  public Set<Member> searchMembersByCategories(String[] categoryNames) {
    return mcatMgr.searchMembersByCategories(categoryNames);
  }

  /**
   * Add member to the specified category set.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param memberCats a set of categories
   */
  public void addMemberCategories(Member loggedMember, Set<Category> memberCats) {
    mcatMgr.addMemberCategories(loggedMember, memberCats);
  }

  /**
   * This method must be called when {@link Member#getFirstName()}
   * or {@link Member#getName()} has changed.
   * @param member a member
   */
  public void renameMemberCategories(Member member) {
    mcatMgr.renameMemberCategories(member);
  }
  
  // -------------------------------------------------------------------------
  // Member connection request
  // -------------------------------------------------------------------------

  /**
   * Get list of member connection request.
   * @param member a member
   * @param status the status of the member connection request
   * @return list of member connection request
   */
  public List<MemberConnectionRequest> getMemberConnectionRequestReceivedList(Member member, int status) {
    if (member == null) {
      return null;
    }
    
    // The count query runs first, so a member with no request gets an empty list without running
    // the full query. A null member gives null, not an empty list.
    if (!hasMemberConnectionRequestReceived(member, status)) {
      return Collections.emptyList();
    }

    return (List<MemberConnectionRequest>)HibernateUtil.query(MemberConnectionRequest.class,
    		new String[] { "memberId", "requestStatus" },
    		new Object[] { member.getId(), status });
  }

  /**
   * Returns <code>true</code> if the specified member has receive 
   * at least one member connection request.
   * @param member a member
   * @param status the status of the member connection request
   * @return <code>true</code> if has received at least one member connection request
   */
  public boolean hasMemberConnectionRequestReceived(Member member, int status) {
    if (member == null) {
      return false;
    }
    
    return HibernateUtil.queryCount(MemberConnectionRequest.class,
                                          new String[] { "memberId", "requestStatus" },
                                          new Object[] {  member.getId(), status }) > 0;
  }

  /**
   * Get list of member connection request sent.
   * @param member a member
   * @param status the status of the member connection request
   * @return list of member connection request
   */
  public List<MemberConnectionRequest> getMemberConnectionRequestSentList(Member member, int status) {
    if (member == null) {
      return null;
    }
    
    if (!hasMemberConnectionRequestSent(member, status)) {
      return Collections.emptyList();
    }

    List<MemberConnectionRequest> list =
      (List<MemberConnectionRequest>)HibernateUtil.query(MemberConnectionRequest.class,
    		                                             new String[] { "authorId",  "requestStatus" },
    		                                             new Object[] {  member.getId(), status });
    return list;
  }

  /**
   * Returns <code>true</code> if the specified member has send
   * at least one member connection request.
   * @param member a member 
   * @param status the status of the member connection request
   * @return <code>true</code> if has send at least one member connection request
   */
  public boolean hasMemberConnectionRequestSent(Member member, int status) {
    if (member == null) {
      return false;
    }
    
    return HibernateUtil.queryCount(MemberConnectionRequest.class,
                                          new String[] { "authorId", "requestStatus" },
                                          new Object[] {  member.getId(), status }) > 0;
  }

  /**
   * Get list of member connection request.
   * @param member a member
   * @return list of all member connection request sent by the member
   */
  public List<MemberConnectionRequest> getMemberConnectionRequestList(Member member) {
    return HibernateUtil.query(MemberConnectionRequest.class, "authorId", member.getId());
  }

  /**
   * Get connection request.
   * @param authorId the id of the author
   * @param memberId the id of the member
   * @return the connection request
   */
  public MemberConnectionRequest getMemberConnectionRequest(String authorId, String memberId) {

    return Util.getFirst(HibernateUtil.query(MemberConnectionRequest.class,
        new String[] { "authorId", "memberId" },
        new String[] { authorId,    memberId }));
  }
  
  /**
   * Get connection request.
   * @param member ...
   * @param friend ...
   * @return the connection request, or <code>null</code> if the specified member or friend is <code>null</code>
   */
  public MemberConnectionRequest getMemberConnectionRequest(Member member, Member friend) {
    if ((member == null) || (friend == null)) {
      return null;
    }
    
    return getMemberConnectionRequest(member.getId(), friend.getId());
  }
  // -------------------------------------------------------------------------
  // Member Extra info
  // -------------------------------------------------------------------------

  /**
   * Returns the list of job of the specified member.
   * <p>
   * The list is ordered by start date.
   * @param member a member
   * @return the job list
   */
  public List<MemberJob> getMemberJobList(Member member) {
    // Sorted by start date descending, so the most recent job comes first.
    return getMemberInfoList(MemberJob.class, member, "startDate desc");
  }
  
  /**
   * Returns the list of education of the specified member.
   * <p>
   * The list is ordered by start date.
   * @param member a member
   * @return the education list
   */
  public List<MemberEducation> getMemberEducationList(Member member) {
    return getMemberInfoList(MemberEducation.class, member, "startDate desc");
  }
  
  /**
   * Returns the list of link of the specified member.
   * <p>
   * The list is ordered by creation date.
   * @param member a member
   * @return the link list
   */
  public List<MemberLink> getMemberLinkList(Member member) {
    // Sorted by creation date ascending, so the oldest link comes first.
    return getMemberInfoList(MemberLink.class, member, "cdate asc");
  }

  /**
   * Returns <code>true</code> if the logged member can add a note on the target member.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param member a member
   * @return <code>true</code> if the logged member can add a note on the target member
   */
  public boolean canAddNote(Member loggedMember, Member member) {

    if (!channel.isDataWriteEnabled()) {
      return false;
    }
    
    if (!member.isContact()) {
      return false;
    }
    
    return isConnected(loggedMember, member);
  }


  /**
   * Returns <code>true</code> if the logged member can edit the specified note.
   * @param note a note
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @return <code>true</code> if the logged member can edit the specified note
   */
  public boolean canEditNote(MemberNote note, Member loggedMember) {

    if (!channel.isDataWriteEnabled()) {
      return false;
    }
    
    // Only the author of a note may edit it, and only while data writes are enabled.
    return JcmsUtil.isSameId(loggedMember, note.getAuthor());
  }
  
  /**
   * Returns the list of note of the specified member (all the authors).
   * @param member a member
   * @return the note list
   */
  public List<MemberNote> getAllMemberNoteList(Member member) {
    if (member == null) {
      return null;
    }

    return (List<MemberNote>)HibernateUtil.query(MemberNote.class, "memberId", member.getId());
  }

  /**
   * Returns the list of note of the specified member (this specific user).
   * @param member a member
   * @return the note list
   */
  public List<MemberNote> getMemberNoteList(Member member) {
    if (member == null) {
      return null;
    }

    return (List<MemberNote>)HibernateUtil.query(MemberNote.class, "authorId", member.getId());
  }
  
  /**
   * Returns the list of notes written by the specified author about the specified member.
   * 
   * @param member target data current member of the method
   * @param author data current member of the method
   * @return the note list
   */
  public List<MemberNote> getMemberNoteList(Member member, Member author) {
    if (member == null || author == null) {
      return null;
    }

    // Both ids must match: notes about member written by author.
    return (List<MemberNote>)HibernateUtil.query(
        MemberNote.class, 
        new String[] { "memberId",    "authorId" }, 
        new String[] {  member.getId(), author.getId() });
  }
  

    
  /**
   * Returns the extra info of the specified class.
   * @param clazz a class
   * @param member the reference of the given class
   * @return the extra info
   */
  @SuppressWarnings("unchecked")
  private <T> T getMemberInfo(Class<T> clazz, Member member) {
    if (member == null) {
      return null;
    }

    return (T)HibernateUtil.queryUnique(clazz, "authorId", member.getId());
  }

  /**
   * Returns the list of extra info of the specified class.
   * @param clazz a class
   * @param member the reference of the given class
   * @param sort a sort property
   * @return the extra info
   */
  private <T> List<T> getMemberInfoList(Class<T> clazz, Member member, String sort) {
    if (member == null) {
      return null;
    }

    return (List<T>)HibernateUtil.query(clazz, "authorId", member.getId(), sort);
  }

  
  /**
   * Returns 0 for a null member, so callers can compare it with 0 without a null check.
   */
  private int getMemberInfoCount(Class<?> clazz, Member member) {
    if (member == null) {
      return 0;
    }

    return (int)HibernateUtil.queryCount(clazz, "authorId", member.getId());
  }

  // -------------------------------------------------------------------------
  // MemberNetwork
  // -------------------------------------------------------------------------

  MemberNetwork getMemberNetwork() {
    return mbrNetwork;
  }
  
  /**
   * Connect the specified members.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param mbrAdded ...
   */
  public void connectMember(Member loggedMember, Member mbrAdded) {
    mbrNetwork.connectMember(loggedMember, mbrAdded);
    
    if (!isConnectionRequestEnabled && mbrAdded != null && mbrAdded.isAccount()) {
      sendConnectionNotification(loggedMember, mbrAdded);
    }
  }
  
  private void sendConnectionNotification(Member sender, Member recipient) {
    new AlertBuilder(Alert.Level.INFO, "jcmsplugin-esn", CONNECTION_ALERT, null, sender).sendAlert(recipient);
  }

  /**
   * Disconnect the specified members.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param mbrRemoved ...
   * @param checkRHF ...
   */
  public void disconnectMember(Member loggedMember, Member mbrRemoved, boolean checkRHF) {
    mbrNetwork.disconnectMember(loggedMember, mbrRemoved, checkRHF);
  }

  /**
   * Returns the connection set of the specified member.
   * @param member a member
   * @return the connection set
   */
  public Set<Member> getConnectionSet(Member member) {
    Set<Member> set = mbrNetwork.getConnectionSet(member);
    removeDisableMembers(set);
    return set;
  }

  /**
   * Returns the connection set of the specified member.
   * @param member a member
   * @param removeDisable If <code>true</code>, removes disabled accounts
   *        from the list
   * @return the connection set
   */
  public Set<Member> getConnectionSet(Member member, boolean removeDisable) {
    Set<Member> set = mbrNetwork.getConnectionSet(member, removeDisable);
    removeDisableMembers(set);
    return set;
  }

  /**
   * Returns the connection id set of the specified member.
   * @param member a member
   * @return the connection id set
   */
  public Set<String> getConnectionIdSet(Member member) {
    if (member == null) {
      return null;
    }

    return mbrNetwork.getConnectionSet(member.getId());
  }

  public Set<Member> getCommonConnectionSet(Member mbr1, Member mbr2) {
    Set<Member> set = mbrNetwork.getCommonConnectionSet(mbr1, mbr2);
    
    removeDisableMembers(set);
    return set;
  }
  
  /**
   * Returns the sorted connection set of the specified member.
   * @param member a member
   * @param removeAccount If <code>true</code>, filter out the accounts
   * @param removeContact If <code>true</code>, filter out the contacts
   * @return the connection set
   */
  public SortedSet<Member> getSortedConnectionSet(Member member, boolean removeAccount, boolean removeContact) {
    Set<Member> set = getConnectionSet(member);
    DataSelector sel = getDataSelector(removeAccount, removeContact);
    
    SortedSet<Member> sortedSet = JcmsUtil.select(set, sel, null);
    
    if (removeAccount) {
      removeDisableMembers(sortedSet);
    }
    
    return sortMemberSet(sortedSet);
  }

  /**
   * Returns the sorted common connection set of the specified member.
   * @param mbr1 a member
   * @param mbr2 a member
   * @param removeAccount If <code>true</code>, filter out the accounts
   * @param removeContact If <code>true</code>, filter out the contacts
   * @return the connection set
   */
  public SortedSet<Member> getSortedCommonConnectionSet(Member mbr1, Member mbr2, boolean removeAccount, boolean removeContact) {
    Set<Member> set = getCommonConnectionSet(mbr1, mbr2);
    DataSelector sel = getDataSelector(removeAccount, removeContact);

    return sortMemberSet(JcmsUtil.select(set, sel, null));

  }

  /**
   * Keeps a member if it is a contact or is enabled, so only disabled accounts are removed. The
   * set is changed in place, and callers pass sets they return afterwards.
   */
  protected void removeDisableMembers(Set<Member> memberSet) {
    DataSelector enabledSel = new Member.EnabledSelector();
    DataSelector contactSet = new Member.ContactSelector();
    OrDataSelector orSel = new OrDataSelector(contactSet, enabledSel);
    
    JcmsUtil.applyDataSelector(memberSet, orSel);
  }

  /**
   * Returns the set of common connection of two members.
   * @param member a member
   * @param other another member
   * @return the set of common connection
   */
  public Set<Member> getOtherConnectionSet(Member member, Member other) {
    return mbrNetwork.getOtherConnectionSet(member, other);
  }

  
  /**
   * Returns the sorted set of common connection of two members.
   * @param member a member
   * @param other another member
   * @param removeAccount If <code>true</code>, filter out the accounts
   * @param removeContact If <code>true</code>, filter out the contacts
   * @return the set of common connection
   */
  public SortedSet<Member> getSortedOtherConnectionSet(Member member, Member other, boolean removeAccount, boolean removeContact) {
    Set<Member> set = getOtherConnectionSet(member, other);
    DataSelector sel = getDataSelector(removeAccount, removeContact);
    SortedSet<Member> sortedSet = JcmsUtil.select(set, sel, null);
    removeDisableMembers(sortedSet);
    return sortMemberSet(sortedSet);

  }

  /**
   * Returns a selector only when exactly one flag is set: AccountSelector when removeAccount is
   * set, ContactSelector when removeContact is set. When both or neither are set, the result is
   * null.
   */
  protected DataSelector getDataSelector(boolean removeAccount, boolean removeContact) {
    DataSelector sel = null;
    
    if (removeAccount && !removeContact) {
      sel = new Member.AccountSelector();
    }
    else if (!removeAccount && removeContact) {
      sel = new Member.ContactSelector();
    }
    return sel;
  }

  /**
   * Orders by member name. An empty or null input gives a new empty TreeSet with natural ordering,
   * so callers always get a non-null set.
   */
  private SortedSet<Member> sortMemberSet(Set<Member> set) {
    if (Util.isEmpty(set)) {
      return new TreeSet<Member>();
    }
    
    SortedSet<Member> sortedSet = new TreeSet<Member>(Member.getNameComparator());
    sortedSet.addAll(set);
    return sortedSet;
  }

  /**
   * Returns the number of connection of the specified member.
   * @param member a member
   * @return the number of connection
   */
  public int getConnectionCount(Member member) {
    return mbrNetwork.getConnectionCount(member);
  }

  /**
   * Returns <code>true</code> if the specified members are connected.
   * @param mbr1 a member
   * @param mbr2 the other member
   * @return <code>true</code> if the specified members are connected
   */
  public boolean isConnected(Member mbr1, Member mbr2) {
    return mbrNetwork.isConnected(mbr1, mbr2);
  }

  /**
   * Follow the specified members.
   * @param mbrFollowed ...
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   */
  public void followMember(Member mbrFollowed, Member loggedMember) {
    mbrNetwork.followMember(loggedMember, mbrFollowed);
  }

  /**
   * Unfollow the specified members.
   * @param mbrFollowed ...
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   */
  public void unfollowMember(Member mbrFollowed, Member loggedMember) {
    mbrNetwork.unfollowMember(loggedMember, mbrFollowed);
  }

  /**
   * Returns the following count of the specified member.
   * @param member a member
   * @return the following count
   */
  public int getFollowingCount(Member member) {
    return mbrNetwork.getFollowingCount(member);
  }

  /**
   * Returns the follower count of the specified member.
   * @param member a member
   * @return the follower count
   */
  public int getFollowerCount(Member member) {
    return mbrNetwork.getFollowerCount(member);
  }

  /**
   * Returns <code>true</code> if the member follows the other.
   * @param follower the follower
   * @param followed the followed
   * @return <code>true</code> if the follower follows the followed
   */
  public boolean isFollowing(Member follower, Member followed) {
    return mbrNetwork.isFollowing(follower, followed);
  }

  /**
   * Returns <code>true</code> if the member is followed by the other.
   * @param followed the followed
   * @param follower the follower
   * @return <code>true</code> if the followed is followed by the follower
   */
  public boolean isFollowed(Member followed, Member follower) {
    return mbrNetwork.isFollowed(followed, follower);
  }

  /**
   * Returns the following set of the specified member.
   * @param member a member
   * @return the following set
   */
  public Set<Member> getFollowingSet(Member member) {
    Set<Member> set = mbrNetwork.getFollowingSet(member);
    removeDisableMembers(set);
    return set;
  }

  /**
   * Returns the sorted following set of the specified member.
   * @param member a member
   * @return the sorted following set
   */
  public SortedSet<Member> getSortedFollowingSet(Member member) {
    return sortMemberSet(getFollowingSet(member));
  }

  /**
   * Returns the follower set of the specified member.
   * @param member a member
   * @return the follower set
   */
  public Set<Member> getFollowerSet(Member member) {
    Set<Member> set = mbrNetwork.getFollowerSet(member);
    removeDisableMembers(set);
    return set;
  }

  /**
   * Returns the sorted follower set of the specified member.
   * @param member a member
   * @return the follower set
   */
  public SortedSet<Member> getSortedFollowerSet(Member member) {
    return sortMemberSet(getFollowerSet(member));
  }

  /**
   * Find a path between the two members.
   * @param mbr1 a member
   * @param mbr2 a member
   * @return the list of members defining the path (contains <code>mbr1</code>
   * and <code>mbr2</code>)
   */
  public List<Member> findPath(Member mbr1, Member mbr2) {
    return mbrNetwork.findPath(mbr1, mbr2);
  }

  /**
   * Add a MemberData.
   * <p>
   * Use this method carefully, because MemberData is graph database oriented,
   * so a bad use can lead to spammed data.
   * To avoid this problem, use {@link #getMemberData(Member)} with
   * <code>create</code> parameter set to <code>true</code> to be sure that
   * one and only one MemberData will be created for one member.
   * <p>
   * @param md a member data
   */
  public void addMemberData(MemberData md) {
    mbrNetwork.addMemberData(md, false);
  }

  /**
   * Update a MemberData.
   * <p>
   * Use this method carefully, because MemberData is graph database oriented,
   * so a bad use can lead to spammed data.
   * To avoid this problem, use {@link #getMemberData(Member)} with
   * <code>create</code> parameter set to <code>true</code> to be sure that
   * one and only one MemberData will be created for one member.
   * <p>
   * @param md a member data
   */
  public void updateMemberData(MemberData md) {
    mbrNetwork.updateMemberData(md);
  }

  /**
   * Delete the specified MemberData.
   * <p>
   * Use this method carefully, because MemberData is graph database oriented,
   * so a bad use can lead to spammed data.
   * To avoid this problem, use {@link #getMemberData(Member)} with
   * <code>create</code> parameter set to <code>true</code> to be sure that
   * one and only one MemberData will be created for one member.
   * <p>
   * @param md a member data
   */
  public void deleteMemberData(MemberData md) {
    mbrNetwork.deleteMemberData(md);
  }

  /**
   * Check if a contact can be recommended the specified member.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param contact ...
   * @return <code>true</code> if the contact can be recommended
   */
  public boolean canBeRecommended(Member loggedMember, Member contact) {
    if (loggedMember == null || contact == null) {
      return false;
    }
    
    // Same member
    if (loggedMember == contact) {
      return false;
    }

    Set<Member> memberConnectionSet = getConnectionSet(loggedMember, false);
    if (Util.isEmpty(memberConnectionSet)) {
      return false;
    }
    
    for (Member connection : memberConnectionSet) {
      if (connection == contact) {
        continue;
      }
      
      // The specified contact is already connected with a member connection. 
      if (isConnected(contact, connection)) {
        continue;
      }
      
      return true;
    }

    // No recommendation possible
    return false;
  }

  /**
   * Returns the recommendation recipient set.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param contact ...
   * @return the recommendation recipient set
   */
  public Set<Member> getRecommendationRecipientSet(Member loggedMember, Member contact) {
    if (loggedMember == null || contact == null) {
      return null;
    }
    
    Set<Member> memberConnectionSet = getConnectionSet(loggedMember, false);
    if (Util.isEmpty(memberConnectionSet)) {
      return null;
    }

    Set<Member> connectedMemberSet = new HashSet<Member>();
    
    for (Member connection : memberConnectionSet) {
      if (connection == contact) {
        continue;
      }
      
      // The specified contact is already connected with a member connection. 
      if (isConnected(contact, connection)) {
        continue;
      }
      
      connectedMemberSet.add(connection);
    }

    return connectedMemberSet;
  }

  /**
   * Returns <code>true</code> if the connection map can be generated.
   * @return <code>true</code> if the connection map can be generated
   */
  public boolean isConnectionMapEnabled() {
    return mbrNetwork.isConnectionMapEnabled();
  }

  /**
   * Generate the connection HTML map. 
   * @param member a member
   * @param removeAccount If <code>true</code>, filter out the accounts
   * @param removeContact If <code>true</code>, filter out the contacts
   * @param maxUser The maximum number of user to display
   * @param language the language key to use when generating
   * @return the connection map (HTML code)
   */
  public String generateConnectionMap(Member member, boolean removeAccount, boolean removeContact, int maxUser, String language) {
    return mbrNetwork.generateConnectionMap(member, removeAccount, removeContact, maxUser, language);
  }

  /**
   * Returns the connection cloud for a member.
   * <p>
   * The cloud is represented as a {@link Map} of {@link Member} associated
   * to their proportion in the network.
   * 
   * @param member a member
   * @param removeAccount If <code>true</code>, filter out the accounts
   * @param removeContact If <code>true</code>, filter out the contacts
   * @param maxUser The maximum number of user to display
   * @return the connection cloud
   */
  public Map<Member, Integer> getConnectionCloud(Member member, boolean removeAccount, boolean removeContact, int maxUser) {
    return mbrNetwork.getConnectionCloud(member, removeAccount, removeContact, maxUser);
  }

  // -------------------------------------------------------------------------
  // MemberNetwork Statistics
  // -------------------------------------------------------------------------

  /**
   * Returns the connection ratio (connection/member> to evaluate the network.
   * @return the connection ratio
   */
  public double getConnectionRatio() {
    return mbrNetwork.getConnectionRatio();
  }

  /**
   * Returns the follower ratio (follower/member> to evaluate the network.
   * @return the follower ratio
   */
  public double getFollowerRatio() {
    return mbrNetwork.getFollowerRatio();
  }

  /**
   * Returns the following ratio (following/member> to evaluate the network.
   * @return the following ratio
   */
  public double getFollowingRatio() {
    return mbrNetwork.getFollowingRatio();
  }

  /**
   * Returns the profile completeness of all the members.
   * @return the profile completeness
   */
  public int getMemberProfileCompleteness() {
    DataSelector usageUserSel = new Member.UsageSelector(0);
    Set<Member> set = JcmsUtil.select(channel.getDataSet(Member.class), usageUserSel, null);

    int score = 0;

    for (Member member : set) {
      score += getMemberProfileCompleteness(member);
    }

    return score / set.size();
  }

  /**
   * Returns the closeness from a member to another.
   * @param mbr1 a member
   * @param mbr2 a member
   * @return the closeness
   */
  public int getCloseness(Member mbr1, Member mbr2) {
    return mbrNetwork.getCloseness(mbr1, mbr2);
  }

  // -------------------------------------------------------------------------
  // User suggestion
  // -------------------------------------------------------------------------

  /**
   * Returns the list of suggestions for the specified member.
   * <p>
   * Suggestions are first searched for people within the same spaces as the
   * specified member.
   * If the search engine does not find enough
   * suggestions it uses the {@link MemberNetwork} object to find suggestions,
   * then the member categories. 
   * <p> 
   * @param loggedMember the member for which we want user suggestions (can be <code>null</code>)
   * @param max the maximum of results
   * @return the suggestion set
   */
  public Set<Member> findConnectionSuggestionSet(Member loggedMember, int max) {
    Set<Member> set = findConnectionSuggestionSetInternal(loggedMember, max);

    // No constraint
    if (Util.getSize(set) <= max) {
      return set;
    }

    // Otherwise remove the extra elements
    int n = 0;
    Iterator<Member> it = set.iterator();
    while (it.hasNext()) {
      it.next();
      if (n >= max) {
        it.remove();
      }
      n++;
    }

    return set;
  }
  
  /**
   * paths collects the member ids that must never be suggested: rejected ids, the member itself,
   * current connections, and recipients of sent requests. Each source adds its own results to
   * paths, so later sources do not repeat them.
   */
  private Set<Member> findConnectionSuggestionSetInternal(Member member, int max) {
    if (member == null) {
      return null;
    }
     
    long startAt = System.currentTimeMillis();

    // Init and get the data
    MemberData loggedMemberData = getMemberData(member);

    Set<String> paths;
    if (loggedMemberData != null) {
      // Copies the rejected set, so ids added below never reach the member's stored data.
      paths = new HashSet<String>(loggedMemberData.getRejectedSuggestionSet());
    } else {
      paths = new HashSet<String>(128);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("1. Skip rejected suggestion set: " + (System.currentTimeMillis() - startAt) + " ms");
      startAt = System.currentTimeMillis();
    }

    // The member itself
    paths.add(member.getId());

    // Skip the members that are connected
    Set<String> memberConnectionIdSet = mbrNetwork.getConnectionSet(member.getId());
    if (memberConnectionIdSet != null) {
      paths.addAll(memberConnectionIdSet);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("2. Skip the connection of the member: " + (System.currentTimeMillis() - startAt) + " ms");
      startAt = System.currentTimeMillis();
    }


    // Recipients of sent requests with status 0 are excluded, but only when requests are enabled.
    if (isConnectionRequestEnabled) {
      // Skip the connection request sent
      List<MemberConnectionRequest> mcrSentList = getMemberConnectionRequestSentList(member, 0);
      if (mcrSentList != null) {
        for (MemberConnectionRequest mcr : mcrSentList) {
          Member mbr = mcr.getMember();
          if (mbr != null) {
            paths.add(mbr.getId());
          }
        }
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("3. Skip the connection request sent: " + (System.currentTimeMillis() - startAt) + " ms");
      startAt = System.currentTimeMillis();
    }


    // Sorted by member name, so the final set comes out in name order whatever source each
    // suggestion came from.
    Set<Member> suggestionSet = new TreeSet<Member>(Member.getNameComparator());
    // Workspace
    List<Member> wspSuggestionList = findSuggestionFromWorkspaces(member, max, paths);
    
    int suggestionSize = Util.getSize(wspSuggestionList);
    if (suggestionSize > 0) {
      // Add suggestions
      suggestionSet.addAll(wspSuggestionList);
      
      // Stops at the workspace source when it alone reaches max, so the network and category
      // searches are skipped.
      if (suggestionSize >= max) { 
        if (logger.isTraceEnabled()) {
          logger.trace("4a. Find suggestions from the workspaces: " + (System.currentTimeMillis() - startAt) + " ms");
          startAt = System.currentTimeMillis();
        }
  
        return suggestionSet;
      }
      
      // Update paths
      paths.addAll(JcmsUtil.dataCollectionToIdSet(wspSuggestionList));
    }

    if (logger.isTraceEnabled()) {
      logger.trace("4b. Find suggestions from the workspaces: " + (System.currentTimeMillis() - startAt) + " ms");
      startAt = System.currentTimeMillis();
    }
    

    // Connection network
    List<Member> ntwSuggestionList = mbrNetwork.findConnectionSuggestionList(member, max, paths);
    if (Util.notEmpty(ntwSuggestionList)) {

      // Add suggestions
      suggestionSet.addAll(ntwSuggestionList);
      
      // This compares the combined size of all sources so far, not just the network list.
      if (Util.getSize(suggestionSet) >= max) {
        if (logger.isTraceEnabled()) {
          logger.trace("5a. Find suggestions from the connections: " + (System.currentTimeMillis() - startAt) + " ms");
          startAt = System.currentTimeMillis();
        }
  
        return suggestionSet;
      }
      
      // Update paths
      paths.addAll(JcmsUtil.dataCollectionToIdSet(ntwSuggestionList));
    }

    if (logger.isTraceEnabled()) {
      logger.trace("5b. Find suggestions from the connections: " + (System.currentTimeMillis() - startAt) + " ms");
      startAt = System.currentTimeMillis();
    }


    // Search from member category
    List<Member> memberCatSuggestionList = findSuggestionFromMemberCategories(member, max, paths);
    if (Util.notEmpty(memberCatSuggestionList)) {
      // Add suggestions
      suggestionSet.addAll(memberCatSuggestionList);
      
      if (Util.getSize(suggestionSet) >= max) {
        if (logger.isTraceEnabled()) {
          logger.trace("6a. Find suggestions from the categories: " + (System.currentTimeMillis() - startAt) + " ms");
          startAt = System.currentTimeMillis();
        }
  
        return suggestionSet;
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("6b. Find suggestions from the categories: " + (System.currentTimeMillis() - startAt) + " ms");
      startAt = System.currentTimeMillis();
    }

    return suggestionSet;
  }

  /**
   * Collects members of open collaborative spaces, skipping excluded ids, disabled accounts and
   * duplicates. It stops as soon as max members are found. Returns null when the member has no
   * workspace set.
   */
  private List<Member> findSuggestionFromWorkspaces(Member member, int max, Set<String> paths) {
    
    Set<Workspace> wsSet = member.getWorkspaceSet();

    if (wsSet == null) {
      return null;
    }

    // Iterate over workspaces
    List<Member> wspSuggestionList = new ArrayList<Member>();
    
    for (Workspace ws : wsSet) {
      if (ws.isClosed() || !ws.isCollaborativeSpace()) {
        continue;
      }
      
      Set<Member> wsMemberSet = ws.getMemberSet();
      for (Member mbr : wsMemberSet) {
        
        // Skip evil members 
        if (paths.contains(mbr.getId())) {
          continue;
        }
        if (mbr.isAccount() && mbr.isDisabled()) {
          continue;
        }
        
        // List.contains is linear, which matters only for large workspaces.
        if (wspSuggestionList.contains(mbr)) {
          continue;
        }
        
        wspSuggestionList.add(mbr);
        
        if (wspSuggestionList.size() >= max) {
          return wspSuggestionList;
        }
      }
    }
    
    return wspSuggestionList;
  }

  private List<Member> findSuggestionFromMemberCategories(Member member, int max, Set<String> paths) {
    MemberCategories categories = getMemberCategories(member);
    
    if (categories == null) {
      return null;
    }

    List<Member> memberCatSuggestionList = new ArrayList<Member>();
    Set<Member> memberSet = searchMembersByCategories(JcmsUtil.dataArrayToStringArray(categories.getCategories()));
    
    if (memberSet == null) {
      return null;
    }
    
    // offset counts every member visited, including skipped ones, and is checked before it is
    // incremented. At most max + 1 members are examined. For example, with max 3, members at
    // positions 0 to 3 are examined and the loop breaks at position 4.
    int offset = 0;
    for (Member mbr : memberSet) {
      
      if (offset++ > max) {
        break;
      }

      // Skip evil members 
      if (paths.contains(mbr.getId())) {
        continue;
      }
      
      if (memberCatSuggestionList.contains(mbr)) {
        continue;
      }
      
      memberCatSuggestionList.add(mbr);
    }
    return memberCatSuggestionList;
  }



  /**
   * Returns <code>true</code> if the "Create Connection" button is available.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param suggestion a suggestion 
   * @return <code>true</code> if the button is available
   */
  public boolean showAddSuggestion(Member loggedMember, Member suggestion) {
    if (loggedMember == null || suggestion == null) {
      return false;
    }

    if (!Channel.getChannel().isDataWriteEnabled()) {
      return false;
    }

    if (isConnected(suggestion, loggedMember)) {
      return false;
    }

    if (suggestion.isContact()) {
      return true;
    }
    
    if (isConnectionRequestEnabled()) {
      // Effectively send a request
      if (!hasReceivedMCR(loggedMember, suggestion) &&
          !hasSentMCR(loggedMember, suggestion)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * A pending request authored by sender to addreSSee.
   */
  private boolean hasSentMCR(Member sender, Member addreSSee) {
    MemberConnectionRequest mcr = getMemberConnectionRequest(sender, addreSSee);
    return mcr != null && mcr.isPending();
  }

  /**
   * The arguments are swapped on purpose: this looks for a pending request authored by addreSSee
   * to sender.
   */
  private boolean hasReceivedMCR(Member sender, Member addreSSee) {
    MemberConnectionRequest mcr = getMemberConnectionRequest(addreSSee, sender);
    return mcr != null && mcr.isPending();
  }

  
  /**
   * For Internal Use Only<br>
   * Rejects the specified member id from being suggested.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param suggestionId the id of a suggestion author
   */
  public void deleteConnectionSuggestion(Member loggedMember, String suggestionId) {
    if (loggedMember == null || suggestionId == null) {
      return;
    }

    
    // The MemberData is created if needed, so the rejection can be stored.
    MemberData mbrData = getMemberData(loggedMember, true);
    Set<String> reject = mbrData.getRejectedSuggestionSet();
    
    if (reject == null) {
      reject = new HashSet<String>();
      mbrData.setRejectedSuggestionSet(reject);
    }
    // The id is added to the set held by the member data, and performUpdate below stores it.
    reject.add(suggestionId);
    mbrData.performUpdate(loggedMember);
            
  }

  /**
   * For Internal Use Only
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param mcrId ...
   */
  public void deleteMemberConnectionRequest(Member loggedMember, String mcrId) {
    if (loggedMember == null || mcrId == null) {
      return;
    }

    MemberConnectionRequest mcr = (MemberConnectionRequest)channel.getData(MemberConnectionRequest.class, mcrId);
    
    if (mcr == null) {
      return;
    }
    
    // Deletion happens only when the member passes checkDelete. Otherwise the request is silently
    // kept.
    if (mcr.checkDelete(loggedMember).hasFailed()) {
      return;
    }
    mcr.performDelete(loggedMember);
    
  }

  
  /**
   * For Internal Use Only<br>
   * Reset the connection suggestion.
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   */
  public void resetConnectionSuggestion(Member loggedMember) {
 
    if (loggedMember == null) {
      return;
    }

    // Creates the MemberData if missing before checking whether there is anything to reset.
    MemberData mbrData = getMemberData(loggedMember, true);
    if (Util.isEmpty(mbrData.getRejectedSuggestionSet())) {
      // Nothing to do 
      return ;
    }
    
    // Reset
    mbrData.setRejectedSuggestionSet(new HashSet<String>());
    
    mbrData.performUpdate(loggedMember);
  }
  
  // -------------------------------------------------------------------------
  // Agreement
  // -------------------------------------------------------------------------
  
  /**
   * Check if the specified member has accepted the terms
   * and conditions.
   * @param member a member
   * @return <code>true</code> if the terms and conditions are accepted
   */
  public boolean checkAgreement(Member member) {
    if (!isAgreementRequired || agreementPub == null) {
      return true;
    }

    MemberData memberData = getMemberData(member);
    if (memberData == null) {
      return false;
    }

    // Terms and conditions has been accepted ?
    Date agreementDate = memberData.getAgreementDate();
    if (agreementDate == null) {
      return false;
    }

    return agreementDate.after(agreementPub.getUdate());
  }

  /**
   * Notify the agreement of terms and conditions.
   * @param member a member
   */
  public void acceptAgreement(Member member) {
    // Creates the MemberData if needed. The update is performed with a null member.
    MemberData memberData = getMemberData(member, true);
    if (memberData == null) {
      return;
    }

    memberData.setAgreementDate(new Date());
    memberData.performUpdate(null);
  }

  /**
   * Returns the agreement title.
   * @param lang a property key selector
   * @return the title
   */
  public String getAgreementTitle(String lang) {

    if (agreementPub == null) {
      return "Terms and Conditions";
    }

    return agreementPub.getTitle(lang);
  }
  
  /**
   * Returns the agreement text.
   * @param loc a locale to select property
   * @return the agreement text
   */
  public String getAgreementText(Locale loc) {
    // fieldName is a property key, and the value of that property is the name of the publication
    // field holding the text. The default message is returned when no publication is set or the
    // field is missing.
    String fieldName, msg;
    fieldName = "jcmsplugin.esn.agreement.terms.field";
    msg = "Terms and Conditions are not defined. Please, update properties "
        + "<code>jcmsplugin.esn.agreement.terms.pub</code> and "
        + "<code>jcmsplugin.esn.agreement.terms.field</code>.";
    
    if (agreementPub == null) {
      return msg;
    }

    String fieldVal = channel.getProperty(fieldName);
    
    try {
      // A null locale reads the field with an empty language.
      msg = agreementPub.getFieldValue(fieldVal, loc == null ? "" : loc.getLanguage()).toString();
    } catch (NoSuchFieldException e) {
      logger.warn("Cannot access field '" + fieldVal + "' "
          + "for publication '" + agreementPub + "': " + e.getMessage());
      return msg;
    }
    
    // Only wiki fields are rendered to HTML. Other field values are returned as stored.
    if (channel.getTypeFieldEntry(agreementPub.getClass(), fieldVal).isFieldWiki()) {
      msg = WikiRenderer.wiki2html(msg, loc, null);
    }
    
    return msg;
  }
  

  // -------------------------------------------------------------------------
  // Enhanced Rights Management
  // -------------------------------------------------------------------------

  /**
   * <code>renameProfile</code> protected method that rename the MemberProfile when the users name change
   *
   * @param  user    a  {@link com.daldator.jcms.Member} object.
   */
  protected void renameProfile(Member user) {
    if(user == null) {
      return;
    }

    MemberProfile profile = getMemberProfile(user);
    if(profile == null) {
      return;
    }
    
    profile.setTitle(user.getFullName());
    
    profile.performUpdate(user);
  }
  
  /**
   * For Internal Use Only<br>
   * Removes all information related to a member.
   * <p>
   * This should be called when the member is deleted.
   * @param user a member
   */
  protected void removeAllMemberInfo(Member user) {
    if (user == null) {
      return ;
    }
    
    MemberProfile profile = getMemberProfile(user);
    if (profile != null) {
      profile.performDelete(user);
    }

    MemberData memberData = getMemberData(user);
    if (memberData != null) {
      memberData.performDelete(user);
    }

    MemberCategories cat = getMemberCategories(user);
    if (cat != null) {
      cat.performDelete(user);
    }

    String userId = user.getId();
    HibernateUtil.deleteQuery(MemberActivity.class, "authorId", userId);
    HibernateUtil.deleteQuery(MemberLink.class, "authorId", userId);
    HibernateUtil.deleteQuery(MemberJob.class, "authorId", userId);
    HibernateUtil.deleteQuery(MemberEducation.class, "authorId", userId);
    HibernateUtil.deleteQuery(MemberConnectionRequest.class, "authorId", userId);
    HibernateUtil.deleteQuery(MemberNote.class, "authorId", userId);
  }
  
  /**
   * Updates the status (Micro-Blogging) of the specified member.
   * @param member a member
   * @param msg the status message
   * @param ws the targeted workspace or null
   */
  public void updateMemberStatus(Member member, String msg, Workspace ws) {
    if (member == null || Util.isEmpty(msg)) {
      return;
    }

    AbstractMicroBlogging status = null;
    
    try {
      // The status class is instantiated by name. Any failure, whether in instantiation or in
      // performCreate, is logged and not rethrown.
      status = (AbstractMicroBlogging)channel.getClass("generated.MicroBlogging").newInstance();
      status.setText(msg);
      // The title is the friendly name followed by Date.toString() of the current time.
      status.setTitle(member.getFriendlyName() + " - " + new Date());
      status.setAuthor(member);
      status.setWorkspace(MicroBloggingManager.getInstance().getMicroBloggingWorkspace(ws));
      status.performCreate(member);
    } catch (Exception e) {
      logger.warn("An exception occured while instanciating a generated.MicroBlogging", e);
    }
  }
  
  /**
   * Returns <code>true</code> if loggedMember can manage user.
   * @param loggedMember current logged member
   * @param user the member targeted by the management
   * @param ws the workspace (can be <code>null</code>)
   * @return <code>true</code> if user can be manage by loggedMember
   */
  public boolean canEdit(Member loggedMember, Member user, Workspace ws) {
    if (loggedMember == null || user == null) {
      return false;
    }

    if (JcmsUtil.isSameId(loggedMember, user)) {
      return true;
    }

    if (loggedMember.isAdmin()) {
      return true;
    }

    if (loggedMember.checkAccess("admin/users/member", null)) {
      return true;
    }

    // Workspace administrators can manage members of their workspace
    Map< String, Object> parameterData = new HashMap< String, Object>();
    // The ACL check receives the workspace through this parameter map.
    parameterData.put("workspace", ws); 
    if (ws != null && AccessControlManager.getInstance().checkAccess(loggedMember, "admin-ws/member-edit", parameterData)
        && loggedMember.belongsToWorkspace(ws) && user.belongsToWorkspace(ws)) {
      return true;
    }

    if (user.isContact() && isConnected(loggedMember, user)) {
      return true;
    }
    
    return false;
  }

  /**
   * For Internal Use Only<br>
   * Returns <code>true</code> if loggedMember can delete user.
   * @param loggedMember current logged member
   * @param user the targeted member
   * @return <code>true</code> if user can be manage by loggedMember
   */
  public boolean canDeleteContact(Member loggedMember, Member user) {
    if (loggedMember == null || user == null) {
      return false;
    }

    if (!isConnected(loggedMember, user)) {
      return false;
    }
    if (getConnectionCount(user) > 1) {
      return false;
    }
    
    return true;
  }
  
  
  /**
   * For Internal Use Only<br>
   * <code>canUpdatePhoto</code> returns true if loggedMember can update the photo of member.
   * 
   * @param  loggedMember the member target of the method
   * @param  member the data for which we want to know if we can update the image
   * @param ws ...
   * @return       a boolean
   */
  public boolean canUpdatePhoto(Member loggedMember, Member member, Workspace ws) {
    
    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    if (loggedMember != null && !loggedMember.canUploadPhoto()) {
      return false;
    }
    
    return canEdit(loggedMember, member, ws);
  }

  /**
   * For Internal Use Only<br>
   * Return <code>true</code> if loggedMember can access to the expert directory.
   * @param loggedMember a member
   * @return <code>true</code> if loggedMember can access to expert directory
   */
  public boolean canAccessExpertDirectory(Member loggedMember) {
    
    if (loggedMember == null && !isExpertDirectoryOpenAccess()) {
      return false;
    }

    if (isGuestAccount(loggedMember) && !isExpertDirectoryOpenAccess()) {
      return false;
    }
    
    return true;
  }

  /**
   * For Internal Use Only<br>
   * Return <code>true</code> if loggedMember can export the directory in CSV
   * @param loggedMember a member
   * @return <code>true</code> if loggedMember can export the expert directory
   */
  public boolean canAccessExpertDirectoryCSVExport(Member loggedMember) {
    if (!canAccessExpertDirectory(loggedMember)) {
      return false;
    }
    
    // No guest
    if (loggedMember == null) {
      return false;
    }
    
    // It leaves the admin the possibility to export directory
    if (loggedMember.canExportMembers(null, null)) {
      return true;
    }
    
    return AccessControlManager.getInstance().checkAccess(loggedMember, ACL_CAN_EXPORT_CSV, null);
  }
  
  
  /**
   * Return <code>true</code> if the specified logged member can access member profiles.
   * @param member the logged member (can be <code>null</code>)
   * @return <code>true</code> if the member can access member profiles
   */
  public boolean canAccessMemberProfile(Member member) {
    if (member == null && !isMemberProfileOpenAccess()) {
      return false;
    }

    return true;
  }
  
  
  /**
   * For Internal Use Only<br>
   * Get member data set without pager params.
   * 
   * @param data the member (data)
   * @return member content set 
   */
  public Set getMemberContentSet(Member data, Member loggedMember) {
    return getMemberContentSet(data, loggedMember, null);
  }

  /**
   * For Internal Use Only<br>
   * Get member data set.
   * 
   * @param data the member (data)
   * @param pp the Pager params
   * @return member content set 
   */
  public Set<? extends Content> getMemberContentSet(Member data, Member loggedMember, PagerParams pp) {
    if(data == null) {
      return Collections.emptySet();
    }
    
    QueryHandler qh = new QueryHandler();
    qh.setTypes(new String[]{Content.class.getName()});
    qh.setTypesOff(new String[]{CALENDAR_EVENT_GENERATED_CLASS_NAME, Media.class.getName()});
    qh.setMids(new String[]{data.getId()});
    qh.setLoggedMember(loggedMember);
    qh.setSearchInDB(true);

    // Used for pagination
    if(pp != null) {
      qh.setPageSize(pp.getPageSize());
      qh.setStart(pp.getStart());
      qh.setSort(pp.getSort());
      qh.setPagerAll(pp.isPagerAll());
    } else {
      // Defaults
      qh.setSort("pdate");
    }

    return ((SortedSet<? extends Content>)qh.getResultSet().getAsSortedSet());
  }
  
  
  
  
  /**
   * @param data ...
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @param lang ...
   * @return <code>Map</code> of workspaces by role, or <code>null</code> if a member is <code>null</code> or has no workspace set
   */
  public Map<String, Set<Workspace>> getWorkspaceMap(Member data, Member loggedMember, String lang) {
    if (data == null || loggedMember == null) {
      return null;
    }
    
    Set<Workspace> memberWSSet = data.getWorkspaceSet();
    
    if (memberWSSet == null) {
      return null;
    }
    
    // When the two are neither the same instance nor connected, only spaces the logged member also
    // belongs to are listed.
    boolean testCF = (data != loggedMember && !isConnected(data, loggedMember));
    
    Map<String, Set<Workspace>> wsMap = new TreeMap<String, Set<Workspace>>();

    // Workspace -> role map
    for (Workspace ws : memberWSSet) {
      if (ws.isClosed() || ws.isModel()) {
        continue;
      }
      
      if (!ws.isCollaborativeSpace()) {
        continue;
      }
      
      // Check if the space is readable
      Publication home = null;
      Set<PortalInterface> wsPortalSet = ws.getPublicationSet(PortalInterface.class);
      for (PortalInterface wsPortal : wsPortalSet) {
       if (!(wsPortal instanceof PortalRedirect)) { // Exclude redirect
         home = (Publication)wsPortal;
         break;
       }
      }
      
      // A space without a non-redirect portal is not checked for readability.
      if (home != null) {
        if (!home.canBeReadBy(loggedMember)) {
          continue;
        }
      }

      // Check that the workspace is in common 
      if (testCF && !loggedMember.belongsToWorkspace(ws)) {
        continue;
      }
      
      String role = getWorkspaceRole(ws, data, lang);
      Set<Workspace> set = wsMap.get(role);
      
      if (set == null) {
        set = new TreeSet<Workspace>(Workspace.getNameComparator(lang));
        wsMap.put(role, set);
      }

      set.add(ws);
    }
    
    return wsMap;
  }

  /**
   * @param workspace ...
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @return the set of members to use in creation/edit of member's status
   */
  public Set<Member> getPortletMemberStatusMemberSet(Workspace workspace, Member loggedMember) {
    // Included in workspace members

    Set<Member> set = new HashSet<Member>();
    
    if (workspace == null) {
      // Fall back to the default target (connections)
      set = getConnectionSet(loggedMember);
      removeDisableMembers(set);
      set.remove(loggedMember);
      return set;
    }

    if (Util.notEmpty(workspace.getAdministrators())) {
      set.addAll(workspace.getAdministrators());
    }
    
    MemberQueryHandler qh = new MemberQueryHandler();
    qh.setUsage(0);
    qh.setWrkspc(workspace.getId());
    qh.setLoggedMember(loggedMember);
    set.addAll(qh.getResultSet());
    
    if(workspace.hasDBMember()) {
      DBMemberQueryHandler qhdb = new DBMemberQueryHandler();
      qhdb.setUsage(0);
      qhdb.setWrkspc(workspace.getId());
      qhdb.setLoggedMember(loggedMember);
      // use a large page size
      qhdb.setPageSize(500);
      qhdb.getIdResultList();
      set.addAll(JcmsUtil.idCollectionToDataSet(qhdb.getIdResultList(), DBMember.class));
    }
    removeDisableMembers(set);
    set.remove(loggedMember);
    return set;
  }

  /**
   * @param member ...
   * @param workspace ...
   * @param removeAccount ...
   * @param maxSize ...
   * @return connection set, or <code>null</code> if member or workspace is <code>null</code> or maxSize is negative
   */
  public Set<Member> getWorkspaceConnectionSet(Member member, Workspace workspace, boolean removeAccount, int maxSize) {
    if (member == null || workspace == null || maxSize < 0) {
      return null;
    }
    
    Set<Member> connectionSet = new TreeSet<Member>(Member.getNameComparator());
    
    Set<Member> mbrSet = workspace.getMemberSet(removeAccount);
    for (Member mbr : mbrSet) {
      if (!isConnected(member, mbr)) {
        continue;
      }
      
      connectionSet.add(mbr);
      if (connectionSet.size() >= maxSize) {
        break;
      }
    }
    
    return connectionSet;
  }

  
  // ---------------------------------------------------------------------
  // Private methods
  // ---------------------------------------------------------------------
  
  private String getWorkspaceRole(Workspace ws, Member member, String lang) {
    if (ws.isAdmin(member)) {
      return JcmsUtil.glp(lang, "jcmsplugin.esn.lbl.ws-role.admin");
    }
    if (member.canPublishContent(ws)) {
      return JcmsUtil.glp(lang, "jcmsplugin.esn.lbl.ws-role.worker");
    }
    else {
      return JcmsUtil.glp(lang, "jcmsplugin.esn.lbl.ws-role.reader");
    }
  }

  // ------------------------------------------------------------------------
  // Search
  // ------------------------------------------------------------------------

  /**
   * Returns the limit used for the extended search.
   * @return the limit number of member
   */
  public int getMemberExtendedSearchLimit() {
    return mbrExtendedSearchLimit;
  }

  /**
   * Returns the result set found from categories, jobs and educations.
   * <p>
   * See {@link MemberInfo#getAuthor()} for the retrieved set.
   * 
   * @param text a search text (query)
   * @return a set of MemberInfo Data
   */
  public Set<Member> searchMembers(String text) {
    if (Util.isEmpty(text)) {
      return Collections.emptySet();
    }
    
    HashSet<Member> set = new HashSet<Member>();

    Set<Member> setByCategory = searchMemberByCategories(text);
    if (setByCategory != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESN extended search by category has added " + setByCategory.size() + " members");
      }
      
      set.addAll(setByCategory);
    }
    
    Set<Member> setByJob = searchMemberByJob(text);
    if (setByJob != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESN extended search by job has added " + setByJob.size() + " members");
      }
      
      set.addAll(setByJob);
    }
    
    Set<Member> setByEducation = searchMemberByEducation(text);
    if (setByEducation != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESN extended search by education has added " + setByEducation.size() + " members");
      }

      set.addAll(setByEducation);
    }
    
    return set;
  }
  
  
  private Set<Member> searchMemberByCategories(String text) {   
    return searchMemberInfo(MemberCategories.class, text, true);
  }
  
  private Set<Member> searchMemberByJob(String text) {
    return searchMemberInfo(MemberJob.class, text, false);
  }

  private Set<Member> searchMemberByEducation(String text) {
    return searchMemberInfo(MemberEducation.class, text, false);
  }
  
  /**
   * Keeps the authors of MemberInfo results. Other result types and results without an author are
   * skipped.
   */
  private Set<Member> searchMemberInfo(Class type, String text, boolean exactSearch) {
    QueryHandler qh = new QueryHandler(); 
    qh.setTypes(new String[] { type.getName() }); 
    qh.setTypesOff(new String[] { "" }); 
    qh.setText(text);
    
    // Only for category
    if (exactSearch) {
      qh.setCatName(true);
      qh.setExactCat(exactSearch);
    }
    
    QueryResultSet set = qh.getResultSet();
    Set<Member> memberSet = new HashSet<Member>();

    for (Object obj : set) {
      if (!(obj instanceof MemberInfo)) {
        continue;
      }
      
      Member mem = ((MemberInfo)obj).getAuthor();
      if (mem == null) {
        continue;
      }
      logger.debug("Adding member '" + mem + "' to extended search ");
      memberSet.add(mem);
    }
    return memberSet;
  }

  
  /**
   * For Internal Use Only<br>
   * Searches members by name or email.
   * @param name ...
   * @param email email can be <code>null</code>
   * @return the set of matching members
   */
  public Set<Member> searchMemberByNameOrEmail(String name, String email) {
    
    Set<String> mbrIdSet = new HashSet<String>();
    
    // A term is searched only when it has at least 3 characters. Each query returns at most 20
    // ids, so the result holds at most 40 members, with the name and email matches merged.
    if (Util.getSize(name) > 2) {
     
      AllMemberQueryHandler qh = new AllMemberQueryHandler();
      qh.setText(name);
      // LIMIT 
      qh.setPageSize(20);
      List<String> idList = qh.getIdResultList();
      if (idList != null) {
        mbrIdSet.addAll(idList);
      }
    }
    
    if (Util.getSize(email) > 2) {
      AllMemberQueryHandler qh = new AllMemberQueryHandler();
      qh.setText(email);
      // LIMIT
      qh.setPageSize(20);
      List<String> idList = qh.getIdResultList();
      if (idList != null) {
        mbrIdSet.addAll(idList);
      }
    }
    
    return JcmsUtil.idCollectionToDataSet(mbrIdSet, Member.class);
  }
  
  // -------------------------------------------------------------------------
  // CalendarEvent
  // -------------------------------------------------------------------------
  
  /**
   * Returns the contact planning (calendar event).
   * @param contact a contact
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @return the planning of the contact
   */
  public Set<AbstractCalendarEvent> getContactCalendarEventSet(Member contact, Member loggedMember) {

    if (contact == null) {
      return Collections.emptySet();
    }

    // Events where the contact is an attendee, among those visible to the logged member. The
    // reversed start-date order puts the latest start first.
    DataSelector sel = new AbstractCalendarEvent.CalendarEventAttendeeSelector(contact);
    Comparator<AbstractCalendarEvent> comp = new ReverseComparator(new AbstractCalendarEvent.StartDateComparator());

    return JcmsUtil.select(channel.getPublicationSet(AbstractCalendarEvent.class, loggedMember), sel, comp);
  }

  /**
   * Always returns <code>null</code>.
   * @param contact a contact
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @return <code>null</code>
   * @deprecated no longer provides the current calendar event
   */
  @Deprecated
  public CalendarEventInterface getCurrentCalendarEvent(Member contact, Member loggedMember) {
    return null;
    
  }

  // -------------------------------------------------------------------------
  // Contact Referrer
  // -------------------------------------------------------------------------

  /**
   * Returns the contact referrer set for the specified member.
   * @param member a member
   * @param loggedMember signed in member from whom we are trying to get an approbation regarding the target data current member of the method member.
   * @return the set of publication referencing the specified member
   */
  public Set<Publication> getContactReferrerSet(Member member, Member loggedMember) {
    if (member == null) {
      return Collections.emptySet();
    }

    QueryHandler qh;
    // The configured query string, when set, is used as the base query. The member's toString
    // value is then searched in exact mode, escaped for Lucene.
    if (Util.notEmpty(contactReferrerQS)) {
      qh = new QueryHandler(contactReferrerQS);
    }
    else {
      qh = new QueryHandler();
    }

    qh.setText(Util.escapeLuceneQuery(member.toString()));
    qh.setMode("exact");
    qh.setLoggedMember(loggedMember);

    // Ordered with the publication modification-date comparator.
    Set<Publication> set = new TreeSet<Publication>(Publication.getMdateComparator());

    QueryResultSet qset = qh.getResultSet();
    if (Util.notEmpty(qset)) {
      set.addAll(qset);
    }

    return set;
  }
  
  /**
   * Returns the contact access point located on the map.
   * @param member a member
   * @param lang a property key selector (two letter)
   * @return the map url
   */
  public String getMemberMapUrl(Member member, String lang) {
    if (!isMapServiceEnabled) {
      return null;
    }
    
    if (!member.hasAnyAddress()) {
      return null;
    }
    
    if (member.hasStructuredAddress()) {

      StringBuilder addr0 = new StringBuilder();
      if (Util.notEmpty(member.getStreet())) {
        addr0.append(member.getStreet());
      }
      if (Util.notEmpty(member.getPoBox())) {
        if (addr0.length() > 0) {
          addr0.append(" ");
        }
        addr0.append(member.getPoBox());
      }

      StringBuilder addr1 = new StringBuilder();
      if (Util.notEmpty(member.getPostalCode())) {
        addr1.append(member.getPostalCode());
      }
      if (Util.notEmpty(member.getLocality())) {
        if (addr1.length() > 0) {
          addr1.append(" ");
        }
        addr1.append(member.getLocality());
      }
      String country = JcmsUtil.glp(lang, "country." + member.getCountry());
      if (Util.notEmpty(country)) {
        if (addr1.length() > 0) {
          addr1.append(" ");
        }
        addr1.append(country);
      }

      if (addr1.length() > 0) {
        if (addr0.length() > 0) {
          addr0.append(" ");
        }
        addr0.append(addr1);
      }

      String url = addr0.toString();

      if (Util.isEmpty(url)) {
        return null;
      }

      return getMapUrl(url);
    }

    // Not structured
    return getMapUrl(member.getAddress());
  }
  
  /**
   * Returns the map service url for the specified address.
   * @param address a modern postal address
   * @return the map service url
   */
  public String getMapUrl(String address) {
    if (!isMapServiceEnabled) {
      return null;
    }
    
    if (Util.isEmpty(address)) {
      return null;
    }
    
    // Accents are removed and whitespace runs are collapsed to one space before URL-encoding. The
    // result is appended to the map service property value.
    address = Util.unaccentuate(address).replaceAll("\\s+", " ");
    String url = channel.getProperty(MAP_SERVICE_PROP) + ServletUtil.encodeURL(address);
    return url;
  }

  /**
   * Returns <code>true</code> if the specified member is a guest account.
   * @param account an user account
   * @return <code>true</code> if account is a guest account
   */
  public boolean isGuestAccount(Member account) {
   
    if (account == null) {
      return false;
    }
    
    if (!channel.isAuthenticationRequired()) {
      return false;
    }
    
    if (!channel.getBooleanProperty(GUEST_ACCOUNT_ENABLED_PROP , false)) {
      return false;
    }
    
    return account.belongsToGroup(channel.getGroup(GUEST_ACCOUNT_GROUP_VID));
  }

  /**
   * Non-guests always get the default portal. A guest who cannot read it falls back to the home
   * portal of the first workspace in their workspace set, or null when there is none.
   */
  public PortalInterface getGuestDefaultHomePortal(Member loggedMember, PortalInterface defaultHomePortal){
    
    if(loggedMember == null || !loggedMember.isGuest()){
      return defaultHomePortal;
    }               

    if(defaultHomePortal == null || !(defaultHomePortal instanceof PortalElement) 
        || !((PortalElement)defaultHomePortal).canBeReadBy(loggedMember)) {

      if (logger.isTraceEnabled()) {
        if (defaultHomePortal == null) {
          logger.trace("getGuestDefaultHomePortal: default portal is null: compute default guest portal");
          logger.trace(MessageFormat.format("getGuestDefaultHomePortal: search home portal for guest {0} (no default portal)", JcmsUtil.dataToString(loggedMember)));
        } else {
          logger.trace(MessageFormat.format("getGuestDefaultHomePortal: search home portal as {0} cannot be read by guest {1}", defaultHomePortal, JcmsUtil.dataToString(loggedMember)));
        }         
      }               
      Workspace guestWs = (Workspace)Util.getFirst(loggedMember.getWorkspaceSet());
      if (guestWs != null && guestWs.getHomePortal() != null) {
        return guestWs.getHomePortal();
      } else {
        return null;
      }                             
    }               
    
    return defaultHomePortal;
  }
    
  
  /**
   * For Internal Use Only<br>
   * Returns the category title of a member.
   * @param member ...
   * @param lang ...
   * @return ...
   */
  public String getMemberCategoriesTitle(Member member, String lang) {
    return mcatMgr.getMemberCategoriesTitle(member, lang);
  }
  
  /**
   * Writes a header line followed by one line per member. The writer is neither flushed nor closed
   * here, so the caller owns it.
   */
  public void exportCSV(Set<Member> selectedMemberSet, 
                        String lang,
                        Writer writer) {
                          
      if (Util.isEmpty(selectedMemberSet) || writer == null) {
        return;
      }
      
      PrintWriter pw = new PrintWriter(writer);
     
      // Header
      pw.println(getCSVHeader(lang));
      
      // Body
      for (Member m : selectedMemberSet) {
        pw.println(toCSV(m, lang));
      }
      
      return;
  }
  
  
  /**
   * Builds 18 quoted, semicolon-separated column labels. The order must match toCSV column for
   * column. Character 34 is the double quote.
   */
  private String getCSVHeader(String lang) {
    char separator = ';';
    char quot = (char)34;

    StringBuffer buff = new StringBuffer();
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.salut")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.f-name")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.name")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.organization")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.department")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.job")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.email")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.phone")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.mobile")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.addr")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.street")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.postalCode")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.poBox")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.locality")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.adm.mbr-edit.lbl.region")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.cdate-long")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.mdate-long")).append(quot).append(separator);
    buff.append(quot).append(JcmsUtil.glp(lang, "ui.com.lbl.id")).append(quot);

    return buff.toString();
  }
  
  /**
  * Returns the CSV line of the specified member.
  *
  * @param member a member
  * @param lang a property key selector
  * @return <code>String</code>
  */
  private String toCSV(Member member, String lang) {

    char separator = ';';

    StringBuffer buff = new StringBuffer();
    buff.append(JcmsUtil.convertToCSV(lang, member.getSalutation())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getFirstName())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getName())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getOrganization())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getDepartment())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getJobTitle())).append(separator);
    Member loggedMember = channel.getCurrentLoggedMember();
    // The email stays hidden unless it is visible, or the current logged member is the member or
    // an admin. A hidden email still writes its separator, so every column keeps its position.
    if (!member.isEmailVisible() && 
        (loggedMember == null ||
        (!JcmsUtil.isSameId(member, loggedMember) && !loggedMember.isAdmin()))) {
      buff.append(separator);
    } else {
      buff.append(JcmsUtil.convertToCSV(lang, member.getEmail())).append(separator);
    }
    buff.append(JcmsUtil.convertToCSV(lang, member.getPhone())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getMobile())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getAddress())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getStreet())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getPostalCode())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getPoBox())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getLocality())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getRegion())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getCdate())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getMdate())).append(separator);
    buff.append(JcmsUtil.convertToCSV(lang, member.getId()));
    
    return buff.toString();
    
  }

  /**
   * Inverts the extra-data properties into a map from editor to data fields. For example,
   * "jcmsplugin.esn.edit-profile.extradata.fieldA" = "editorX" adds "fieldA" to the set for
   * "editorX". It is built on the first call and cached from then on.
   */
  synchronized Map<String, Set<String>> getEditorExtraDataMap() {
    
    if (editorExtraDataMap != null) {
      return editorExtraDataMap;
    }
    
    editorExtraDataMap = new HashMap<String, Set<String>>();
    LangProperties extradataProp = channel
        .getProperties(EDIT_PROFILE_EXTRADATA_PREFIX);

    if (extradataProp == null) {
      return editorExtraDataMap;
    }

    for (Map.Entry en : (Set<Map.Entry>) (Set) extradataProp.entrySet()) {
      String dataProp = ((String) en.getKey()).substring(
          EDIT_PROFILE_EXTRADATA_PREFIX.length());
      String editor = (String) en.getValue();
      Set<String> editorField = editorExtraDataMap.get(editor);
      if (editorField == null) {
        editorField = new HashSet<String>();
        editorExtraDataMap.put(editor, editorField);
      }
      editorField.add(dataProp);
    }

    return editorExtraDataMap;
  }

  public String getMemberProfileEditor() {
    // The old template reads its own property, with a built-in default path. The current template
    // reads "jcms.resource.member-profile-editor" with no default.
    if (ProfileDisplayHandler.useOldTemplate()) { 
      return channel.getProperty("jcms.resource.member-profile-editor.old", "plugins/ESNPlugin/jsp/form/editProfile.jsp");
    } 
    return channel.getProperty("jcms.resource.member-profile-editor"); 
  }

  /**
   * The flag is set before the lookup, so a failed lookup is not retried. Any missing method
   * leaves its handle null, and exceptions are ignored here because callers test for null.
   */
  private static void initAssistantAccessor() {
    assistantAccessorIsSet = true;

    // Will throw SecurityException or NoSuchMethodException if Methods don't exist
    // so getter methods won't be set but it's handled in calling methods
    try {
      getAssistantMethod = Member.class.getDeclaredMethod("getAssistant", (Class[])null);
      showAssistantMethod = EditMemberHandler.class.getDeclaredMethod("showAssistant", (Class[])null);
    } catch (Exception e) {}
  }

  /**
   * Method to get Assistant of a {@link Member}
   * @param member
   * @return member assistant or <code>null</code> if method to get assistant is not exposed or other error
   */
  public Member getAssistant(Member member) {
    if (member == null) {
      return null;
    }

    if (!assistantAccessorIsSet) {
      initAssistantAccessor();
    }

    if (getAssistantMethod == null) {
      return null;
    }

    Member assistant = null;
    try {
      assistant = (Member) getAssistantMethod.invoke(member, (Object[]) null);
    } catch (Exception e) {
      LOGGER.error("An exception occured while calling getAssistant with reflection on " + JcmsUtil.dataToString(member) + ": " + e, e);
    }

    return assistant;
  }

  /**
   * Returns <code>true</code> if the assistant of the member can be shown and is set.
   * @param member
   * @return <code>true</code> if assistant should be displayed on member's profile.
   */
  public boolean showAssistant(Member member, Member loggedMember) {
    if (!assistantAccessorIsSet) {
      initAssistantAccessor();
    }

    if (showAssistantMethod == null) {
      return false;
    }

    // check if assistant option can be overridden for the member by the loggedMember
    boolean canOverrideAssistant = false;
    try {
      EditMemberHandler handler = new EditMemberHandler();
      handler.setRequest(Channel.getChannel().getCurrentServletRequest());
      handler.setLoggedMember(loggedMember);
      handler.setMid(member.getId());
      canOverrideAssistant = (Boolean) showAssistantMethod.invoke(handler, (Object[]) null);
    } catch (Exception e) {
      LOGGER.error("An exception occured while calling showAssistant with reflection on " + JcmsUtil.dataToString(member) + ": " + e, e);
    }
    
    if (!canOverrideAssistant) {
      return false;
    }

    Member assistant = getAssistant(member);
    // display assistant only if it exists and is not disabled
    if (assistant != null && !assistant.isDisabled()){
      return true;
    }

    return false;
  }
}
