package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PhotoSize;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.jportal.JPortalManager;
import com.daldator.jcms.jportal.JPortalUtils;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcmsplugin.collaborativespace.CSHelper;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.LeaderFirstComparator;
import com.daldator.jcmsplugin.collaborativespace.actionsmenu.CSActionMenuItem;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.portal.override.CSPortletOverrideUtils;
import com.daldator.jcmsplugin.collaborativespace.ui.model.CsHeaderSettings;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;
import generated.CSSignupRequest;
import generated.CollaborativeSpace;
import generated.JPortal;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CSDisplayHandler extends JcmsFormHandler {

  /** The maximum typo displayed in collapsed mode. */
  public static final int MAX_TYPO_DISPLAYED = 3;

  private static final Logger LOGGER = Logger.getLogger(CSDisplayHandler.class);

  private static final CSManager csManager = CSManager.getInstance();

  public void addFrontEndDependencies() {
    addJavaScript("plugins/CollaborativeSpacePlugin/js/cs-space-fulldisplay.js");
    if (canEditTabs()) {
      addJavaScript("plugins/CollaborativeSpacePlugin/js/applications-sortable.js");
    }
    addCSSHeader("css/resultdisplay.css");
    addCSSHeader("css/fulldisplay.css");
    addCSSHeader("plugins/CollaborativeSpacePlugin/css/collaborativeSpace.css");
    if (displayMetas()) {
      addCSSHeader("plugins/CollaborativeSpacePlugin/css/cs-metas.css");
      addCSSHeader("css/daldator/ux/daldator-toggle-favorite-ws.css");
      addCSSHeader("css/lib/toastr/toastr.css");
      addCSSHeader("css/daldator/core/components/toastr/daldator-toastr.css");
      addJavaScript("js/lib/toastr/toastr.js");
    }
    if (isSettingsPage()) {
      addCSSHeader("css/daldator/core/components/tabs/daldator-tabs-underlined.css");
      addJavaScript("plugins/CollaborativeSpacePlugin/js/accessSignup.js");
      addJavaScript("plugins/CollaborativeSpacePlugin/js/settings.js");
      addJavaScript("plugins/CollaborativeSpacePlugin/js/cs-header-mirorring.js");
      addCSSHeader("plugins/CollaborativeSpacePlugin/css/cs-settings.css");
    }
    if (showLayoutSettings()) {
      addCSSHeader("css/daldator/core/jportal/jportal-display-layout.css");
    }
  }

  //
  // Portal, Portlet and Jsp context
  //

  private String collaborativeSpaceWrapperCss = "";

  private boolean isCondensedMode = false;

  /** The headerSettings for the collaborativeSpace */
  private CsHeaderSettings headerSettings;

  /** The headerElement attributes calculated for the current collaborativeSpace */
  private CSHeaderElement csHeaderElement;


  /**
   * Many steps below read collaborativeSpace, workspace and loggedMember, so the space must be set
   * through setCollaborativeSpace or setCollaborativeSpaceId before init runs. The order matters:
   * currentPortlet is resolved first because addFrontEndDependencies reaches it through
   * displayMetas, isDashboard and getDisplayedPublicationOrPortlet. initCss must also precede
   * initHeaderElement, which reads headerSettings and isCondensedMode.
   */
  @Override
  protected void init() {
    super.init();

    // The "portlet" request parameter wins over the request attribute, which is only consulted
    // when the parameter yields nothing.
    currentPortlet = (PortalElement) HttpUtil.getDataParameter(getRequest(), "portlet");
    if (currentPortlet == null) {
      // Fall back to the portlet given as request attribute
      currentPortlet = (PortalElement) request.getAttribute("collaborativeSpace.tab.currentPortlet");
    }

    addFrontEndDependencies();
    initPortalCategory();
    initCss();
    initParent();
    initHeaderElement();
    initMetaMembers();

    // Until this step applications is null, so getApplicationTabs and isPortletMatchPublication
    // must not be reached earlier in init.
    migrateCSP();

    request.setAttribute("CSP_IS_HOME", isHome());

    typoSet = csManager.getTypologies(getCollaborativeSpace(), loggedMember);
    initTypologies();

    // A skinable portlet contributes its content title and anything else its plain title, each
    // suffixed with the space title, for example "Agenda - Project space".
    if (getDisplayedPublicationOrPortlet() != null) {
      if (getDisplayedPublicationOrPortlet() instanceof PortletSkinable) {
        String description = ((PortletSkinable) getDisplayedPublicationOrPortlet()).getContentTitle(getUserLang());
        setPageTitle(description + " - " + getCollaborativeSpace().getTitle());
      } else {
        setPageTitle(getDisplayedPublicationOrPortlet().getTitle(getUserLang()) + " - " + getCollaborativeSpace().getTitle());
      }
    }

    // The && binds tighter than ||, so this reads as (non-empty authorized jsp) or (a publication
    // or portlet is displayed).
    if (Util.notEmpty(getJsp()) && isAuthorizedJspPath() || Util.notEmpty(getDisplayedPublicationOrPortlet())) {
      /* Disable the portlet actions menu for these pages */
      request.setAttribute("display-portlet-actions-menu", false);
    }

    // Reads are tracked only when no redirect is pending, the tracker accepts the browser, and
    // something is actually displayed.
    if (Util.isEmpty(request.getAttribute("redirect")) && ReaderTrackerManager.getInstance().isPerformTrack(getBrowser())&& Util.notEmpty(getDisplayedPublicationOrPortlet())) {
      getDisplayedPublicationOrPortlet().trackReader(loggedMember);
    }
  }

  //
  // New CSP
  //

  private JPortal associatedJPortal;

  private List<ApplicationTab> applications;

  /**
   * After this method applications is never null: an empty or missing array gives an empty list.
   * Null entries and elements the logged member cannot read are dropped, so tab order follows the
   * resolver's order minus those.
   */
  private void migrateCSP() {
    associatedJPortal = (JPortal) new CollaborativeSpaceJPortalResolver(collaborativeSpace).resolve();
    PortalElement[] appAry = new CollaborativeSpaceApplicationsResolver(collaborativeSpace).resolve();

    if (Util.isEmpty(appAry)) {
      applications = Collections.emptyList();
    } else {
      // Each tab keeps this handler as its JSP context, and its label and CSS are computed against
      // the handler's current state.
      applications = Arrays.stream(appAry).filter(p -> p != null && p.canBeReadBy(loggedMember)).map(p -> new ApplicationTab(p, this)).collect(Collectors.toList());
    }
  }

  /**
   * A root portal category is replaced by the space's first category. When the result is null, a
   * warning is logged and the user is sent to the site home, and a failed redirect is ignored.
   */
  private void initPortalCategory() {
    Category portalCategory = getPortalCategory();
    /*
     * If the portal category is the root category, the first category of the CollaborativeSpace is used instead.
     */
    if (getPortalCategory() == channel.getRootCategory()) {
      portalCategory = Util.getFirst(getCollaborativeSpace().getCategories());
    }
    if (portalCategory == null) {
      LOGGER.warn("Invalid setup of CollaborativeSpace \"" + getCollaborativeSpace().getTitle() + "\" (" + getCollaborativeSpace().getId() + "). It should have at least one category.");
      try {
        sendRedirect(channel.getUrl());
      } catch (IOException e) {
        // ignored
      }
      return;
    }
    setPortalCategory(portalCategory);
  }

  /**
   * Builds a space-separated class list in which every entry starts with a leading space. For
   * example, a theme "blue" with no ".file" property adds the stylesheet "theme/blue.css" and the
   * class " cs-theme-blue".
   */
  private void initCss() {
    // Add theme properties
    String theme = getCollaborativeSpace().getTheme();
    if (Util.notEmpty(theme)) {
      String themeCssFile = channel.getProperty("jcmsplugin.collaborativespace.look.theme." + getCollaborativeSpace().getTheme() + ".file", "");
      if (Util.notEmpty(themeCssFile)) {
        addCSSHeader("plugins/CollaborativeSpacePlugin/css/theme/" + themeCssFile);
        collaborativeSpaceWrapperCss += " " + channel.getProperty("jcmsplugin.collaborativespace.look.theme." + getCollaborativeSpace().getTheme() + ".name");
      } else {
        // Old theme system
        addCSSHeader("plugins/CollaborativeSpacePlugin/css/theme/" + getCollaborativeSpace().getTheme() + ".css");
        collaborativeSpaceWrapperCss += " cs-theme-" + getCollaborativeSpace().getTheme();
      }
    }

    headerSettings = csManager.getHeaderSettings(getCollaborativeSpace());
    // Missing header settings count as not condensed.
    isCondensedMode = headerSettings != null && headerSettings.getCondensed();
    if (isCondensedMode) {
      addCSSHeader("plugins/CollaborativeSpacePlugin/css/cs-layout-condensed.css");
      collaborativeSpaceWrapperCss += " cs-is-condensed";
    }

    if (workspace.isModel()) {
      collaborativeSpaceWrapperCss += " cs-portal-model";
    }

    if (Util.notEmpty(getCollaborativeSpace().getLayout())) {
      String layout = getCollaborativeSpace().getLayout();
      // Only layouts whose name starts with "sidebar" add a class, so "sidebar-left" yields "
      // cs-sidebar-left" and any other layout adds nothing.
      if (layout.startsWith("sidebar")) {
        collaborativeSpaceWrapperCss += " cs-" + layout;
      }
    }
  }

  public CollaborativeSpace getCSPModel() {
    if (collaborativeSpace.getModel() == null) {
      return null;
    }
    return CSManager.getInstance().getCollaborativeSpace(collaborativeSpace.getModel());
  }

  public String getCSPModelTitle() {
    CollaborativeSpace modelCsp = getCSPModel();
    if (modelCsp == null) {
      return null;
    }
    return modelCsp.getTitle(userLang);
  }

  //
  // CollaborativeSpace header
  //

  public class CSHeaderElement {

    /* css classes for the header html element */
    private String headerCss;

    /* styles for the header html element */
    private String headerBgStyle;

    public CSHeaderElement(String headerStyle, String headerCss) {
      this.headerBgStyle = headerStyle;
      this.headerCss = headerCss;
    }

    public String getHeaderCss() {
      return headerCss;
    }

    public String getHeaderBgStyle() {
      return headerBgStyle;
    }
  }

  /**
   * Init the HeaderElement attributes calculated for the current collaborativeSpace
   */
  private void initHeaderElement() {

    String headerStyle = "";
    StringBuilder styleBuilder = new StringBuilder();
    String headerImage = csManager.getHeaderImage(getCollaborativeSpace());

    String headerPicPath = getContextPath() + "/" + headerImage;

    if (Util.notEmpty(headerImage) && !isCondensedMode) {
      styleBuilder.append("background-image: url('" + headerPicPath + "');");
    }
    if (headerSettings != null && Util.notEmpty(headerSettings.getHeaderPosX())) {
      styleBuilder.append("background-position-x: " + headerSettings.getHeaderPosX() + ";");
    }
    if (headerSettings != null && Util.notEmpty(headerSettings.getHeaderPosY())) {
      styleBuilder.append("background-position-y: " + headerSettings.getHeaderPosY() + ";");
    }

    // The mirror setting holds at most one of "mirror", "mirror-x" or "mirror-y", so at most one
    // mirror class is added. Any other value adds none.
    String mirrorType = headerSettings != null ? headerSettings.getMirror() : null;
    boolean mirrorX = "mirror-x".equals(mirrorType);
    boolean mirrorY = "mirror-y".equals(mirrorType);
    boolean mirror = "mirror".equals(mirrorType);

    headerStyle = styleBuilder.length() > 0 ? "style=\"" + styleBuilder.toString() + "\"" : "";
    String headerCss = "clearfix";
    if (Util.notEmpty(headerStyle)) {
      headerCss += " cs-custom-header";
    }
    if (mirror) {
      headerCss += " cs-header-mirror";
    } else if (mirrorX) {
      headerCss += " cs-header-mirror-x";
    } else if (mirrorY) {
      headerCss += " cs-header-mirror-y";
    }
    if (headerSettings != null && Util.notEmpty(headerSettings.getTitleColor())) {
      headerCss += " cs-header-custom-title-color";
    }
    csHeaderElement = new CSHeaderElement(headerStyle, headerCss);
  }

  /*
   * init the members if metas are displayed
   */
  private void initMetaMembers() {
    if (displayMetas()) {
      LeaderFirstComparator comparator = new LeaderFirstComparator(workspace);
      new TreeSet<>(comparator).addAll(getLeaderSet());
      new TreeSet<>(comparator).addAll(getMemberSet());
      new TreeSet<>(comparator).addAll(getGuestSet());
    }
  }

  /**
   * This methods updates typologies list set to a new one, so that it is ordered with current user language
   */
  private void initTypologies() {
    // Rebuilds the set as a TreeSet sorted by category name in the user language, so display order
    // follows the reader's language.
    if (Util.notEmpty(this.typoSet)) {
      // Reorder currentTypo
      Set typoSet = this.typoSet;
      this.typoSet = new TreeSet<Category>(Category.getNameComparator(userLang));
      this.typoSet.addAll(typoSet);
    }
  }

  private CollaborativeSpace csParent;

  /*
   * Parent CollaborativeSpace
   */
  private void initParent() {
    // csParent stays null for a top-level space, and canAccessParent checks isChild before using
    // it.
    csParent = isChild() ? csManager.getCollaborativeSpace(getCollaborativeSpace().getWorkspace().getParent()) : null;
  }

  private String jsp;

  public void setJsp(String jsp) {
    this.jsp = jsp;
  }

  public String getJsp() {
    return jsp;
  }

  /**
   * Overridable when handler is extended
   */
  public boolean isAuthorizedJspPath() {
    return true;
  }

  private PortalElement currentPortlet;

  public PortalElement getAvailableCurrentPortlet() {
    return currentPortlet;
  }

  /**
   * A "publication" request attribute takes precedence over the current portlet. The result is
   * null when neither is present.
   */
  public Publication getDisplayedPublicationOrPortlet() {
    if (Util.notEmpty(request.getAttribute("publication"))) {
      return (Publication) request.getAttribute("publication");
    }

    if (Util.notEmpty(getAvailableCurrentPortlet())) {
      return getAvailableCurrentPortlet();
    }

    return null;
  }

  /**
   * Unlike isDashboard, this ignores the "publication" request attribute and looks only at the
   * portlet and the jsp.
   */
  public boolean isHome() {
    return getAvailableCurrentPortlet() == null && Util.isEmpty(getJsp());
  }

  /**
   * Matching is on the path suffix, so any jsp path ending in "/settings.jsp" counts as the
   * settings page. The three page checks below follow the same rule.
   */
  public boolean isSettingsPage() {
    return getJsp() != null && getJsp().endsWith("/settings.jsp");
  }

  public boolean isMembersPage() {
    return getJsp() != null && getJsp().endsWith("/members.jsp");
  }

  public boolean isServicesPage() {
    return getJsp() != null && getJsp().endsWith("/services.jsp");
  }

  public boolean isAnalyticsPage() {
    return getJsp() != null && getJsp().endsWith("/analytics.jsp");
  }

  public boolean canManageSettings() {
    return csManager.canManageCSSettings(loggedMember, workspace);
  }

  public boolean canManageServices() {
    return csManager.canManageCSServices(loggedMember, workspace);
  }

  public boolean canAccessAnalytics() {
    return csManager.canAccessCSAnalytics(loggedMember, workspace);
  }

  public boolean canAccessWorkspaceAdministration() {
    return checkAccess("admin-ws/");
  }

  public boolean showActionsMenu() {
    return isLogged();
  }

  public boolean showAdminLinks() {
    return isLogged() && (getLoggedMember().isAdmin(getWorkspace()) || canManageSettings() || canManageServices() || canAccessAnalytics() || canManageCSMembers());
  }

  public boolean isDropdownActive() {
    return isSettingsPage() || isMembersPage() || isServicesPage() || isAnalyticsPage();
  }

  /**
   * Data that is not an AbstractPortletSkinable is always selected. A skinable portlet whose
   * condition contains "isLogged" is rejected when the member is logged in. Every other case
   * returns true.
   */
  public static class DisplayPortletSkinableSelector implements DataSelector {

    boolean isLogged;

    public DisplayPortletSkinableSelector(boolean isLogged) {
      this.isLogged = isLogged;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof AbstractPortletSkinable)) {
        return true;
      }

      AbstractPortletSkinable p = (AbstractPortletSkinable) data;

      // Logged condition
      boolean isLoggedPortlet = p.getCondition() != null && Util.getTreeSet(p.getCondition()).contains("isLogged");
      if (isLogged && isLoggedPortlet) {
        return false;
      }

      // Not Logged condition
      boolean isNotLoggedPortlet = p.getCondition() != null && Util.getTreeSet(p.getCondition()).contains("notLogged");
      if (!isLogged && isNotLoggedPortlet) {
        return true;
      }

      return true;
    }
  }

  public class ApplicationTab {

    private PortalElement portalElement;

    private JcmsJspContext jcmsContext;

    public ApplicationTab(PortalElement portalElement, JcmsJspContext jcmsContext) {
      this.portalElement = portalElement;
      this.jcmsContext = jcmsContext;
    }

    public String getId() {
      return portalElement.getId();
    }

    public PortalElement getPortalElement() {
      return portalElement;
    }


    public boolean hasAnyReadRights() {
      return portalElement.hasAnyReadRights();
    }

    /**
     * A displayTitle override on the space switches the label to the content title. Otherwise a
     * skinable portlet's display title is used and falls back to its plain title.
     */
    public String getLabel() {
      /*
       * When the display title of the portlet is overridden on the CollaborativeSpace, the content title is used.
       */
      Map<?, ?> override = CSPortletOverrideUtils.getCSPortletOVerrideValues(getCollaborativeSpace(), getPortalElement());
      if (override != null && Util.notEmpty(override.get("displayTitle"))) {
        return portalElement.getContentTitle(getUserLang());
      }

      if (portalElement instanceof PortletSkinable) {
        return Util.getString(((PortletSkinable) portalElement).getDisplayTitle(getUserLang()), portalElement.getTitle(getUserLang()));
      }
      return portalElement.getTitle(getUserLang());
    }

    /**
     * For example, an active portlet with read rights gives "cs-tab cs-tab-<SimpleName> active
     * read-rights".
     */
    public String getCss() {
      String css = "cs-tab " + "cs-tab-" + portalElement.getClass().getSimpleName();

      if (isApplicationTabActive()) {
        css += " active";
      }
      if (portalElement.hasAnyReadRights()) {
        css += " " + "read-rights";
      }

      return css;
    }

    public String getLinkAttributes() {
      return isApplicationTabActive() ? "aria-current=\"page\"" : "";
    }

    /**
     * A tab is active either through the publication-type mapping or when it is the very same
     * instance as the current portlet, since == compares identity.
     */
    private boolean isApplicationTabActive() {
      return isPortletMatchPublication(portalElement) || getAvailableCurrentPortlet() == portalElement;
    }
  }

  /**
   * The property "jcmsplugin.collaborativespace.active-tab.<PortalSimpleName>" lists
   * space-separated publication class simple names. A displayed publication of a listed class
   * activates the tab of that portlet class.
   */
  public boolean isPortletMatchPublication(PortalElement portal) {
    Publication pub = getDisplayedPublicationOrPortlet();
    if (pub == null || portal == null) {
      return false;
    }

    // Check if a linked publications class matches the portlet class
    String portalClass = portal.getClass().getSimpleName();
    String pubClass = pub.getClass().getSimpleName();

    String[] activeTypes = Util.split(channel.getProperty("jcmsplugin.collaborativespace.active-tab." + portalClass), " ");

    if (Util.isEmpty(activeTypes)) {
      return false;
    }

    if (!Arrays.asList(activeTypes).contains(pubClass)) {
      return false;
    }

    // When several tabs share the portlet class, the publication cannot be tied to one of them, so
    // none is marked active.
    long countPortlet = getApplicationTabs().stream().map(a -> a.getPortalElement()).filter(p -> p.getClass().getSimpleName().equals(portal.getClass().getSimpleName())).count();

    if (countPortlet > 1) {
      return false;
    }

    return true;
  }

  public List<ApplicationTab> getApplicationTabs() {
    return applications;
  }

  /**
   * The tab menu is shown only to a logged workspace admin, on the active tab, and only while
   * applications are not synced with the model.
   */
  public boolean showApplicationTabMenu(ApplicationTab tab) {
    if (!isLogged) {
      return false;
    }

    if (!loggedMember.isAdmin(workspace)) {
      return false;
    }

    if (!tab.isApplicationTabActive()) {
      return false;
    }

    return !collaborativeSpace.isAppSynced();
  }

  /**
   * Unlike the tab menu, adding an application is also refused on a closed workspace.
   */
  public boolean showAddApplicationTab() {
    if (!isLogged) {
      return false;
    }

    if (workspace.isClosed()) {
      return false;
    }

    if (!loggedMember.isAdmin(workspace)) {
      return false;
    }

    return !collaborativeSpace.isAppSynced();
  }

  public boolean hasAlreadySignup() {
    return csManager.hasAlreadySignup(workspace, loggedMember);
  }

  /**
   * Free signup always shows the link. Request signup shows it only until the member has already
   * applied.
   */
  public boolean showSignupLink() {
    return CSHelper.isFreeSignup(getCollaborativeSpace()) || (CSHelper.isRequestSignup(getCollaborativeSpace()) && !hasAlreadySignup());
  }

  /**
   * Updating requires a logged workspace admin, an open workspace and data writes enabled on the
   * channel.
   */
  public boolean canUpdateCS() {
    return isLogged() && getLoggedMember().isAdmin(getWorkspace()) && !workspace.isClosed() && channel.isDataWriteEnabled();
  }

  public boolean canAccessParent() {
    return isChild() && csManager.canAccess(csParent, loggedMember);
  }

  public CollaborativeSpace getCSParent() {
    return csParent;
  }

  public String getJPortalEditionUrl() {
    return JPortalUtils.getJPortalEditionUrl(getAssociatedJPortal(), getCollaborativeSpace());
  }

  public String getJPortalSyncModalUrl() {
    return CSJPortalUtils.getJPortalSyncModalUrl(getCollaborativeSpace());
  }

  public JPortal getAssociatedJPortal() {
    return associatedJPortal;
  }

  public boolean showDesynchronizeWarningBeforeEdit() {
    if (collaborativeSpace.isDashboardSynced()) {
      return true;
    }
    return false;
  }

  //
  // Members
  //

  // @formatter:off
  /*---------------------------------------------------------------------------------------------
   | COMMON FIELDS AND CONSTANTS
    ---------------------------------------------------------------------------------------------*/
  // @formatter:on

  /** the photo size to use */
  public static final PhotoSize META_MEMBERS_PHOTO_SIZE = PhotoSize.TINY;

  // @formatter:off
  /*---------------------------------------------------------------------------------------------
   | COMMON FIELDS AND CONSTANTS
    ---------------------------------------------------------------------------------------------*/
  // @formatter:on

  /** The leader set. */
  private Set<Member> leaderSet = null;

  /** The member set. */
  private Set<Member> memberSet = null;

  /** The guest set. */
  private Set<Member> guestSet = null;

  /** All the global count of member. */
  protected int allMemberCount = Integer.MIN_VALUE;

  /** The member count. */
  private int memberCount = Integer.MIN_VALUE;;

  /** The guest count. */
  private int guestCount = Integer.MIN_VALUE;;

  /** The leader count. */
  private int leaderCount = Integer.MIN_VALUE;;

  /**
   * The member and guest sets are capped at these sizes, while the counts are not. getLeaderSet
   * takes no limit.
   */
  public static final int MAX_MEMBERS_COUNT = 100;

  public static final int MAX_LEADERS_COUNT = 100;

  public static final int MAX_GUESTS_COUNT = 100;



  /**
   * Gets the member count.
   *
   * @return the member count
   */
  public int getAllMemberCount() {
    // Integer.MIN_VALUE marks "not computed yet", so each count is fetched at most once per
    // handler. allMemberCount is protected and can be preset by a subclass.
    if (allMemberCount != Integer.MIN_VALUE) {
      return allMemberCount;
    }
    allMemberCount = csManager.getAllMemberCount(workspace);
    return allMemberCount;
  }

  /**
   * Gets the member count.
   *
   * @return the member count
   */
  public int getMemberCount() {
    if (memberCount != Integer.MIN_VALUE) {
      return memberCount;
    }
    memberCount = csManager.getMemberCount(getWorkspace());
    return memberCount;
  }

  /**
   * Gets the member set.
   *
   * @return the member set
   */
  public Set<Member> getMemberSet() {
    if (memberSet != null) {
      return memberSet;
    }
    memberSet = csManager.getMemberSet(getWorkspace(), MAX_MEMBERS_COUNT);
    return memberSet;
  }

  /**
   * Gets the leader count.
   *
   * @return the leader count
   */
  public int getLeaderCount() {
    if (leaderCount != Integer.MIN_VALUE) {
      return leaderCount;
    }

    return csManager.getLeaderCount(getWorkspace());
  }

  /**
   * Gets the leader set.
   *
   * @return the leader set
   */
  public Set<Member> getLeaderSet() {
    if (leaderSet != null) {
      return leaderSet;
    }
    leaderSet = csManager.getLeaderSet(getWorkspace());
    return leaderSet;
  }

  /**
   * Gets the guest count.
   *
   * @return the guest count
   */
  public int getGuestCount() {
    if (guestCount != Integer.MIN_VALUE) {
      return guestCount;
    }
    guestCount = csManager.getGuestCount(getWorkspace());
    return guestCount;
  }

  /**
   * Gets the guest set.
   *
   * @return the guest set
   */
  public Set<Member> getGuestSet() {
    if (guestSet != null) {
      return guestSet;
    }
    guestSet = csManager.getGuestSet(getWorkspace(), MAX_GUESTS_COUNT);
    return guestSet;
  }

  /**
   * This methods return requests for an access to current workspace
   *
   * @return the signup requests of the current workspace
   */
  public List<CSSignupRequest> getSignupList() {
    return csManager.getSignupList(getWorkspace());
  }

  public boolean isDashboard() {
    return Util.isEmpty(getJsp()) && Util.isEmpty(getDisplayedPublicationOrPortlet());
  }

  /**
   * Without full access the page is always full screen. Otherwise the request attribute decides,
   * defaulting to false.
   */
  public boolean isFullScreen() {
    return !isFullAccess() || Util.toBoolean(request.getAttribute("jcmsplugin.collaborativespace.portal.fullscreen"), false);
  }

  public boolean isAppDisplayed() {
    return Util.toBoolean(request.getAttribute("daldator-app-portal"), false) || (Util.toBoolean(request.getAttribute("isAppDisplayed"), false));
  }

  public boolean isAppArticleDisplayed() {
    return Util.toBoolean(request.getAttribute("appBodyIncludePublication"), false);
  }

  /**
   * The space header gets the H1 only when no other element on the page provides one: not for an
   * app article, an app portlet, a publication or a tab portlet.
   */
  public boolean useH1ForCSHeader() {
    // Full app with tabs
    if (isAppArticleDisplayed()) {
      return false;
    }

    // App display
    if (isAppDisplayed() && getAvailableCurrentPortlet() != null) {
      return false;
    }

    // Any page that display a publication
    if (request.getAttribute("publication") != null) {
      return false;
    }

    // Page that display a portal element inside tab
    if (getAvailableCurrentPortlet() != null) {
      return false;
    }

    return true;
  }

  /**
   * This complements useH1ForCSHeader, so a tab portlet gets its own H1 unless bypassed by the
   * request attribute or shown as an app article.
   */
  public boolean generateH1ForPortlet() {
    // H1 generation can be bypassed through a request attribute
    if (Util.toBoolean(request.getAttribute("csBypassH1Generation"), false)) {
      return false;
    }

    // Full app with tabs
    if (isAppArticleDisplayed()) {
      return false;
    }

    // Page that display a portal element inside tab
    if (getAvailableCurrentPortlet() != null) {
      return true;
    }

    return false;
  }

  /**
   * The title source is chosen in this order: the "csPortletTitle" attribute, then the
   * publication, then the content title of the current portlet.
   */
  public String getH1TitleForPortlet() {
    // Title given as request attribute
    if (Util.notEmpty(request.getAttribute("csPortletTitle"))) {
      return (String) request.getAttribute("csPortletTitle");
    }

    // Page that display a publication
    Publication publicationTitle = (Publication) request.getAttribute("publication");
    if (publicationTitle != null) {
      return publicationTitle.getTitle(getUserLang());
    }

    // Page that display a portal element inside tab
    PortalElement availableCurrentPortlet = getAvailableCurrentPortlet();
    if (availableCurrentPortlet != null) {
      return availableCurrentPortlet.getContentTitle(getUserLang());
    }

    return getDisplayedPublicationOrPortlet().getTitle(getUserLang());
  }

  public boolean hasIntro() {
    return Util.notEmpty(getCollaborativeSpace().getIntroduction(userLang)) || Util.notEmpty(getCollaborativeSpace().getDescription(userLang));
  }

  /**
   * The result is cached in a Boolean where null means not computed. Access is full for an admin,
   * for a space that is not private, or for a member of the workspace.
   */
  public boolean isFullAccess() {
    if (fullAccess == null) {
      fullAccess = isAdmin || !CSHelper.isPrivate(collaborativeSpace) || loggedMember.belongsToWorkspace(collaborativeSpace.getWorkspace());
    }
    return fullAccess;
  }

  private Boolean fullAccess;

  public boolean isChild() {
    return csManager.isSubCollaborativeSpace(getCollaborativeSpace());
  }

  public boolean isModel() {
    return workspace.isModel();
  }

  public boolean isClosed() {
    return workspace.isClosed();
  }

  public boolean isJPortalSynchronized() {
    return getCollaborativeSpace().isDashboardSynced();
  }

  /**
   * Metas appear on the dashboard and on any page viewed without full access.
   */
  public boolean displayMetas() {
    return isDashboard() || !isFullAccess();
  }

  public boolean displayMetasAfterTarget() {
    return Util.toBoolean(request.getAttribute("collaborative-space-metas-show"), true);
  }

  /*--------------------------------------------------------------------------------------------------------
    | Metas display hooks 
    --------------------------------------------------------------------------------------------------------*/

  /**
   * This hook returns true if the parent link should be displayed
   *
   * @return true if the parent link should be displayed
   */
  public boolean showParentLink() {
    return isChild() && canAccessParent();
  }

  private Set<Category> typoSet;

  public Set<Category> getTypoSet() {
    return typoSet;
  }

  /**
   * This hook returns true if the introduction should be displayed
   *
   * @return true if the introduction should be displayed
   */
  public boolean showIntro() {
    // The introduction block is also shown to a workspace admin when the introduction and
    // description are empty. The request attribute can hide it in every case.
    return (hasIntro() || (isLogged && workspace.isAdmin(loggedMember)))
        && Util.toBoolean(request.getAttribute("collaborative-space-metas-open-show-intro"), true);
  }

  /**
   * This hook returns true if the incoming email should be displayed
   *
   * @return true if the incoming email should be displayed
   */
  public boolean showIncomingEmail() {
    return isLogged && loggedMember.canSendMail(workspace) && Util.toBoolean(request.getAttribute("collaborative-space-metas-open-show-incomingMail"), true);
  }

  /**
   * This method returns a LeaderFirst Comparator ordered set of the Leaders and Members
   *
   * @return a LeaderFirst Comparator ordered set that contains the Leaders and Members
   */
  public Set<Member> getCollapsedMemberSet() {
    // This reads the fields directly rather than the getters, so getLeaderSet and getMemberSet
    // must have run first, as initMetaMembers does when metas are displayed. Otherwise addAll
    // throws NullPointerException on a null set.
    Set<Member> collapsedMemberSet = new TreeSet<Member>(new LeaderFirstComparator(workspace));
    collapsedMemberSet.addAll(leaderSet);
    collapsedMemberSet.addAll(memberSet);
    return collapsedMemberSet;
  }

  /**
   * This hook returns true if we can add a new member on the current workspace
   *
   * @return true if we can add a new member on the current workspace
   */
  public boolean canManageCSMembers() {
    return csManager.canManageCSMembers(loggedMember, workspace);
  }

  /**
   * Hook to check if we can choose synchronization modes of the settings page, which is not possible when the model has a locked sync mode.
   *
   * @return boolean true if we can choose synchronization modes in the settings page
   */
  public boolean canChooseSyncMode() {
    return !CSSyncUtils.hasCSModelAnyLockedSyncMode((AbstractCollaborativeSpace) collaborativeSpace);
  }

  /**
   * This hook returns true if the follow link should be displayed
   *
   * @return true if the follow link should be displayed
   */
  public boolean hookShowFollow() {
    return Util.toBoolean(request.getAttribute("collaborative-space-metas-show-follow"), true);
  }

  /**
   * This hook returns true if the follow link should be displayed
   *
   * @return true if the follow link should be displayed
   */
  public boolean showFollowLink() {
    return false;
  }

  /**
   * This hook returns true if the unfollow link should be displayed
   *
   * @return true if the unfollow link should be displayed
   */
  public boolean showUnfollowLink() {
    return false;
  }

  /**
   * This hook returns true if the closed badge should be displayed
   *
   * @return true if the closed badge should be displayed
   */
  public boolean showClosedBadge() {
    return isClosed() && Util.toBoolean(request.getAttribute("collaborative-space-metas-show-closedBadge"), true);
  }

  /**
   * This hook returns true if the recommendation link should be displayed
   *
   * @return true if the recommendation link should be displayed
   */
  public boolean showRecommendationLink() {
    return false;
  }

  /**
   * This hook returns true if the typology should be displayed
   *
   * @return true if the typology should be displayed
   */
  public boolean showTypologies() {
    return Util.notEmpty(typoSet) && Util.toBoolean(request.getAttribute("collaborative-space-metas-show-typology"), true);
  }

  /**
   * This hook returns true if the typology toggler should be displayed
   *
   * @return true if the typology toggler should be displayed
   */
  public boolean showTypologiesToggler() {
    // getTypoSet can be null, so call this only after showTypologies has returned true. For
    // example, 4 typologies with MAX_TYPO_DISPLAYED of 3 show the toggler.
    return getTypoSet().size() > MAX_TYPO_DISPLAYED;
  }

  /**
   * This method returns true if the access policy badge should be displayed
   *
   * @return true if the access policy badge should be displayed
   */
  public boolean showAccessPolicy() {
    return Util.toBoolean(request.getAttribute("collaborative-space-metas-show-accessPolicy"), true);
  }

  /**
   * This method returns true if the model badge should be displayed
   *
   * @return true if the model badge should be displayed
   */
  public boolean showModelBadge() {
    return isModel() && Util.toBoolean(request.getAttribute("collaborative-space-metas-show-modelBadge"), true);
  }

  /**
   * This method returns true if the language should be displayed
   *
   * @return true if the language should be displayed
   */
  public boolean showLanguage() {
    // The language is shown only on a multilingual site when the workspace language is set and
    // differs from the site language.
    return channel.isMultilingual() && Util.notEmpty(workspace.getLanguage()) && !channel.getLanguage().equals(workspace.getLanguage())
        && Util.toBoolean(request.getAttribute("collaborative-space-metas-show-lang"), true);
  }

  /**
   * This method returns true if the creation date should be displayed
   *
   * @return true if the creation date should be displayed
   */
  public boolean showCreationDate() {
    return Util.toBoolean(request.getAttribute("collaborative-space-metas-show-cdate"), true);
  }

  /**
   * This method returns true if the signupPolicy should be displayed
   *
   * @return true if the signupPolicy should be displayed
   */
  public boolean showSignupPolicy() {
    return Util.toBoolean(request.getAttribute("collaborative-space-metas-show-signupPolicy"), true);
  }

  /**
   * This method returns true if the users(members, leaders, guests) should be displayed
   *
   * @return true if the users should be displayed
   */
  public boolean showMembers() {
    return Util.toBoolean(request.getAttribute("collaborative-space-metas-show-members"), true);
  }

  /**
   * This method returns true if the new member button should be displayed
   *
   * @return true if the new member button should be displayed
   */
  public boolean showAddMember() {
    return canManageCSMembers() && !workspace.isClosed() && channel.isDataWriteEnabled();
  }

  /**
   * This method returns true if the new guests button should be displayed
   *
   * @return true if the new guests button should be displayed
   */
  public boolean showAddGuest() {
    return GuestAccountManager.getInstance().canSubmitGuestCreation(loggedMember, workspace);
  }

  /**
   * This method returns true if the guests set should be displayed
   *
   * @return true if the guests set should be displayed
   */
  public boolean showGuests() {
    // getGuestCount is computed once and cached, so these checks cost a single lookup however
    // often they are called.
    return getGuestCount() > 0 && Util.toBoolean(request.getAttribute("collaborative-space-metas-show-guests"), true);
  }

  /**
   * this method returns true if the leaders should be displayed
   *
   * @return true if the leaders should be displayed
   */
  public boolean showOpenedMetasLeaders() {
    return getLeaderCount() > 0 && Util.toBoolean(request.getAttribute("collaborative-space-metas-open-show-leaders"), true);
  }

  /**
   * this method returns true if the members should be displayed
   *
   * @return true if the members should be displayed
   */
  public boolean showOpenedMetasMembers() {
    return isFullAccess() && getMemberCount() > 0 && Util.toBoolean(request.getAttribute("collaborative-space-metas-open-show-members"), true);
  }

  /**
   * this method returns true if the guests should be displayed
   *
   * @return true if the guests should be displayed
   */
  public boolean showOpenedMetasGuests() {
    return getGuestCount() > 0 && Util.toBoolean(request.getAttribute("collaborative-space-metas-open-show-guests"), true);
  }

  /**
   * this method returns true if the signup request list should be displayed
   *
   * @return true if the signup list should be displayed
   */
  public boolean showSignupList() {
    // The signup request list applies only to an open space with the "request" signup policy, and
    // only to a logged member who can manage members.
    boolean canPerformSignup = !isClosed() && "request".equals(getCollaborativeSpace().getSignupPolicy());
    return canPerformSignup && isLogged && canManageCSMembers() && Util.toBoolean(request.getAttribute("collaborative-space-metas-show-signup-requests"), true);
  }

  /**
   * this method returns true if the signup link should be displayed
   *
   * @return true if the signup link should be displayed
   */
  public boolean showSignup() {
    return csManager.showSignup(getCollaborativeSpace(), loggedMember);
  }

  /**
   * this method returns true if there is a unsignup link to leave the current collaborative space.
   *
   * @return true if the unsignup link should be displayed
   */
  public boolean showUnsignup() {
    return csManager.showUnsignup(workspace, loggedMember);
  }

  /**
   * This method return true if the edit JPortal button should be displayed
   *
   * @return true if the edit JPortal button should be displayed
   */
  public boolean showEditJPortalButton() {
    return CSJPortalUtils.canEditJPortal(getWorkspace(), getLoggedMember());
  }

  /**
   * Returns true if the JMobilePortal settings button should be displayed
   *
   * @return if the JMobilePortal settings button should be displayed
   */
  public boolean showJMobilePortalSettings() {
    return PluginManager.getInstance().isPluginEnabled("SmartPhonePlugin");
  }

  /**
   * Returns true if the Layout settings button should be displayed
   *
   * @return true if the Layout settings button should be displayed
   */
  public boolean showLayoutSettings() {
    return CSJPortalUtils.canEditJPortal(getWorkspace(), getLoggedMember());
  }

  /**
   * Returns the CS modal to open on CS load.
   *
   * @return the CS modal to open on CS load
   */
  public String getOpenModalUrl() {
    // The welcome modal wins over the invitation modal. null means no modal is opened.
    if (csManager.showWelcome(getWorkspace())) {
      return "plugins/CollaborativeSpacePlugin/jsp/welcome.jsp";
    }
    if (csManager.showInvitationModal(getLoggedMember(), getWorkspace())) {
      return "plugins/CollaborativeSpacePlugin/jsp/processInvitationModal.jsp";
    }
    return null;
  }

  /**
   * @return The available jportal mapping, or null if none.
   */
  public JPortalMapping getAvailableJPortalMapping() {
    // Both the space and its associated JPortal are required. The associated JPortal is set in
    // migrateCSP, so this returns null before init.
    if (this.collaborativeSpace == null || this.getAssociatedJPortal() == null) {
      return null;
    }
    return JPortalManager.getInstance().getJPortalMapping(this.getAssociatedJPortal(), false);
  }

  public boolean canEditTabs() {
    if (!isLogged()) {
      return false;
    }

    if (!loggedMember.isAdmin(workspace)) {
      return false;
    }

    if (collaborativeSpace.isAppSynced()) {
      return false;
    }

    return true;
  }

  public boolean canSimpleEditJPortal() {
    return isLogged() && getLoggedMember().isAdmin(getWorkspace()) && !isJPortalSynchronized();
  }

  public boolean isCurrentCSPFavorite() {
    return FavoriteWorkspaceManager.getInstance().isFavorite(loggedMember, getWorkspace());
  }

  /**
   * Orders menu items by ascending index. It never returns 0, so two items with the same index are
   * both kept by a sorted set rather than merged.
   */
  public static class CSActionMenuItemIndexComparator implements Comparator<CSActionMenuItem> {
    @Override
    public int compare(CSActionMenuItem o1, CSActionMenuItem o2) {
      int index1 = o1.getIndex();
      int index2 = o2.getIndex();

      if (index1 == index2) {
        return -1;
      }

      return index1 > index2 ? 1 : -1;
    }
  }

  private boolean metasOpened;

  public boolean isMetasOpened() {
    return metasOpened;
  }

  public void setMetasOpened(boolean metasOpened) {
    this.metasOpened = metasOpened;
  }

  public CSHeaderElement getHeaderElement() {
    return csHeaderElement;
  }

  public String getCollaborativeSpaceWrapperCSS() {
    return collaborativeSpaceWrapperCss;
  }

  private CollaborativeSpace collaborativeSpace;

  public CollaborativeSpace getCollaborativeSpace() {
    return collaborativeSpace;
  }

  public void setCollaborativeSpace(CollaborativeSpace cs) {
    collaborativeSpace = cs;
  }

  /**
   * A publication of another type makes this cast throw ClassCastException.
   */
  public void setCollaborativeSpaceId(String id) {
    collaborativeSpace = (CollaborativeSpace) channel.getPublication(id);
  }

  private boolean jportalPreview;

  public boolean isJportalPreview() {
    return jportalPreview;
  }

  public void setJportalPreview(boolean jportalPreview) {
    this.jportalPreview = jportalPreview;
  }
}
