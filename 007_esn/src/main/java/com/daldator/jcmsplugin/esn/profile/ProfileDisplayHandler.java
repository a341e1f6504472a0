package com.daldator.jcmsplugin.esn.profile;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PagerParams;
import com.daldator.jcms.Publication;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.recommendation.RecommendationManager;
import com.daldator.jcms.uicomponent.WebAssetsUtils;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.ESNManager;
import com.daldator.jcmsplugin.esn.MemberActivityManager;
import com.daldator.jcmsplugin.esn.MemberConnectionRequest;
import com.daldator.jcmsplugin.esn.MemberInfo;
import com.daldator.jcmsplugin.esn.calendar.LegacyCalendarHelper;
import com.daldator.jcmsplugin.esn.calendar.LegacyCalendarUtil;
import com.daldator.jcmsplugin.esn.profile.ui.IUIContactChannel;
import com.daldator.jcmsplugin.esn.profile.ui.ProfileUIInitContext;
import com.daldator.jcmsplugin.esn.profile.ui.UIAction;
import com.daldator.jcmsplugin.esn.profile.ui.UIMemberContactChannelsHandler;
import com.daldator.jcmsplugin.esn.profile.ui.UITabs;
import com.daldator.jcmsplugin.esn.ui.AbstractPropertyUIList;
import com.daldator.jcmsplugin.esn.ui.IUIList;
import com.daldator.jcmsplugin.esn.ui.UITab;
import com.daldator.util.DateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import generated.MemberCategories;
import generated.MemberEducation;
import generated.MemberJob;
import generated.MemberProfile;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Backing handler of the profile JSP page.
 */
public class ProfileDisplayHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(ProfileDisplayHandler.class);

  private static final ESNManager ESN_MGR = ESNManager.getInstance();

  /**
   * The class name followed by "-" namespaces the request attributes built from this prefix.
   */
  public static final String ITEM_REQUEST_PREFIX_ATTR = ProfileDisplayHandler.class.getName() + "-"; // $NON-NLS-1$

  /**
   * jcms.properties switch indicating whether to use the old member profile template.
   * <p>
   * The default value is set to false
   * </p>
   */
  public static final String ESN_OLD_FULL_DISPLAY_SWITCH_PROP = "jcmsplugin.esn.profile.full.old-template"; //$NON-NLS-1$

  private static final String DISPLAY_KEY_PROP_PREFIX = "jcmsplugin.esn.profile."; //$NON-NLS-1$

  private static final String EDIT_KEY_PROP_PREFIX = "jcmsplugin.esn.profile-edit."; //$NON-NLS-1$

  // Contains only the "fullDisplay" properties.
  private static final String FULL_KEY_PROP_PREFIX = DISPLAY_KEY_PROP_PREFIX + "full."; // $NON-NLS-1$

  public static final String UI_TABS_PREFIX_PROP = DISPLAY_KEY_PROP_PREFIX + "tab.";

  public static final String UI_TABS_EDIT_PREFIX_PROP = EDIT_KEY_PROP_PREFIX + "tab.";

  /**
   * Used only in display mode as the ajax refresh target of the tabs.
   */
  private static final String DISPLAY_TAB_REFRESH_URL = "plugins/ESNPlugin/types/MemberProfile/doMemberProfileFullDisplayBody.jsp"; //$NON-NLS-1$

  // Contains only the "fullDisplay" properties.
  //
  public static final String UI_CONTACT_CHANNEL_PROP_PREFIX = FULL_KEY_PROP_PREFIX + "contact."; // $NON-NLS-1$

  public static final String UI_CONTACT_CHANNEL_VALID_MEMBER_LINK_PROP_PREFIX = DISPLAY_KEY_PROP_PREFIX + "member-link-contact."; // $NON-NLS-1$

  /**
   * Delimiters used to split the value of the action sections property
   */
  public static final String ACTION_SECTIONS_DELIMITERS = ",; \t"; // $NON-NLS-1$

  /**
   * This value lists section ids, split on ACTION_SECTIONS_DELIMITERS. The order of the ids sets
   * the order of the action menu.
   */
  public static final String UI_ACTION_MENU_SECTIONS_PROP_PREFIX = FULL_KEY_PROP_PREFIX + "action-sections"; //$NON-NLS-1$

  // Contains only the "fullDisplay" properties.
  //
  public static final String UI_ACTIONS_PROP_PREFIX = FULL_KEY_PROP_PREFIX + "action."; // $NON-NLS-1$

  /**
   * Prefix of the {@link #TAB_PARAM} and {@link #PARAM_ACTION} request parameters
   */
  private static final String PROFILE_PARAM_PREFIX = "esnProfile"; //$NON-NLS-1$

  /**
   * Name of the request parameter holding the selection of the main tab.
   * <p>
   * In this context, this parameters holds the value of the selected {@link UITab}.
   * </p>
   */
  public static final String TAB_PARAM = PROFILE_PARAM_PREFIX + "Tab"; //$NON-NLS-1$

  /**
   * Parameter requesting the deletion of a connection suggestion
   */
  public static final String OP_DELETE_CONNECTION_SUGGESTION_PARAM = "opDeleteConnectionSuggestion"; //$NON-NLS-1$
  public static final String CONNECTION_SUGGESTION_ID_PARAM = "connectionSuggestionId"; //$NON-NLS-1$

  private static final String MEMBER_PROFILE_ID_PARAM = "memberProfileId"; //$NON-NLS-1$

  public static final String HANDLER_REQUEST_ATTR = "esnProfileDisplayHandler"; // $NON-NLS-1$

  public static final String HANDLER_AJAX_REQUEST_ATTR = HANDLER_REQUEST_ATTR + ".ajax";

  /**
   * Request attribute caching the log line prefix of the request
   */
  private static final String LOG_PREFIG_REQUEST_ATTR = HANDLER_REQUEST_ATTR + ".request.log-prefix"; //$NON-NLS-1$

  /**
   * Request attribute holding an instance of {@link UITab} to target when formatting a link to select and show a tab
   */
  public static final String TAB_REQUEST_ATTR = "esn-profile-ui-tab"; // $NON-NLS-1$

  /**
   * Request attribute holding an instance of {@link IUIContactChannel} to target when formatting a link to select and show a contact channel
   */
  public static final String CONTACT_CHANNEL_REQUEST_ATTR = "esn-profile-ui-contact-channel"; // $NON-NLS-1$

  /**
   * Request attribute holding an instance of {@link UIAction} to target when formatting a link to select and show an action
   */
  public static final String ACTION_REQUEST_ATTR = ITEM_REQUEST_PREFIX_ATTR + "action"; // $NON-NLS-1$

  /**
   * Request attribute holding the instance of the contact note used by the <i>add contact note</i> action
   */
  public static final String CONTACT_NOTE_REQUEST_ATTR = ITEM_REQUEST_PREFIX_ATTR + "contact-note"; // $NON-NLS-1$

  /**
   * Accepted values are the CONNECTION_TYPE_* constants offered by getConnectionTypeValues.
   */
  public static final String CONNECTION_TYPE_PARAM = "esnProfileConnectionType"; // $NON-NLS-1$

  /**
   * Connection type used to display followers
   */
  public static final String CONNECTION_TYPE_FOLLOWER = "follower"; // $NON-NLS-1$

  /**
   * Connection type used to display following
   */
  public static final String CONNECTION_TYPE_FOLLOWING = "following"; // $NON-NLS-1$

  /**
   * Connection type used to display contact connection
   */
  public static final String CONNECTION_TYPE_CONTACT = "contact"; // $NON-NLS-1$

  /**
   * Connection type used to display account connection
   */
  public static final String CONNECTION_TYPE_ACCOUNT = "account"; // $NON-NLS-1$

  /**
   * Connection type used to display all connections (account, contact)
   */
  public static final String CONNECTION_TYPE_ALL = "all"; // $NON-NLS-1$

  // =========================
  // Data

  private Member member;

  private String mid; // member ID

  private String profileId;

  private MemberProfile profile;

  private Set<Member> commonConnectionSet; // list of common ties

  private Set<Member> suggestionSet;

  protected boolean opCancel; // Simple cancel

  protected boolean opDeleteConnectionSuggestion; // Request to delete a connection suggestion

  /**
   * Holds the {@link UITabs} model for the page
   */
  private UITabs uiTabs = null;

  /**
   * Holds the list of contact channels of the member
   */
  private List<IUIContactChannel> contactChannelList = null;

  /**
   * <p>
   * Holds the set of publications used as a contact referrer.
   * </p>
   */
  private Set<Publication> contactReferrerSet;

  /**
   * Holds the set of other connections for the "other connection" section
   */
  private SortedSet<Member> otherConnectionSet;

  /**
   * Holds the sorted map of {@link UIAction} keyed by section id.
   * <p>
   * The used section and used section order is read from {@link #UI_ACTION_MENU_SECTIONS_PROP_PREFIX} property
   * </p>
   */
  private Map<String, Collection<UIAction>> actionsMap;

  @Override
  protected void init() {
    super.init();
    internalInit();
  }

  private void internalInit() {

    // Without a request nothing is resolved, and profile, member and mid keep whatever the setters
    // gave them.
    if (getRequest() == null) {
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}internalInit: start", getLogPrefix()));
    }

    // The logger comes first so later steps log with the prefix. The profile comes before the page
    // because initPage publishes member and profile as request attributes.
    initLogger();
    initProfile();
    initPage();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}internalInit: end", getLogPrefix()));
    }
  }

  private void initLogger() {
    logPrefix = getLoggerPrefix(getRequest());
  }

  /**
   * @return the log line prefix for the given request. The same instance will be returned (based on {@link String#equals(Object)}) as long as
   *         the given request remains a valid request processing context (on the server)
   * @param request a non nullable instance of {@link HttpServletRequest}
   */
  public static String getLoggerPrefix(HttpServletRequest request) {

    if (request == null) {
      throw new NullPointerException("request argument must not be null."); //$NON-NLS-1$
    }

    // Use the attribute if this is the same request
    if (Util.notEmpty(request.getAttribute(LOG_PREFIG_REQUEST_ATTR))) {
      return (String) request.getAttribute(LOG_PREFIG_REQUEST_ATTR);
    }

    String requestId = ServletUtil.generateUniqueDOMId(request, ProfileDisplayHandler.class.getSimpleName());
    // String.valueOf keeps MessageFormat from grouping digits; a hash code of 1234567 passed as a
    // number would print as "1,234,567". With request id R, request class Foo and hash code 42,
    // the prefix is "[R] [Foo@42] ".
    String logPrefix = MessageFormat.format("[{0}] [{1}@{2}] ", requestId, request.getClass().getSimpleName(),
                                            String.valueOf(request.hashCode()));

    request.setAttribute(LOG_PREFIG_REQUEST_ATTR, logPrefix); // cache the computed log line prefix as a request attribute.
    return logPrefix;
  }

  /**
   * Resolves the profile from the first source that yields one: the member given by mid (its
   * profile is created if it has none), then the profile id from setMemberProfileId or the hidden
   * form field, then the "publication" request attribute, then the logged member's own profile
   * (also created if missing). Afterwards mid and member are derived from the profile author where
   * they are still unset.
   */
  private void initProfile() {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}initProfile: start", getLogPrefix()));
    }

    if (profile == null && Util.notEmpty(mid)) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is null and ''mid'' parameter is not: {1}", //$NON-NLS-1$
                                          getLogPrefix(), mid));
      }

      // This local variable shadows the member field, which is not set here but later from the
      // profile author.
      Member member = channel.getMember(mid);
      if (member != null) {

        profile = ESN_MGR.getMemberProfile(member);
        if (profile == null) {

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is null and ''mid'' parameter is not. Loaded "
                                              + "profile from Member {1} is still null", //$NON-NLS-1$
                                              getLogPrefix(), JcmsUtil.dataToString(member)));
          }

          // Create the profile as none is available
          profile = ESN_MGR.getMemberProfile(member, true);

          if (profile != null) {

            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is null and ''mid'' parameter is not. MemberProfile has been created as none was available= {1}", //$NON-NLS-1$
                                                getLogPrefix(), JcmsUtil.dataToString(profile)));
            }

            // Persist profile
            HibernateUtil.commitTransaction();
            HibernateUtil.beginTransaction();

          }
          else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is null and ''mid'' parameter is not. "
                                              + "MemberProfile is still null after its initialization", //$NON-NLS-1$
                                              getLogPrefix()));
          }
        }
        else {

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is null and ''mid'' parameter is not. "
                                              + "MemberProfile has been init from member to {1}", //$NON-NLS-1$
                                              getLogPrefix(), JcmsUtil.dataToString(profile)));
          }
        }
      }
    }

    if (profile == null) {

      profile = (MemberProfile) channel.getData(MemberProfile.class, getAvailableProfileId());

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is still null. "
                                          + "Loaded memberProfile from HTTP parameter ''{1}''={2}", //$NON-NLS-1$
                                          getLogPrefix(), MEMBER_PROFILE_ID_PARAM, getAvailableProfileId(),
                                          JcmsUtil.dataToString(profile)));
      }

    }

    if (profile == null) {
      // When set, the portal publication attribute is expected to hold a MemberProfile.
      profile = (MemberProfile) getRequest().getAttribute("publication");

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is still null. "
                                          + "Loaded profile from current Portal Publication {1}", //$NON-NLS-1$
                                          getLogPrefix(), JcmsUtil.dataToString(profile)));
      }

    }

    if (profile == null) {

      profile = ESN_MGR.getMemberProfile(getLoggedMember(), true);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}initProfile(): Case: profile is still null. "
                                          + "Loaded profile from loggedMember {1}", //$NON-NLS-1$
                                          getLogPrefix(), JcmsUtil.dataToString(profile)));
      }

    }

    if (profile != null) {
      profileId = profile.getId();
      // The profile must also be a MemberInfo for this cast to succeed.
      Member author = ((MemberInfo) profile).getAuthor();

      if (author != null) {

        // Values set explicitly through setMid or setMember take precedence over the profile
        // author.
        if (Util.isEmpty(mid)) {
          mid = author.getId();
        }

        if (member == null) {
          member = author;
        }

      }
    }

    if (member != null && Util.isEmpty(mid)) {
      mid = member.getId();
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}init profile:   {1}", getLogPrefix(), JcmsUtil.dataToString(getProfile()))); //$NON-NLS-1$
      LOGGER.debug(MessageFormat.format("{0}init member:    {1}", getLogPrefix(), JcmsUtil.dataToString(getMember()))); //$NON-NLS-1$
      LOGGER.debug(MessageFormat.format("{0}init loggedMbr: {1}", getLogPrefix(), JcmsUtil.dataToString(getLoggedMember()))); //$NON-NLS-1$
    }
  }

  /**
   *
   * Do things necessary to set appropriate title etc
   *
   */
  private void initPage() {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}initPage: start", getLogPrefix())); //$NON-NLS-1$
    }

    // Set isFO and skipFooter
    request.setAttribute("inFO", Boolean.TRUE);
    request.setAttribute("skipFooter", true); // $NON-NLS-1$

    // for page
    request.setAttribute(HANDLER_REQUEST_ATTR, this);
    request.setAttribute("jcmsplugin.esn.member", member);
    request.setAttribute("jcmsplugin.esn.profile", profile);
    request.setAttribute("jcmsplugin.esn.member.isConnected", isConnected());
    // The label is wrapped in brackets, for example "[ Edit ]".
    setAjaxRequestAttribute("jcmsplugin.esn.member.editLabel",
                            "[ " + glp("jcmsplugin.esn.lbl.editLabel") + " ]"); //$NON-NLS-1$ //$NON-NLS-2$
    setAjaxRequestAttribute(HANDLER_AJAX_REQUEST_ATTR, this);
    if (member != null) {
      setAjaxRequestAttribute("jcmsplugin.esn.member.id", member.getId());
      setAjaxRequestAttribute("jcmsplugin.esn.member.friendlyName", member.getFriendlyName());
    }
    setAjaxRequestAttribute("jcmsplugin.esn.member.canEdit", canEditProfile());

    // Add specific css to apply portal ui style
    if (isCollaborativeSpace()) {
      // Appends to any existing body class rather than replacing it. For example "foo" becomes
      // "foo daldatorAppPortal".
      addBodyAttributes("class", Util.getString(getBodyAttributes().get("class"), "") + " daldatorAppPortal"); // $NON-NLS-1$
    }

    // The sets are TreeSets, so the files are added in alphabetical order, not in the order they
    // are listed.
    getCSSSet().stream().forEach(css -> addCSSHeader(css));
    getJSSet().stream().forEach(js -> addJavaScript(js));
    WebAssetsUtils.addWebAssets(this, "daldator-lightbox");

  }

  // -------------------------------------------
  //
  // Business methods
  //
  // -------------------------------------------

  @Override
  public boolean processAction() throws IOException {

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}processAction", logPrefix)); //$NON-NLS-1$
    }

    // access control
    if (!validateProfile()) {
      sendForbidden(getRequest(), getResponse());
      return false;
    }

    // A member who has not accepted the agreement is redirected, and no action runs.
    if (!ESNManager.getInstance().checkAgreement(getLoggedMember())) {
      sendRedirect("plugins/ESNPlugin/jsp/agreement.jsp");
      return false;
    }

    return super.processAction();
  }

  // =========================
  // Misc methods and helpers

  @Override
  public String getFormStepHiddenFields() {
    StringBuilder buffer = new StringBuilder();

    buffer.append(super.getFormStepHiddenFields());

    // The profile id travels as a hidden field so the submitted form resolves the same profile
    // through setMemberProfileId.
    buffer.append(getHiddenField(MEMBER_PROFILE_ID_PARAM, JcmsUtil.getId(getProfile())));

    PortalInterface portal = (PortalInterface) HttpUtil.getDataParameter(getRequest(), "portal", PortalInterface.class);
    String portalParam = portal != null ? "?portal=" + portal.getId() : "";
    // This dereferences the profile, so it must be resolved before the form is rendered. The
    // method also sets profileRedirect as a side effect.
    profileRedirect = getProfile().getDisplayUrl(getUserLocale()) + portalParam;

    // getAlphaNumParameter restricts the tab value to alphanumeric characters, so it can be
    // appended to the URL without encoding.
    String tabParam = HttpUtil.getAlphaNumParameter(getRequest(), TAB_PARAM, "");
    buffer.append(getHiddenField(TAB_PARAM, tabParam));
    if (Util.notEmpty(tabParam)) {
      String param = TAB_PARAM + "=" + tabParam;
      // Use "&" when the URL already has a query. For example "…?portal=p1" becomes
      // "…?portal=p1&esnProfileTab=x", while a URL without a query gets "?esnProfileTab=x".
      String delim = Util.getString(profileRedirect, "").contains("?") ? "&" : "?";
      profileRedirect = MessageFormat.format("{0}{1}{2}", profileRedirect, delim, param);
    }

    // An explicit redirect wins over the profile URL built above.
    if (Util.notEmpty(getRedirect())) {
      buffer.append(getHiddenField("redirect", getRedirect()));
    }
    else if (Util.notEmpty(profileRedirect)) {
      buffer.append(getHiddenField("redirect", profileRedirect));
    }

    return buffer.toString();
  }

  private boolean validateProfile() throws IOException {
    if (profile == null) {
      sendForbidden(request, response);
      return false;
    }
    // Both a profile and a member are required for processAction to continue.
    return getMember() != null;
  }

  /**
   * @return true if the member activity section can be shown
   */
  public boolean validateActivity() {
    boolean right = true;
    boolean showActivity;

    // Contacts never show activity, whatever the connection state.
    if (isContact()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}Do not show activity: not an account", getLogPrefix())); //$NON-NLS-1$
      }
      showActivity = false;
    }
    else {
      boolean isConnected = ESN_MGR.isConnected(member, loggedMember);
      boolean isMyProfile = JcmsUtil.isSameId(member, loggedMember);
      boolean isFollowing = ESN_MGR.isFollowing(loggedMember, member);
      // Any one of the three conditions is enough: connected, own profile, or following.
      right &= (isConnected || isMyProfile || isFollowing);

      showActivity = right;

      // Each failing condition is logged separately.
      if (!showActivity && LOGGER.isDebugEnabled()) {
        if (!isConnected) {
          LOGGER.debug(MessageFormat.format("{0}Do not show activity: not connected", getLogPrefix())); //$NON-NLS-1$
        }
        if (!isMyProfile) {
          LOGGER.debug(MessageFormat.format("{0}Do not show activity: not my profile", getLogPrefix())); //$NON-NLS-1$
        }
        if (!isFollowing) {
          LOGGER.debug(MessageFormat.format("{0}Do not show activity: not following", getLogPrefix())); //$NON-NLS-1$
        }
      }
    }

    return showActivity;
  }

  public Member getMember() {
    return member;
  }

  public String getPageTitle() {
    if (getMember() != null) {
      return glp(DISPLAY_KEY_PROP_PREFIX + "pageTitle", getMember().getFullName()); //$NON-NLS-1$
    }
    return super.getPageTitle(null);
  }

  /**
   * The request processing context specific prefix for all log lines.
   * 
   * @return the current request logger prefix.
   */
  public String getLogPrefix() {
    // Computed lazily because the setters log before init has run.
    if (logPrefix == null) {
      initLogger();
    }
    return logPrefix;
  }

  /**
   * @return the computed profile completeness of the current member
   */
  public int getProfileCompleteness() {
    return ESN_MGR.getMemberProfileCompleteness(this.getMember());
  }

  public MemberProfile getProfile() {
    return profile;
  }

  //
  // Accessor and mutable methods
  //

  /**
   * Sets the member id, only if it corresponds to an existing member
   */
  public void setId(String id) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}{1}: {2}", getLogPrefix(), "setId", id)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Unknown ids are ignored, so mid keeps any earlier value.
    if (channel.getMember(id) != null) {
      setMid(id);
    }
  }

  public void setMid(String mid) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}{1}: {2}", getLogPrefix(), "setMid", mid)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    this.mid = mid;
  }

  public void setMemberProfileId(String profileId) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}{1}: {2}", getLogPrefix(), "setMemberProfileId", profileId)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    this.profileId = profileId;
  }

  public String getAvailableProfileId() {
    if (getProfile() != null) {
      return getProfile().getId();
    }
    else {
      return profileId;
    }
  }

  protected void setMember(Member member) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}{1}: {2}", getLogPrefix(), "setMember", JcmsUtil.dataToString(member))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    this.member = member;
  }

  public void setOpCancel(String b) {
    opCancel = true;
  }

  /**
   * Actions available on this page
   */
  public static enum Action {
    DISPLAY("display"), EDIT("edit");

    private String value;

    Action(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Case-insensitive comparison with the lowercase value, so "Edit" matches EDIT.
     */
    public boolean equalsIgnoreCase(String otherName) {
      return getValue().equalsIgnoreCase(otherName);
    }

  }

  public static final String PARAM_ACTION = PROFILE_PARAM_PREFIX + "Action"; //$NON-NLS-1$

  protected static final Action DEFAULT_ACTION = Action.DISPLAY;

  protected Action action;

  private String profileRedirect;

  /**
   * <p>
   * Holds the {@link MemberConnectionRequest} (if any) sent by the current member to the logged member.
   * </p>
   * <p>
   * This instance is lazily initialized through {@link #hasReceivedMCR()}
   * </p>
   */
  private MemberConnectionRequest receivedMCR;

  /**
   * <p>
   * Indicates whether the logged member has received a pending {@link MemberConnectionRequest} from the current member.
   * </p>
   * 
   * @see #hasReceivedMCR()
   */
  private boolean hasReceivedMCR;

  /**
   * <p>
   * Indicates whether the logged member has sent a {@link MemberConnectionRequest} to the current member
   * </p>
   * 
   * @see #hasSentMCR()
   */
  private boolean hasSentMCR;

  private Set<CalendarEventInterface> eventSet;

  private String logPrefix;

  private UIMemberContactChannelsHandler contactChannelsHandler;

  public void setEsnProfileAction(Action action) {
    this.action = action;
  }

  /**
   * Without an explicit action the page is a display page.
   */
  public Action getAvailableAction() {
    if (action != null) {
      return action;
    }
    else {
      return DEFAULT_ACTION;
    }

  }

  public boolean canBeRecommendedBy() {
    final String methodName = MessageFormat.format("{0}canBeRecommendedBy", getLogPrefix());
    // Members cannot recommend themselves, and anonymous visitors cannot recommend anyone.
    if (isMyProfile()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0} -> false (case isMyProfile)", methodName));
      }
      return false;
    }
    if (!isLogged()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0} -> false (case not logged)", methodName));
      }
      return false;
    }

    boolean canBeRecommendedBy = RecommendationManager.getInstance().canBeRecommendedBy(getMember(), getLoggedMember());
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0} -> {1}", methodName, canBeRecommendedBy));
    }
    return canBeRecommendedBy;
  }

  public boolean canEditProfile() {
    // When data writes are disabled, nobody can edit, not even the profile owner or an
    // administrator.
    if (!commonCanEdit()) {
      return false;
    }
    if (isMyProfile()) {
      return true;
    }
    if (isAdmin()) {
      return true;
    }
    return ESN_MGR.canEdit(getLoggedMember(), getMember(), getWorkspace());
  }

  /**
   * @return true if current logged member can publish an Education.
   */
  public boolean canPublishMemberEducation() {
    return commonCanEditProfile() && canPublish(getLoggedMember(), MemberEducation.class);
  }

  /**
   * @return true if current logged member can publish member categories.
   */
  public boolean canPublishMemberCategories() {
    return commonCanEditProfile() && canPublish(getLoggedMember(), MemberCategories.class);
  }

  /**
   * @return true if current logged member can publish a Job.
   */
  public boolean canPublishMemberJob() {
    return commonCanEditProfile() && canPublish(getLoggedMember(), MemberJob.class);
  }

  /**
   * @return true whether the current logged member can update photo from current member.
   */
  public boolean canUpdatePhoto() {
    return isLogged && ESNManager.getInstance().canUpdatePhoto(this.loggedMember, this.member, this.workspace);
  }

  /**
   * <p>
   * Indicates whether the logged member should be able to follow/unfollow the member. It is not the case when:
   * <ul>
   * <li>Case 1: the logged member is viewing its own profile.</li>
   * <li>Case 2: the member is not logged.</li>
   * <li>Case 3: the current member is a {@link Member#isContact() contact} i.e. not an account.</li>
   * <li>Case 4: the activity tracking of members is not enabled.</li>
   * </ul>
   * </p>
   */
  public boolean showFollowUnfollow() {
    final String methodName = MessageFormat.format("{0}showFollowUnfollow", getLogPrefix());

    // Case 1
    if (isMyProfile()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0} -> false (case isMyProfile)", methodName));
      }
      return false;
    }

    // Case 2
    if (!isLogged()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0} -> false (case not logged)", methodName));
      }
      return false;
    }

    // Case 3
    if (isContact()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0} -> false (case contact)", methodName));
      }
      return false;
    }

    // Case 4
    if (!MemberActivityManager.getInstance().isActivityTrackingEnabled()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0} -> false (activityTracking disabled)", methodName));
      }
      return false;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0} -> true", methodName));
    }
    return true;
  }

  public String getEditProfileUrl() {
    String url = ESN_MGR.getMemberProfileEditor();
    if (getMember() != null) {
      String mid = getMember().getId();
      // The mid parameter always starts the query string, for example "<editor>?mid=<id>".
      String splitChar = "?";
      String keyValue = splitChar + "mid" + "=" + mid; //$NON-NLS-1$
      url += keyValue;
    }
    return url;
  }

  public boolean isDisplay() {
    return Action.DISPLAY.equals(getAvailableAction());
  }

  public boolean isEdit() {
    return Action.EDIT.equals(getAvailableAction());
  }

  public Set<String> getCSSSet() {
    Set<String> cssSet = new TreeSet<>();
    cssSet.add("plugins/ESNPlugin/css/activity.css");
    cssSet.add("plugins/ESNPlugin/css/esn.css");
    cssSet.add("plugins/ESNPlugin/css/member-profile.css");
    cssSet.add("plugins/ESNPlugin/css/member-profile-tabs.css");
    cssSet.add("css/daldator/core/components/loading/daldator-loading-circle.css");
    cssSet.add("css/daldator/core/components/tabs/daldator-tabs-underlined.css");
    if (isEdit()) {
      cssSet.add("plugins/ESNPlugin/css/member-profile-editor.css");
    }
    return cssSet;
  }

  public Set<String> getJSSet() {
    Set<String> jsSet = new TreeSet<>();
    jsSet.add("plugins/ESNPlugin/js/profile-display.js");
    jsSet.add("js/daldator/core/components/daldator-loading-circle.js");
    if (isEdit()) {
      jsSet.add("plugins/ESNPlugin/js/profile-editor.js");
    }
    return jsSet;
  }

  public String getAppCss() {
    String appCss = "app esn member-profile member-profile-app";
    appCss += " ajax-refresh-div";
    appCss += isDisplay() ? " member-profile-full-display fullDisplay" : "";
    appCss += isEdit() ? " edit-member-profile" : "";
    appCss += isAccount() ? " is-account" : "";
    // These calls dereference member directly, so a member must be resolved.
    appCss += member.isDBData() ? " is-dbmember" : "";
    appCss += isContact() ? " is-contact" : "";
    appCss += isGuest() ? " is-guest" : "";
    appCss += isConnected() ? " is-connected" : "";
    appCss += member.isDisabled() ? " is-disabled" : "";
    return appCss;
  }

  public boolean isCollaborativeSpace() {
    return getWorkspace().isCollaborativeSpace();
  }

  /**
   * Returns the {@link UITabs} model for the page.
   */
  public UITabs getUITabs() {
    // Built once per handler, so the edit or display mode must be settled before the first call.
    // Edit mode reads the tab definitions under the profile-edit prefix.
    if (uiTabs == null) {
      String prefix = isEdit() ? UI_TABS_EDIT_PREFIX_PROP : UI_TABS_PREFIX_PROP;

      uiTabs = new UITabs(prefix, getUIInitContext());

      String url = getMember().getDisplayUrl(getUserLocale());
      uiTabs.getItems().stream().forEach(tab -> {
        tab.setParamName(TAB_PARAM);
        // Each tab URL is the member display URL plus a single query parameter, for example
        // "<url>?esnProfileTab=<value>". Only display mode gets an ajax refresh URL.
        tab.setUrl(MessageFormat.format("{0}?{1}={2}", url, tab.getParamName(), tab.getParamValue()));
        if (isDisplay()) {
          tab.setRefreshUrl(MessageFormat.format("{0}?{1}={2}", DISPLAY_TAB_REFRESH_URL, tab.getParamName(),
                                                 tab.getParamValue()));
        }
      });
    }
    return uiTabs;
  }

  /**
   * Shortcut for {@link UITabs#showTabTarget(HttpServletRequest, UITab)}
   */
  public boolean showTabTarget(UITab tab) {
    if (tab == null) {
      return false;
    }

    UITabs uiTabs = getUITabs();
    return uiTabs != null && uiTabs.showTabTarget(getRequest(), tab);
  }

  /**
   * Explicitly get the sections from {@link #UI_ACTION_MENU_SECTIONS_PROP_PREFIX} to show in the action menu
   * 
   * @return the corresponding collection of sections
   * @see #getActionMenu()
   */
  public List<String> getActionMenuSections() {
    String methodName = getLogPrefix() + "getActionMenuSections"; //$NON-NLS-1$

    String actionSections = channel.getProperty(UI_ACTION_MENU_SECTIONS_PROP_PREFIX, "");
    List<String> sections = new ArrayList<>();
    // Splits on comma, semicolon, space and tab; empty tokens are skipped. For example "main,
    // social;\tadmin" gives [main, social, admin].
    StringTokenizer st = new StringTokenizer(actionSections, ACTION_SECTIONS_DELIMITERS);
    while (st.hasMoreTokens()) {
      String id = st.nextToken().trim();
      if (id.length() > 0) {
        sections.add(id);
      }
    }

    if (LOGGER.isDebugEnabled()) {
      logCollection(methodName, sections);
    }
    return sections;
  }

  /**
   * Explicitly get the menu for sections from {@link #UI_ACTION_MENU_SECTIONS_PROP_PREFIX}
   * 
   * @return the actions keyed by section, in the sections order
   * @see #getActionMenuSections()
   */
  public Map<String, Collection<UIAction>> getActionMenu() {
    // Built once and cached. Each early return caches an empty map, so later calls return that
    // empty map too.
    if (actionsMap == null) {
      actionsMap = new LinkedHashMap<>();

      IUIList<ProfileUIInitContext, ProfileUIInitContext, UIAction> actionList = getActionList(UI_ACTIONS_PROP_PREFIX);
      if (actionList == null) {
        return actionsMap;
      }

      List<UIAction> actions = actionList.getItems();
      if (!Util.notEmpty(actions)) {
        return actionsMap;
      }

      List<String> sections = getActionMenuSections();
      if (Util.isEmpty(sections)) {
        return actionsMap;
      }

      // Populate actionsMap following the sections order
      for (String section : sections) {
        for (UIAction action : actions) {
          // A null section becomes "", which never equals a parsed section id, so actions with no
          // section or with an unlisted section never appear in the menu.
          String actionSection = Util.getString(action.getSection(), "");
          if (!actionSection.equals(section)) {
            continue;
          }
          actionsMap.computeIfAbsent(section, newSection -> new ArrayList<>()).add(action);
        }
      }
      if (LOGGER.isDebugEnabled()) {
        logCollection(getLogPrefix() + "getActionMenu: ", actionsMap.entrySet());
      }
    }
    return actionsMap;
  }

  private IUIList<ProfileUIInitContext, ProfileUIInitContext, UIAction> getActionList(String prefix) {
    ProfileUIInitContext uiInitContext = getUIInitContext();
    // The list and its items share the same context instance.
    ProfileUIInitContext listItemContext = uiInitContext;
    return new AbstractPropertyUIList<ProfileUIInitContext, ProfileUIInitContext, UIAction>(prefix,
                                                                                            uiInitContext,
                                                                                            listItemContext) {
      @Override
      protected UIAction getInstance(String id) {
        return new UIAction(id, listItemContext);
      }
    };
  }

  /**
   * <p>
   * Indicates whether the contact referrers should be shown.
   * </p>
   * <p>
   * Existing constraints on the member: The current member must be a contact.
   * </p>
   * 
   * @return <code>true</code> if the current member is a contact
   */
  public boolean showContactReferrers() {
    return isContact();
  }

  /**
   * <p>
   * Returns the set of {@link Publication} from which we can say that the current member is a contact.
   * </p>
   * <p>
   * See {@link ESNManager#getContactReferrerSet(Member, Member)} for more details.
   * </p>
   */
  public Set<Publication> getContactReferrerSet() {
    // Cached only when non-null; a null result is looked up again on the next call.
    if (this.contactReferrerSet == null) {
      this.contactReferrerSet = ESN_MGR.getContactReferrerSet(getMember(), getLoggedMember());
    }

    return this.contactReferrerSet;
  }

  /**
   * @param contactChannelsHandler UIMemberContactChannelsHandler to set
   */
  public void setContactChannelsHandler(UIMemberContactChannelsHandler contactChannelsHandler) {
    this.contactChannelsHandler = contactChannelsHandler;
  }

  /**
   * @return UIMemberContactChannelsHandler
   */
  public UIMemberContactChannelsHandler getContactChannelsHandler() {
    return contactChannelsHandler;
  }

  /**
   * @return a collection of {@link IUIContactChannel} to display, or null if no contact channels handler is set
   */
  public List<IUIContactChannel> getContactChannels() {
    // Stays null until a handler is set. The list is cached on the first call after that, so
    // setting another handler later does not refresh it.
    if (this.contactChannelList == null && contactChannelsHandler != null) {
      this.contactChannelList = contactChannelsHandler.getContactChannels();

      if (LOGGER.isDebugEnabled()) {
        logCollection(MessageFormat.format("{0}{1}", getLogPrefix(), "getContactChannels"), //$NON-NLS-1$
                      contactChannelList);
      }
    }

    return this.contactChannelList;
  }

  /**
   * @return true if the member is an account
   */
  public boolean isAccount() {
    return getMember() != null && getMember().isAccount();
  }

  /**
   * @return true if the member is a contact
   */
  public boolean isContact() {
    return getMember() != null && getMember().isContact();
  }

  /**
   * @return true if the member is a guest
   */
  public boolean isGuest() {
    return getMember() != null && getMember().isGuest();
  }

  /**
   * Indicates whether the logged member is on his/her own profile page.
   * 
   * @return true if both members are the same
   */
  public boolean isMyProfile() {
    return JcmsUtil.isSameId(getLoggedMember(), getMember());
  }

  /**
   * <p>
   * Indicates whether the current member is connected to the logged member
   * </p>
   * 
   * @see ESNManager#isConnected(Member, Member)
   */
  public boolean isConnected() {
    return ESN_MGR.isConnected(getMember(), getLoggedMember());
  }

  /**
   * <p>
   * Indicates whether the logged member is following the current member.
   * </p>
   * 
   * @return <code>true</code> if the logged member is following the current member.
   * @see ESNManager#isFollowing(Member, Member)
   */
  public boolean isFollowing() {
    // Always false on the member's own profile.
    return !isMyProfile() && ESN_MGR.isFollowing(getLoggedMember(), getMember());
  }

  /**
   * <p>
   * Informs whether we have received a {@link MemberConnectionRequest} from the target member still waiting for an answer.
   * </p>
   * <p>
   * Also initializes the {@link #receivedMCR} instance.
   * </p>
   * 
   * @return <code>true</code> if a {@link MemberConnectionRequest} exists and is still pending.
   */
  public boolean hasReceivedMCR() {
    // When connection requests are disabled, the previous field value is returned, which is false
    // unless an earlier call set it. When enabled, it is recomputed on every call.
    if (ESNManager.getInstance().isConnectionRequestEnabled()) {
      this.receivedMCR = ESNManager.getInstance().getMemberConnectionRequest(getMember(), getLoggedMember());
      this.hasReceivedMCR = (this.receivedMCR != null) && (this.receivedMCR.isPending());
    }

    return this.hasReceivedMCR;
  }

  /**
   * <p>
   * Informs whether the logged member has sent a non answered {@link MemberConnectionRequest} to the target member.
   * </p>
   * 
   * @return <code>true</code> if a {@link MemberConnectionRequest} exists and is still pending.
   */
  public boolean hasSentMCR() {
    // Recomputed on every call and not gated by isConnectionRequestEnabled.
    MemberConnectionRequest mcr = ESNManager.getInstance().getMemberConnectionRequest(getLoggedMember(), getMember());
    this.hasSentMCR = (mcr != null) && mcr.isPending();

    return this.hasSentMCR;
  }

  // Default page size of the member content set
  private int memberContentSetPageSize = 5;

  private boolean memberContentSetPagePagerAll;
  private int memberContentSetPageStart;

  private Set<? extends Content> memberContentSet;

  private Map<Category, Set<Category>> memberCategoryMap;

  /**
   * <p>
   * Gets the member category tree using {@link ESNManager#getMemberCategoryMap(Member, Member, String)}
   * </p>
   * 
   * @param member the member
   * @param loggedMember the logged member
   * @param lang the language
   * @return the hierarchical member category tree
   * @see ESNManager#getMemberCategoryMap(Member, Member, String)
   */
  public Map<Category, Set<Category>> getMemberCategoryMap(Member member, Member loggedMember, String lang) {
    // Cached on the first call; later calls return that map whatever the arguments.
    if (this.memberCategoryMap == null) {
      this.memberCategoryMap = ESN_MGR.getMemberCategoryMap(member, loggedMember, lang);
    }

    // A null result is replaced by an immutable empty map, which is then cached.
    if (this.memberCategoryMap == null) {
      this.memberCategoryMap = Collections.emptyMap();
    }
    return this.memberCategoryMap;
  }

  /**
   * @return the format used to format calendar day
   */
  public DateFormat getDayFormat() {
    // A new instance is built on each call, so callers may keep it without sharing its state.
    return new SimpleDateFormat(glp("jcmsplugin.calendar.day-format"), getUserLocale());
  }

  /**
   * @return the format used to display calendar hour
   */
  public DateFormat getHourFormat() {
    return new SimpleDateFormat(glp("jcmsplugin.calendar.time-format"), getUserLocale());
  }

  /**
   * <p>
   * Test if the calendar event is an external event.
   * </p>
   * 
   * @see LegacyCalendarUtil#isExternalEvent(CalendarEventInterface)
   */
  public boolean isExternalEvent(CalendarEventInterface cei) {
    return LegacyCalendarUtil.isExternalEvent(cei);
  }

  /**
   * <p>
   * Gets the flag for displaying the current calendar event of the member (the member has to be an account).
   * </p>
   */
  public boolean displayMemberEvent() {

    boolean displayEvent = true;

    // Only accounts have calendar events. getCurrentCalendarEvent also returns null outside legacy
    // calendar mode.
    displayEvent &= getMember() != null && getMember().isAccount();

    if (!displayEvent) {
      return false;
    }

    return getCurrentCalendarEvent() != null;

  }

  /**
   * <p>
   * Test if the date of the calendar event must be displayed.
   * </p>
   * <p>
   * The method returns true when the event is not a day event, or when it is a day event spanning several days.
   * </p>
   */
  public boolean displayEventDate(CalendarEventInterface cei) {
    // Returns true for a non-day event, and for a day event spanning several days. It returns
    // false only for a day event that starts and ends on the same day.
    return (!DateUtil.isSameDay(cei.getStartDate(), cei.getEndDate()) && cei.getDayEventFlag()) || !cei.getDayEventFlag();
  }

  /**
   * <p>
   * Test if the date of the calendar event display only hours.
   * </p>
   * <p>
   * The method returns false when the event is a day event.
   * </p>
   */
  public boolean displayHoursOnly(CalendarEventInterface cei) {
    return !cei.getDayEventFlag();
  }

  /**
   * <p>
   * Defines whether a status section should be included in the displayed profile.
   * <ul>
   * <li>Only accounts have status/statuses.</li>
   * <li>The current member must be <i>saved</i>.</li>
   * </ul>
   * </p>
   */
  public boolean hasStatus() {
    if (getMember() == null) {
      return false;
    }
    else if (!getMember().isAccount()) {
      return false;
    }

    return getMember().isPersisted();
  }

  /**
   * <p>
   * Return a list of visible content (of any type) for the logged member.
   * </p>
   * 
   * @return the set of visible content for the logged member.
   * @see ESNManager#getMemberContentSet(Member, Member, PagerParams)
   */
  public Set<? extends Content> getMemberContentSet() {
    if (this.memberContentSet != null) {
      return this.memberContentSet;
    }
    PagerParams pagerParams = new PagerParams();
    pagerParams.pageSize(getAvailableContentSetPageSize());
    pagerParams.start(getAvailableContentSetStart());
    pagerParams.pagerAll(getAvailableContentSetPagerAll());
    // The pager values are read only here, so setters called after the first call have no effect
    // on the cached set.
    Set<? extends Content> memberContentSet = ESN_MGR.getMemberContentSet(getMember(), this.loggedMember, pagerParams);
    this.memberContentSet = memberContentSet;
    if (LOGGER.isDebugEnabled()) {
      String msg = "{0}getMemberContentSet: {1} visible content(s) for {2} on {3}"; //$NON-NLS-1$
      LOGGER.debug(MessageFormat.format(msg, this.logPrefix,
                                        Util.getSize(memberContentSet),
                                        JcmsUtil.dataToString(getLoggedMember()),
                                        JcmsUtil.dataToString(getMember())));
    }

    return this.memberContentSet;
  }

  /**
   * @param pagerAll <code>true</code> if it is unlimited.
   */
  public void setMemberContentSetPagerAll(boolean pagerAll) {
    this.memberContentSetPagePagerAll = pagerAll;
  }

  /**
   * @return the pager all (unlimited) to use when querying the content set.
   */
  public boolean getAvailableContentSetPagerAll() {
    return this.memberContentSetPagePagerAll;
  }

  /**
   * @param start the page start
   */
  public void setMemberContentSetStart(int start) {
    this.memberContentSetPageStart = start;
  }

  /**
   * @return the page start to use when querying the content set.
   */
  public int getAvailableContentSetStart() {
    return this.memberContentSetPageStart;
  }

  /**
   * @param pageSize the page size to set
   */
  public void setMemberContentSetPageSize(int pageSize) {
    this.memberContentSetPageSize = pageSize;
  }

  /**
   * @return the page size when querying the content set.
   */
  public int getAvailableContentSetPageSize() {
    return this.memberContentSetPageSize;
  }

  /**
   * <p>
   * Returns the current calendar event of the member, only in legacy calendar mode.
   * </p>
   * 
   * @see LegacyCalendarUtil#getCurrentCalendarEvent(Member, Member)
   * @deprecated Start to migrate usage of this method.
   */
  @Deprecated
  public CalendarEventInterface getCurrentCalendarEvent() {
    if (LegacyCalendarHelper.isLegacyEsnCalendarMode()) {
      return LegacyCalendarUtil.getCurrentCalendarEvent(getMember(), getLoggedMember());
    }
    return null;
  }

  /**
   * @see LegacyCalendarUtil#getCurrentCalendarParentEvent(Member, Member)
   * @deprecated Start to migrate usage of this method.
   */
  @Deprecated
  public CalendarEventInterface getCurrentCalendarParentEvent() {
    if (LegacyCalendarHelper.isLegacyEsnCalendarMode()) {
      return LegacyCalendarUtil.getCurrentCalendarParentEvent(getMember(), getLoggedMember());
    }
    return null;
  }

  /**
   * @see LegacyCalendarUtil#getCalendarEventSet(Member, Member)
   */
  @Deprecated
  public Set<CalendarEventInterface> getCalendarEventSet() {
    // Outside legacy calendar mode, or when the lookup returns null, an empty set is cached.
    if (eventSet == null) {
      if (LegacyCalendarHelper.isLegacyEsnCalendarMode()) {
        eventSet = LegacyCalendarUtil.getCalendarEventSet(getMember(), getLoggedMember());
      }
      if (eventSet == null) {
        eventSet = Collections.emptySet();
      }
    }
    return eventSet;
  }

  @Deprecated
  public String getAgendaURL() {
    if (LegacyCalendarHelper.isLegacyEsnCalendarMode()) {
      return LegacyCalendarUtil.getAgendaURL(getMember(), getLoggedMember());
    }
    return null;
  }

  public boolean showConnections() {
    return true;
  }

  /**
   * <p>
   * Gets the set of connections for the current member.<br>
   * First, we get the connection type. See {@link #getConnectionTypeValues()} for more details about available types;
   * {@link #CONNECTION_TYPE_ALL} is used by default.
   * </p>
   * <p>
   * Then, depending on the connection type, we retrieve the matching connections.
   * </p>
   * 
   * @return the sorted set of connections
   */
  public Set<Member> getConnectionSet() {
    // Only values listed by getConnectionTypeValues are accepted, with "all" as the default. For a
    // contact, "following" and "follower" are not listed, so they end up as "all".
    String connectionParam = HttpUtil.getStringEnumParameter(getRequest(), CONNECTION_TYPE_PARAM, CONNECTION_TYPE_ALL,
                                                             getConnectionTypeValues()
                                                                                      .toArray(new String[0]));

    boolean isCurrentProfileConnected = isConnected();

    String connectionType = Util.getString(connectionParam, "");
    // Following and follower views are honoured only when the member is connected to the logged
    // member. Otherwise both flags are false and the request falls through to the "all" branch.
    boolean onlyFollowing = (isCurrentProfileConnected && CONNECTION_TYPE_FOLLOWING.equals(connectionType));
    boolean onlyFollower = (isCurrentProfileConnected && CONNECTION_TYPE_FOLLOWER.equals(connectionType));
    boolean onlyAccounts = CONNECTION_TYPE_ACCOUNT.equals(connectionParam);
    boolean onlyContact = CONNECTION_TYPE_CONTACT.equals(connectionParam);

    SortedSet<Member> sortedConnectionSet;

    if (onlyFollowing) {
      sortedConnectionSet = ESNManager.getInstance().getSortedFollowingSet(getMember());
    }
    else if (onlyFollower) {
      sortedConnectionSet = ESNManager.getInstance().getSortedFollowerSet(getMember());
    }
    else if (onlyAccounts) {
      sortedConnectionSet = ESNManager.getInstance().getSortedConnectionSet(getMember(), true, false);
    }
    else if (onlyContact) {
      sortedConnectionSet = ESNManager.getInstance().getSortedConnectionSet(getMember(), false, true);
    }
    else {
      sortedConnectionSet = ESNManager.getInstance().getSortedConnectionSet(getMember(), true, true);
    }

    return sortedConnectionSet;

  }

  /**
   * Returns the connection types available for the current member.
   * <p>
   * Following and follower types are only available for accounts.
   * </p>
   * 
   * @return the available connection types, or an empty list if there is no current member
   */
  public List<String> getConnectionTypeValues() {

    // Without a member no connection type is offered. Following and follower are offered only for
    // accounts, after all, account and contact.
    if (member == null) {
      return Collections.emptyList();
    }

    List<String> connectionTypes = Util.getArrayList();

    connectionTypes.add(CONNECTION_TYPE_ALL);
    connectionTypes.add(CONNECTION_TYPE_ACCOUNT);
    connectionTypes.add(CONNECTION_TYPE_CONTACT);

    if (isAccount()) {
      connectionTypes.add(CONNECTION_TYPE_FOLLOWING);
      connectionTypes.add(CONNECTION_TYPE_FOLLOWER);
    }

    return connectionTypes;
  }

  /**
   * <p>
   * Gets the list of common connections between the given profile and the current logged member.<br>
   * See {@link ESNManager#getSortedCommonConnectionSet(Member, Member, boolean, boolean)} for more details.
   * </p>
   */
  public Set<Member> getCommonConnectionSet() {
    if (commonConnectionSet == null) {
      commonConnectionSet = ESN_MGR.getSortedCommonConnectionSet(getMember(), getLoggedMember(), true, true);
    }
    return commonConnectionSet;
  }

  /**
   * <p>
   * Gets the flag for displaying the common connections section on the profile page.
   * </p>
   * <p>
   * The section is not displayed is one of the following condition are met:
   * <ul>
   * <li>The current profile is the logged member's one.</li>
   * <li>The current logged member is not connected.</li>
   * </ul>
   * </p>
   */
  public boolean showCommonConnections() {
    return !isMyProfile() && isConnected();
  }

  /**
   * <p>
   * Gets the list of connections for the current member excepted the common ones.<br>
   * See {@link ESNManager#getSortedOtherConnectionSet(Member, Member, boolean, boolean)} for more details.
   * </p>
   */
  public Set<Member> getOtherConnectionSet() {
    if (otherConnectionSet == null) {
      otherConnectionSet = ESN_MGR.getSortedOtherConnectionSet(getMember(), getLoggedMember(), true, true);
    }
    return otherConnectionSet;
  }

  /**
   * <p>
   * Gets the flag for displaying the other connections section on the profile page.
   * </p>
   * <p>
   * The section is not displayed is one of the following condition are met:
   * <ul>
   * <li>The current profile is the logged member's one.</li>
   * <li>The current logged member is not connected.</li>
   * </ul>
   * See {@link #getOtherConnectionSet()} for more details.
   * </p>
   */
  public boolean showOtherConnections() {
    return !isMyProfile() && isConnected();
  }

  /**
   * <p>
   * Gets the flag for displaying the "My connection suggestions" section on the profile page.
   * </p>
   * <p>
   * The concerned profile must be the logged member's one.
   * </p>
   */
  public boolean showConnectionSuggestions() {
    return isMyProfile();
  }

  /**
   * <p>
   * Returns the connection suggestions for the logged member.
   * </p>
   */
  public Set<Member> getSuggestionSet() {
    // Four suggestions by default.
    return getSuggestionSet(4);
  }

  /**
   * <p>
   * Returns the connection suggestions for the logged member up to a maximum of <code>max</code> members.
   * </p>
   * <p>
   * <b>Implementation note</b>: This implementation uses a cache to avoid multiple computing
   * </p>
   */
  public Set<Member> getSuggestionSet(int max) {

    // Cached on the first call, so a later call with a different max returns the first result. A
    // null result becomes an empty TreeSet.
    if (suggestionSet == null) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}getSuggestionSet: compute", getLogPrefix()));
      }

      suggestionSet = ESN_MGR.findConnectionSuggestionSet(getLoggedMember(), max);
      suggestionSet = suggestionSet != null ? suggestionSet : new TreeSet<>();

      if (LOGGER.isDebugEnabled()) {
        logCollection(MessageFormat.format("{0}{1}", getLogPrefix(), "getSuggestionSet"), suggestionSet);
      }
    }
    return suggestionSet;
  }

  /**
   * <p>
   * Defines if we show the received member connection requests list on the profile page.<br>
   * This list only appears on the current logged member's profile page.
   * </p>
   */
  public boolean showMemberConnectionRequestReceived() {
    return isMyProfile();
  }

  /**
   * <p>
   * Gets the list of received member connection requests for the current member.
   * </p>
   */
  public List<MemberConnectionRequest> getMemberConnectionRequestReceivedList() {

    List<MemberConnectionRequest> mcrList = ESNManager.getInstance().getMemberConnectionRequestReceivedList(getMember(),
                                                                                                            0);
    mcrList = filterConnected(mcrList);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}getMemberConnectionRequestReceivedList: {1}", getLogPrefix(), Util.getSize(mcrList))); //$NON-NLS-1$
    }
    return mcrList;
  }

  /**
   * <p>
   * Gets the flag for displaying the member connection requests sent.
   * </p>
   * <p>
   * The flag is only "on" when the logged member consults its profile page.
   * </p>
   * 
   * @see #getMemberConnectionRequestSentList()
   */
  public boolean showMemberConnectionRequestSent() {
    return isMyProfile();
  }

  /**
   * <p>
   * Gets the list of sent member connection requests for the current member.
   * </p>
   */
  public List<MemberConnectionRequest> getMemberConnectionRequestSentList() {

    List<MemberConnectionRequest> mcrList = ESNManager.getInstance().getMemberConnectionRequestSentList(getMember(), 0);
    mcrList = filterConnected(mcrList);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}getMemberConnectionRequestSentList: {1}", getLogPrefix(), Util.getSize(mcrList))); //$NON-NLS-1$
    }
    return mcrList;
  }

  /**
   * <p>
   * Informs whether we must show personal notes associated to the current member, which must be a contact.
   * </p>
   */
  public boolean showNotes() {
    return isContact();
  }

  /**
   * Returns the map of collaborative space workspaces of the member, keyed by role
   * 
   * @return the workspace map for this member <br>
   *         or an empty map if there is none
   */
  public Map<String, Set<Workspace>> getWorkspaceMap() {
    Map<String, Set<Workspace>> workspaceMap = ESNManager.getInstance().getWorkspaceMap(getMember(), getLoggedMember(),
                                                                                        getUserLang());
    if (Util.isEmpty(workspaceMap)) {
      return Collections.emptyMap();
    }

    // The iterator is used so entries can be removed while walking. This changes the map returned
    // by the manager. Roles whose workspaces include no collaborative space are removed.
    Iterator<Map.Entry<String, Set<Workspace>>> it = workspaceMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Set<Workspace>> currentEntry = it.next();

      Set<Workspace> roleWSSet = currentEntry.getValue();
      roleWSSet = JcmsUtil.select(roleWSSet, new Workspace.CollaborativeSpaceSelector(), null);
      if (Util.isEmpty(roleWSSet)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("{0}getWorkspaceMap: roleWSSet is now empty. Remove the role", logPrefix)); //$NON-NLS-1$
        }
        it.remove();
      }
    }
    return workspaceMap;
  }

  /**
   * Returns the collaborative space for a given workspace
   * 
   * @param ws the workspace
   * @return CollaborativeSpace
   */
  public PortletCollection getCollaborativeSpace(Workspace ws) {
    PortletCollection cs = null;
    Class collaborativeSpaceClazz;
    try {
      // The generated class is looked up by name. When it is not present, no collaborative space
      // can be found and null is returned.
      collaborativeSpaceClazz = channel.getClass("generated.CollaborativeSpace"); //$NON-NLS-1$
    } catch (ClassNotFoundException e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("{0}The class generated.CollaborativeSpace is not available", getLogPrefix(), e)); //$NON-NLS-1$
      }
      return cs;
    }

    Set availableCSSet = ws.getPublicationSet(collaborativeSpaceClazz);
    if (Util.isEmpty(availableCSSet)) {
      return null;
    }

    // When a workspace holds several collaborative spaces, which one is returned depends on the
    // set's iteration order.
    cs = (PortletCollection) Util.getFirst(availableCSSet);
    return cs;
  }

  /**
   * Gets the flag for displaying the manager block.
   * <ul>
   * <li>The current member manager must not be disabled. See {@link Member#isDisabled()}.</li>
   * </ul>
   */
  public boolean showManager() {
    // Requires a resolved member; only a manager who is not disabled is shown.
    Member manager = getMember().getManager();
    if (manager == null) {
      return false;
    }
    return !manager.isDisabled();
  }

  /**
   * <p>
   * Gets the flag for displaying the assistant block.
   * </p>
   * 
   * @see ESNManager#showAssistant(Member, Member)
   */
  public boolean showAssistant() {
    return ESNManager.getInstance().showAssistant(getMember(), getLoggedMember());
  }

  /**
   * <p>
   * Gets the assistant of the current member.
   * </p>
   * 
   * @return the current member assistant
   * @see #showAssistant()
   */
  public Member getAssistant() {
    return ESNManager.getInstance().getAssistant(getMember());
  }

  // =====================================
  // Misc helper methods

  /**
   * Filters the given list of {@link MemberConnectionRequest}, keeping the requests whose member is not already
   * connected to the current member.
   * 
   * @see #getMember()
   * @see ESNManager#isConnected(Member, Member)
   */
  protected List<MemberConnectionRequest> filterConnected(List<MemberConnectionRequest> mcrList) {
    return filterConnected(mcrList, getMember(), getRequest());
  }

  protected ProfileUIInitContext getUIInitContext() {
    return new ProfileUIInitContext(channel.getChannelProperties(), channel.getLanguageProperties(),
                                    getMember(), getLoggedMember());
  }

  protected boolean commonCanEditProfile() {
    // canEditProfile already includes commonCanEdit. Together with isLogged, this is the gate for
    // every canPublishMember* method.
    return commonCanEdit() && isLogged() && canEditProfile();
  }

  // =====================================
  // Misc static methods and helpers

  protected static boolean commonCanEdit() {
    // This reads a channel-wide switch, so it is the same for every member and request.
    return channel.isDataWriteEnabled();
  }

  /**
   * Filters the given list of {@link MemberConnectionRequest}, keeping the requests whose member is not already
   * connected to the given member.
   * 
   * @see ESNManager#isConnected(Member, Member)
   */
  protected static List<MemberConnectionRequest> filterConnected(List<MemberConnectionRequest> mcrList, Member member,
                                                                 HttpServletRequest request) {
    // Keeps a request only when its member is not already connected to the given member.
    Predicate<? super MemberConnectionRequest> mcrFilter = (mcr) -> {
      Member mcrMember = mcr.getMember();
      boolean isConnected = ESNManager.getInstance().isConnected(mcrMember, member);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("{0}Skip MCR: members already connected", ProfileDisplayHandler.getLoggerPrefix(request))); //$NON-NLS-1$
      }
      return !isConnected;
    };

    // The filtered result is a new list; the list passed in is left unchanged.
    return mcrList.stream().filter(mcrFilter).collect(Collectors.toList());
  }

  protected static void logCollection(String methodName, Collection<?> collection) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("{0}: items count: {1}", methodName, Util.getSize(collection)));
    }
    if (LOGGER.isTraceEnabled() && Util.notEmpty(collection)) {
      int i = 0;
      for (Object obj : collection) {
        // Items are numbered from 1.
        LOGGER.trace(MessageFormat.format("\titem #{0}: {1}", ++i, obj));
      }
    }
  }

  /**
   * @param logged, an instance of {@link Member}
   * @param clazz, the class (extension) of the data needed
   * @return true whether the logged member can publish data.
   */
  protected static boolean canPublish(Member logged, Class<? extends Publication> clazz) {
    // A null class is rejected with an exception. A null member simply cannot publish.
    if (clazz == null) {
      throw new NullPointerException("pubClazz parameter must not be null."); // $NON-NLS-1$
    }
    // A null member yields false rather than an exception.
    return logged != null && logged.canPublish(clazz);
  }

  /**
   * Switch for using the old profile template
   * 
   * @see #ESN_OLD_FULL_DISPLAY_SWITCH_PROP
   */
  public static boolean useOldTemplate() {
    // The old template is off unless the property is set to true.
    return channel.getBooleanProperty(ESN_OLD_FULL_DISPLAY_SWITCH_PROP,
                                      false);
  }

}
