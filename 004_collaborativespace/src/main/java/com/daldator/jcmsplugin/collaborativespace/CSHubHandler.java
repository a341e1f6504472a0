/*
 * Serves the hub page that lists the portals of collaborative spaces and workspaces for the
 * current visitor, driven by request values passed in through setters (mode, search text, access
 * policy, category ids, hub type, suggestion and favorite operations). init runs a pending
 * suggestion operation, and processAction applies a favorite reordering before the superclass
 * handles the form. getResultSet picks a starting set from the effective mode and narrows it with
 * selectors. It then runs two query handlers over that set and caches their merged output for the
 * life of the handler. Hub type, mode and access policy interact: the type decides which selectors
 * and sources apply, and the mode decides which filters are offered and whether the access policy
 * is honoured.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalRedirect;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.util.Util;

import generated.CSRequest;
import generated.CollaborativeSpace;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Handler for the collaborative spaces hub.
 */
public class CSHubHandler extends JcmsFormHandler {

  private static final Logger           LOGGER                             = Logger.getLogger(CSHubHandler.class);
  /**
   * One manager instance shared by every handler, fetched when the class loads.
   */
  private static final CSManager        CS_MGR                             = CSManager.getInstance();

  /**
   * JSP path handed to the page through getAppJsp.
   */
  public static final String            APP_JSP                            = "plugins/CollaborativeSpacePlugin/jsp/hub/hubApp.jsp";

  /**
   * Names given to the form controls built by getModeSettings, getTextSettings and both
   * getAccessPolicySettings methods.
   */
  public static final String            PARAM_MODE                         = "mode";
  public static final String            PARAM_TEXT                         = "text";
  public static final String            PARAM_ACCESS_POLICY                = "accessPolicy";
  public static final String            PARAM_TYPE                         = "csHubType";

  /**
   * Attribute set to TRUE on both hub query handlers, so query code can tell that a query comes
   * from the hub.
   */
  public static final String            CS_HUB_QUERY                       = "collaborativespace-hub";

  protected static final String         TYPE_FILTER_WS_ENABLED_PROP        = "jcmsplugin.collaborativespace.hub.type-filter.ws.enabled";

  protected String                      text;
  protected String                      accessPolicy;
  protected String[]                    cids;
  /**
   * Title-sorted placeholder, replaced on the first getResultSet call by a set using the caller's
   * comparator.
   */
  protected Set<PortalElement>          resultSet                          = new TreeSet<>(ComparatorManager.getComparator(Publication.class, "title"));
  /**
   * Set to true once getResultSet has filled resultSet, so later calls return the cached set
   * without querying again.
   */
  private boolean                       resultSetIsSet                     = false;

  /**
   * The two flags are raised by setOpIgnoreSuggestion and setOpResetSuggestions and read once in
   * init.
   */
  protected boolean                     opIgnoreSuggestion                 = false;
  protected boolean                     opResetSuggestions                 = false;
  protected CollaborativeSpace          suggestion                         = null;

  /**
   * Read when the handler is created; when false, includeTypeWS always returns false, whatever hub
   * type was requested.
   */
  private boolean                       showWSTypeFilter                   = channel.getBooleanProperty(TYPE_FILTER_WS_ENABLED_PROP, true);

  /**
   * Filled lazily by getTypologiesSet and reused for the rest of the handler's life.
   */
  private Set<Category>                 memberTypoSet;

  CSSuggestionManager                   suggestionMgr                      = CSSuggestionManager.getInstance();

  /**
   * Stays null until setMode accepts a key; getAvailableMode then falls back to a default that
   * depends on whether someone is logged in.
   */
  protected Mode                        mode;

  /** Default query handler, on all workspaces */
  private QueryHandler                  mainQH;
  /** Query handler filtered on the search text */
  private QueryHandler                  csQH;

  /**
   * Registers the hub stylesheets and the hub script with the page.
   */
  public void addFrontEndDependencies() {
    addCSSHeader("plugins/CollaborativeSpacePlugin/css/collaborativeSpace.css");
    addCSSHeader("plugins/CollaborativeSpacePlugin/css/cs-hub.css");
    addJavaScript("plugins/CollaborativeSpacePlugin/js/cs-hub-app.js");
  }

  @Override
  protected void init() {
    super.init();
    this.setPageTitle(getAppHeaderTitle(userLang));

    // Ignoring a suggestion takes precedence: when both flags are set, only
    // processIgnoreSuggestion runs.
    if (opIgnoreSuggestion) {
      processIgnoreSuggestion();
    } else if (opResetSuggestions) {
      processResetSuggestions();
    }
  }

  private boolean opReorderFavorites;

  @Override
  public boolean processAction() throws IOException {

    // The favorite reordering is applied before the superclass processes the action, so the stored
    // order is already updated when it runs.
    if (validateReorderFavorites()) {
      performReorderFavorites();
    }

    return super.processAction();
  }

  /**
   * Wether or not to show resultSet
   */
  public boolean showResultSet() {
    // The portal list is hidden only in CSREQUEST mode, which shows requests instead.
    return !isModeCSRequest();
  }

  public Set<PortalElement> getResultSet() {
    // Uses the same title comparator as the field's initial value.
    return getResultSet(ComparatorManager.getComparator(Publication.class, "title"));
  }

  @SuppressWarnings("unchecked")
  public Set<PortalElement> getResultSet(Comparator<?> comparator) {
    if (!resultSetIsSet) {
      // If building the comparator-based set throws, the error is only logged at debug level and
      // the title-sorted default stays in place.
      try {
        resultSet = new TreeSet<>((Comparator<PortalElement>) comparator);
      } catch (Exception e) {
        LOGGER.debug("Cannot use given comparator. Need a Comparator<PortalElement>. Comparator: " + comparator);
      }

      // Initialization of query handlers
      mainQH = new QueryHandler();
      csQH = new QueryHandler();

      // Both handlers get the same setup: portal interfaces without redirects, seen as the logged
      // member, restricted to the chosen categories.
      for (QueryHandler qh : new QueryHandler[] { mainQH, csQH }) {
        qh.setAttribute(CS_HUB_QUERY, Boolean.TRUE);
        qh.setLoggedMember(getLoggedMember());
        qh.setTypes(new String[] { PortalInterface.class.getName() });
        qh.setTypesOff(new String[] { PortalRedirect.class.getName() });
        // With no category ids, no category restriction is applied.
        if (Util.notEmpty(getAvailableCids())) {
          qh.setCids(getAvailableCids().toArray(new String[0]));
        }
      }

      // Only csQH receives the search text; mainQH returns everything in the data set that passes
      // its type and category checks.
      String availableText = getAvailableText();
      if (Util.notEmpty(availableText)) {
        csQH.setText(availableText);
      }

      // Both handlers search only this mode-dependent set, so the result can never hold portals
      // outside it.
      Set<PortalElement> initDataSet = getInitialDataSet(comparator);
      mainQH.setDataSet(initDataSet);
      csQH.setDataSet(initDataSet);

      QueryResultSet mainQueryResultSet = mainQH.getResultSet();
      QueryResultSet csQueryResultSet = csQH.getResultSet();

      // Select Workspaces matching title AND text search (else, it would match searches in subtree)
      TreeSet<PortalElement> selectedWS = JcmsUtil.select(mainQueryResultSet.getAsSortedSet(comparator),
                                                          new PublicationInWorkspaceTitleSelector(getAvailableText()),
                                                          null);
      if (Util.notEmpty(selectedWS)) {
        resultSet.addAll(selectedWS);
      }

      // CollaborativeSpaces
      SortedSet<PortalElement> csSortedSet = csQueryResultSet.getAsSortedSet(comparator);
      if (Util.notEmpty(csSortedSet)) {
        resultSet.addAll(csSortedSet);
      }

      // Marked only after both merges, so a throw part way leaves the cache unset.
      resultSetIsSet = true;
    }
    return this.resultSet;
  }

  @SuppressWarnings("unchecked")
  private Set<PortalElement> getInitialDataSet(Comparator<?> comparator) {
    Set<PortalElement> set = new HashSet<>();
    // Logged members outside ALL mode start from their own spaces; guests and ALL mode start from
    // every portal element in the channel. A logged member in CSREQUEST mode matches none of the
    // inner branches and starts from an empty set.
    if (isLogged() && !isModeAll()) {
      if (isModeMember()) {
        set.addAll(getMemberSpaces());
      } else if (isModeFavorites()) {
        set.addAll(getMemberFavoriteSpaces());
      } else if (isModeSuggestions()) {
        set.addAll(CS_MGR.getSuggestedCollaborativeSpaces(loggedMember));
      }
    } else {
      set = channel.getDataSet(PortalElement.class);
    }

    // The default selector is always applied; the access-policy selector is added only when a
    // policy is in force.
    TreeSet<PortalElement> filteredSet = JcmsUtil.select(set, getDefaultSelector(), comparator);
    String accessPolicy = getAvailableAccessPolicy();
    // getAvailableAccessPolicy returns null for the workspace-only hub type and in suggestions
    // mode, so this step is skipped then.
    if (Util.notEmpty(accessPolicy)) {
      filteredSet = JcmsUtil.select(filteredSet, new AccessPolicyCollaborativeSpaceSelector(accessPolicy), comparator);
    }
    return filteredSet;
  }

  /**
   * Builds the logged member's favorite spaces from favorite collaborative spaces and the portals
   * of favorite workspaces, depending on the hub type; without a logged member it returns an empty
   * set.
   */
  private Collection<? extends PortalElement> getMemberFavoriteSpaces() {
    Member logged = getLoggedMember();
    if (logged == null) {
      return Collections.<PortalElement> emptySet();
    }
    Set<PortalElement> favoriteSpaces = new HashSet<>();

    if (includeTypeCS()) {
      Collection<CollaborativeSpace> favoriteCS = CS_MGR.getFavoriteCollaborativeSpaces(logged);
      if (Util.notEmpty(favoriteCS)) {
        favoriteSpaces.addAll(favoriteCS);
      }
    }

    if (includeTypeWS()) {
      Collection<Workspace> favoriteWS = FavoriteWorkspaceManager.getInstance().get(logged);
      // The search text narrows only the favorite workspaces, by title; favorite collaborative
      // spaces are kept here and narrowed later by the text query.
      if (Util.notEmpty(getAvailableText())) {
        favoriteWS = JcmsUtil.select(favoriteWS, getWorkspaceTextSelector(), null);
      }

      // Passing true skips workspaces that are collaborative spaces, since those come through the
      // collaborative-space branch above.
      Set<PortalElement> portals = getWorkspacePortals(favoriteWS, true);
      if (Util.notEmpty(portals)) {
        favoriteSpaces.addAll(portals);
      }
    }

    // Remove personal CS if it appears in the list
    PortalInterface teamPortal = logged.getTeamPortal();
    if (teamPortal instanceof PortalElement) {
      PortalElement teamPortalElement = (PortalElement) teamPortal;
      if (favoriteSpaces.contains(teamPortalElement)) {
        favoriteSpaces.remove(teamPortalElement);
      }
    }
    return favoriteSpaces;
  }

  /**
   * Gathers the portal elements published in each workspace; with excludeCS, workspaces that are
   * collaborative spaces contribute nothing.
   */
  private static Set<PortalElement> getWorkspacePortals(Collection<Workspace> workspaces, boolean excludeCS) {
    Set<PortalElement> set = new HashSet<>();
    if (Util.notEmpty(workspaces)) {
      for (Workspace ws : workspaces) {
        if (excludeCS && ws.isCollaborativeSpace()) {
          continue;
        }
        Collection<PortalElement> portals = getWorkspacePublications(PortalElement.class, ws);
        if (Util.notEmpty(portals)) {
          set.addAll(portals);
        }
      }
    }
    return set;
  }

  /**
   * Returns an empty list for a null workspace instead of calling into it.
   */
  static <T extends Publication> Collection<T> getWorkspacePublications(Class<T> pubClass, Workspace ws) {
    if (ws == null) {
      return Collections.emptyList();
    }

    return ws.getPublicationSet(pubClass);
  }

  /**
   * Builds the spaces the logged member belongs to: collaborative spaces from the manager, plus
   * portals of member workspaces that are not collaborative spaces. The search text narrows only
   * the workspaces. Unlike the favorites list, the team portal is not removed here.
   */
  private Collection<? extends PortalElement> getMemberSpaces() {
    Member logged = getLoggedMember();
    if (logged == null) {
      return Collections.<PortalElement> emptySet();
    }
    Set<PortalElement> spaces = new HashSet<>();

    if (includeTypeCS()) {
      spaces.addAll(CS_MGR.getMemberCollaborativeSpaces(logged));
    }

    if (includeTypeWS()) {
      Set<Workspace> memberSet = logged.getWorkspaceSet();
      if (Util.notEmpty(getAvailableText())) {
        memberSet = JcmsUtil.select(memberSet, getWorkspaceTextSelector(), null);
      }

      if (Util.notEmpty(memberSet)) {
        for (Workspace workspace : memberSet) {
          if (workspace.isCollaborativeSpace()) {
            continue;
          }
          Collection<PortalElement> portals = getWorkspacePublications(PortalElement.class, workspace);
          if (Util.notEmpty(portals)) {
            spaces.addAll(portals);
          }
        }
      }
    }
    return spaces;
  }

  /**
   * Only favorite collaborative spaces are checked, after the default selector.
   */
  @Deprecated
  public boolean hasFavoriteCollaborativeSpaces(Member member) {
    return Util.notEmpty(JcmsUtil.select(CS_MGR.getFavoriteCollaborativeSpaces(member), getDefaultSelector(), null));
  }

  /**
   * Gathers the same favorites as getMemberFavoriteSpaces but keeps the team portal, then applies
   * the default selector; getModes uses the answer to decide whether FAVORITES is offered.
   */
  public boolean hasFavoriteSpaces() {
    Member logged = getLoggedMember();
    Set<PortalElement> favoriteSpaces = new HashSet<>();

    if (includeTypeCS()) {
      Collection<CollaborativeSpace> favoriteCS = CS_MGR.getFavoriteCollaborativeSpaces(logged);
      if (Util.notEmpty(favoriteCS)) {
        favoriteSpaces.addAll(favoriteCS);
      }
    }

    if (includeTypeWS()) {
      Collection<Workspace> favoriteWS = FavoriteWorkspaceManager.getInstance().get(logged);
      if (Util.notEmpty(getAvailableText())) {
        favoriteWS = JcmsUtil.select(favoriteWS, getWorkspaceTextSelector(), null);
      }

      Set<PortalElement> portals = getWorkspacePortals(favoriteWS, true);
      if (Util.notEmpty(portals)) {
        favoriteSpaces.addAll(portals);
      }
    }

    return Util.notEmpty(JcmsUtil.select(favoriteSpaces, getDefaultSelector(), null));
  }

  /**
   * A publication passes only if it is in an open workspace that is not a model workspace, passes
   * HomePortalSelector, and is authorized for the logged member. When the hub type excludes
   * collaborative spaces, PublicationWorkspaceSelector is added. When it excludes workspaces,
   * PublicationCollaborativeSpaceSelector is added. With type WS and the workspace filter
   * disabled, both are added.
   */
  private DataSelector getDefaultSelector() {
    AndDataSelector defaultSelectors = new AndDataSelector(new PublicationInOpenWorkspaceSelector(),
                                                           new ReverseDataSelector(new PublicationInModelWorkspaceSelector()));

    HomePortalSelector homeSelector = new HomePortalSelector();

    Publication.AuthorizedSelector authSelector = new Publication.AuthorizedSelector(getLoggedMember());

    if (!includeTypeCS()) {
      defaultSelectors = new AndDataSelector(defaultSelectors, new PublicationWorkspaceSelector());
    }

    if (!includeTypeWS()) {
      defaultSelectors = new AndDataSelector(defaultSelectors, new PublicationCollaborativeSpaceSelector());
    }

    return new AndDataSelector(defaultSelectors, homeSelector, authSelector);
  }

  private DataSelector getWorkspaceTextSelector() {
    // Matches workspaces by title against the current search text.
    return new Workspace.TitleSelector(getAvailableText());
  }

  // ----------------------------------------------------------------------------------------------
  // Suggestions operations
  // ----------------------------------------------------------------------------------------------

  public void setOpIgnoreSuggestion(String key) {
    // The key value is ignored; only the presence of the parameter matters.
    opIgnoreSuggestion = true;
  }

  public void processIgnoreSuggestion() {
    // Nothing happens while no suggestion has been resolved by setSuggestionId.
    if (suggestion == null) {
      return;
    }
    suggestionMgr.ignoreSuggestion(getLoggedMember(), suggestion);
  }

  public void setSuggestionId(String id) {
    // Looked up as a collaborative space; processIgnoreSuggestion does nothing while this stays
    // null.
    suggestion = channel.getData(CollaborativeSpace.class, id);
  }

  public void setOpResetSuggestions(String key) {
    opResetSuggestions = true;
  }

  public void processResetSuggestions() {
    suggestionMgr.resetSuggestions(loggedMember);
  }

  @SuppressWarnings("unchecked")
  public Set<CSRequest> getCSRequestSet() {
    // get all CSRequest
    QueryHandler qh = new QueryHandler();
    qh.setLoggedMember(getLoggedMember());
    qh.setTypes(new String[] { CSRequest.class.getName() });
    qh.setCheckPstatus(true);

    // The double cast through Set<?> is needed because the query's sorted set is not typed as
    // Set<CSRequest>.
    Set<CSRequest> results = (Set<CSRequest>) (Set<?>) qh.getResultSet().getAsSortedSet();

    return results;
  }

  public boolean showViewCSRequest() {
    // Runs the request query on every call, and getModes calls this too.
    return isLogged() && Util.notEmpty(getCSRequestSet());
  }

  public boolean showCSCreationLink() {
    return CS_MGR.showCSCreationLink(getLoggedMember());
  }

  // ----------------------------------------------------------------------------------------------
  // Advanced Filters
  // ----------------------------------------------------------------------------------------------

  public boolean showSearch() {
    // The search field appears only in ALL and MEMBER modes.
    return isModeAll() || isModeMember();
  }

  public boolean showTypologyFilter() {
    return Util.notEmpty(getTypologiesSet());
  }

  /**
   * Get available {@link Category} as Typology
   */
  public Set<Category> getTypologiesSet() {
    // Computed once per handler. With no typology root the set is empty. Otherwise only the root's
    // children the member may read are listed.
    if (memberTypoSet == null) {
      Category typoRoot = CS_MGR.getTypologyRoot();
      if (typoRoot == null) {
        memberTypoSet = Collections.emptySet();
      } else {
        // A root with custom order sorts its children by that order; otherwise they are sorted by
        // name in the user's language.
        Comparator<Category> compa = typoRoot.isCustomOrder() ? Category.getOrderComparator(userLang) : Category.getNameComparator(userLang);
        Set<Category> typoAllSet = new TreeSet<>(compa);

        Set<Category> typoMemberSet = JcmsUtil.select(typoRoot.getChildrenSet(), Data.getReadAuthorizedSelector(getLoggedMember()), null);
        if (Util.notEmpty(typoMemberSet)) {
          typoAllSet.addAll(typoMemberSet);
        }

        memberTypoSet = typoAllSet;
      }
    }

    return memberTypoSet;
  }

  /**
   * Wether or not the section to define how to display the hub should be shown
   */
  public boolean showViewsSection() {
    // For example, a guest is offered only ALL, so the section is hidden.
    return Util.getSize(getModes()) > 1;
  }

  /**
   * Wether or not should show the accessPolicy fiter
   * <br>
   * Not shown for CS requests nor when the hub displays only Workspaces
   */
  public boolean showAccessPolicyFilter() {
    return !isModeCSRequest() && !isCsHubTypeWorkspace();
  }

  /**
   * Wether or not the section to display filters should be displayed
   * 
   * @deprecated Always returns false.
   */
  @Deprecated
  public boolean showFiltersSection() {
    return false;
  }

  /**
   * @return The JSP of the hub app
   */
  public String getAppJsp() {
    return APP_JSP;
  }

  /**
   * @return The title of the hub
   */
  public String getAppHeaderTitle(String lang) {
    // The title comes from a fixed language property key.
    return glp("jcmsplugin.collaborativespace.hub");
  }

  // ----------------------------------------------------------------------------------------------
  // Modes
  // ----------------------------------------------------------------------------------------------

  /**
   * Mode available
   */
  public enum Mode {

    /** Member CollaborativeSpaces */
    MEMBER("mine", "jcmsplugin.collaborativespace.hub.mode-member"),
    /** Favorite Collaborative Spaces */
    FAVORITES("favorite", "jcmsplugin.collaborativespace.hub.mode-favorite"),
    /** All access Collaborative Spaces */
    ALL("all", "jcmsplugin.collaborativespace.hub.mode-all"),
    /** suggested CollaborativeSpaces */
    SUGGESTED("suggested", "jcmsplugin.collaborativespace.hub.mode-suggestions"),
    /** CollaborativeSpace requests */
    CSREQUEST("csrequest", "jcmsplugin.collaborativespace.hub.mode-csrequest");

    /**
     * Key used in requests and matched case-insensitively by getFromKey.
     */
    private String value;
    private String labelProp;

    private Mode(String value, String labelProp) {
      this.value = value;
      this.labelProp = labelProp;
    }

    public String getValue() {
      return value;
    }

    /**
     * @return An ignoring case comparison with another Mode String key
     */
    public boolean equalsIgnoreCase(String key) {
      // A null key becomes an empty string, which matches no mode.
      return getValue().equalsIgnoreCase(Util.getString(key, ""));
    }

    public String getLabel(String lang) {
      return JcmsUtil.glp(lang, labelProp);
    }

    /**
     * @return A Mode corresponding to the given Mode key, null if not found
     */
    public static Mode getFromKey(String key) {
      // Returns the first mode whose value matches, or null when none does.
      for (Mode mode : Mode.values()) {
        if (mode.equalsIgnoreCase(key)) {
          return mode;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(Mode.class.getSimpleName());
      builder.append(" [");
      if (value != null) {
        builder.append("value=");
        builder.append(value);
      }
      builder.append("]");

      return builder.toString();
    }
  };

  /**
   * Set the view mode to be displayed
   */
  public void setMode(String modeKey) {
    // An unknown key gives null, which getModes never contains, so the mode stays as it was. A key
    // for a mode not offered is ignored as well, such as "favorite" for a member with no
    // favorites.
    Mode modeSet = Mode.getFromKey(modeKey);
    if (getModes().contains(modeSet)) {
      mode = modeSet;
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("setMode(\"{0}\") = \"{1}\"", modeKey, mode));
      }
    }
  }

  public Mode getAvailableMode() {
    if (mode != null) {
      return mode;
    }
    // With no accepted key, the default applies.
    return getDefaultMode();
  }

  /**
   * @return Default Mode key depending on a guest is navigating or not
   */
  private Mode getDefaultMode() {
    // Logged members start in MEMBER mode and guests in ALL mode.
    if (isLogged()) {
      return Mode.MEMBER;
    } else {
      return Mode.ALL;
    }
  }

  public boolean isModeSuggestions() {
    // Each isMode method compares the effective mode's value with that constant's value.
    return getAvailableMode() != null ? Mode.SUGGESTED.getValue().equals(getAvailableMode().getValue()) : false;
  }

  public boolean isModeFavorites() {
    return getAvailableMode() != null ? Mode.FAVORITES.getValue().equals(getAvailableMode().getValue()) : false;
  }

  public boolean isModeMember() {
    return getAvailableMode() != null ? Mode.MEMBER.getValue().equals(getAvailableMode().getValue()) : false;
  }

  public boolean isModeCSRequest() {
    return getAvailableMode() != null ? Mode.CSREQUEST.getValue().equals(getAvailableMode().getValue()) : false;
  }

  public boolean isModeAll() {
    return getAvailableMode() != null ? Mode.ALL.getValue().equals(getAvailableMode().getValue()) : false;
  }

  /**
   * @return EnumerateSettings for one mode
   */
  public ControlSettings<?> getModeSettings(Mode mode, String lang) {
    // Builds one radio button per call; with a null mode it carries no value or label.
    EnumerateSettings modeSettings = new EnumerateSettings();
    modeSettings.radio();

    if (mode != null) {
      modeSettings.enumValues(mode.getValue());
      modeSettings.enumLabels(mode.getLabel(lang));
    }

    modeSettings.name(PARAM_MODE);
    // Setting the current mode as the value lets the control for the active mode render as
    // selected.
    modeSettings.value(getAvailableMode().getValue());
    // Choosing a mode triggers an ajax refresh of the hub.
    modeSettings.dataAttribute("daldator-action", "ajax-refresh");

    return modeSettings;
  }

  /**
   * Get available modes for the current member
   */
  public Collection<Mode> getModes() {
    // Modes are listed in a fixed order. A logged non-guest member with favorites and visible
    // requests gets MEMBER, FAVORITES, ALL, SUGGESTED and CSREQUEST, while a guest gets only ALL.
    List<Mode> modes = new ArrayList<>();

    if (isLogged()) {
      modes.add(Mode.MEMBER);
      if (hasFavoriteSpaces()) {
        modes.add(Mode.FAVORITES);
      }
    }
    modes.add(Mode.ALL);

    // Guest accounts count as logged in but are never offered suggestions.
    boolean isGuest = isLogged() && GuestAccountManager.getInstance().isGuestAccount(getLoggedMember());

    if (isLogged() && !isGuest) {
      modes.add(Mode.SUGGESTED);
    }

    if (showViewCSRequest()) {
      modes.add(Mode.CSREQUEST);
    }

    return modes;
  }

  public boolean isActive(Mode mode) {
    // A null mode is never active.
    if (mode == null) {
      return false;
    }
    return getAvailableMode() != null ? getAvailableMode().getValue().equals(mode.getValue()) : false;
  }

  // ----------------------------------------------------------------------------------------------
  // Text filter
  // ----------------------------------------------------------------------------------------------

  /**
   * @return TextFieldSettings for search text
   */
  public ControlSettings<?> getTextSettings() {
    // The placeholder is a language property key.
    TextFieldSettings settings = new TextFieldSettings();
    settings.placeholder("jcmsplugin.collaborativespace.hub.search-text.placeholder");
    settings.name(PARAM_TEXT);
    settings.value(getAvailableText());
    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");

    return settings;
  }

  public ControlSettings<?> getAccessPolicySettings() {
    // A required drop-down of every access policy, with its labels in the user's language.
    EnumerateSettings settings = new EnumerateSettings();
    settings.select();

    settings.name(PARAM_ACCESS_POLICY);
    settings.value(getAvailableAccessPolicy());

    settings.required();

    PolicyManager polMgr = PolicyManager.getInstance();

    List<String> policies = new ArrayList<>();
    policies.addAll(polMgr.getAccessPolicies());
    List<String> labels = Util.getArrayList(polMgr.getAccessPoliciesLabels(getUserLang()).toArray(new String[0]));

    // Labels are kept index-aligned with policies, so the same index is dropped from both lists.
    if (isModeSuggestions()) {
      // Remove secret accessPolicy
      int secretIdx = policies.indexOf("secret");
      if (secretIdx >= 0) {
        policies.remove(secretIdx);
        labels.remove(secretIdx);
      }
    }

    settings.enumValues(policies);

    settings.enumLabels(labels);

    settings.dataAttribute("daldator-action", "ajax-refresh");

    return settings;
  }

  /**
   * Radio variant built from caller-supplied values and labels, refreshing the hub on change.
   */
  public ControlSettings<?> getAccessPolicySettings(String values, String labels) {
    EnumerateSettings settings = new EnumerateSettings();
    settings.radio();
    settings.enumValues(values);
    settings.enumLabels(labels);

    settings.name(PARAM_ACCESS_POLICY);
    settings.value(getAvailableAccessPolicy());

    settings.dataAttribute("daldator-event", "change");
    settings.dataAttribute("daldator-action", "ajax-refresh");

    return settings;
  }

  /**
   * @return True if the accessPolicy is active
   */
  public boolean isActive(String accessPolicy) {
    // An empty policy is never active; otherwise it must equal the policy currently in force.
    if (Util.isEmpty(accessPolicy)) {
      return false;
    }
    return Util.getString(getAvailableAccessPolicy(), "").equals(accessPolicy);
  }

  // ----------------------------------------------------------------------------------------------
  // Getter / Setter
  // ----------------------------------------------------------------------------------------------

  /**
   * @return Search text available
   */
  public String getAvailableText() {
    return text;
  }

  /**
   * Set the search text
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * @return accessPolicy, or null when the hub displays only Workspaces or in suggestions mode
   */
  public String getAvailableAccessPolicy() {
    // Do not handle accessPolicy in CS Hub for Workspaces
    if (isCsHubTypeWorkspace()) {
      return null;
    }
    if (isModeSuggestions()) {
      return null;
    }
    // Outside those two cases, the raw value from setAccessPolicy is returned unchanged.
    return accessPolicy;
  }

  /**
   * Set the search accessPolicy
   */
  public void setAccessPolicy(String value) {
    this.accessPolicy = value;
  }

  /**
   * @return The cids available
   */
  public Collection<String> getAvailableCids() {
    return Util.getArrayList(cids);
  }

  /**
   * Set the cids to filter PortalInterface
   */
  public void setCids(String... cids) {
    // Ids pass through a conversion to Category data and back before they are stored.
    this.cids = JcmsUtil.dataArrayToStringArray(JcmsUtil.stringArrayToDataArray(Category.class, cids));
  }

  /**
   * @return True if the typo is active
   */
  public boolean isTypoActive(Category typo) {
    // A null category is never active.
    return typo != null ? getAvailableCids().contains(typo.getId()) : false;
  }

  /**
   * @return First available Category as typo
   */
  public Category getFirstActiveTypology() {
    // The first stored id decides the category, or null when no ids are set.
    String firstCid = Util.notEmpty(getAvailableCids()) ? Util.getFirst(getAvailableCids()) : null;
    return firstCid != null ? channel.getCategory(firstCid) : null;
  }

  /**
   * @return The typology Set
   */
  public Set<Category> getSelectedCatSet() {
    return JcmsUtil.idCollectionToDataHashSet(getAvailableCids(), Category.class);
  }

  /**
   * @return QueryHandler used to get ResultSet
   */
  protected QueryHandler getQueryHandler() {
    // Returns the unfiltered handler, which is null until getResultSet has run.
    return mainQH;
  }

  public Comparator<CollaborativeSpace> getFavoriteComparator() {
    return new FavoriteCollaborativeSpaceComparator(getLoggedMember());
  }

  public Comparator<Publication> getFavoritePortalComparator() {
    return new FavoritePortalComparator(getLoggedMember(), getUserLang());
  }

  /**
   * Orders publications by the position of their workspace in the member's favorite workspace
   * list.
   */
  public static class FavoritePortalComparator implements Comparator<Publication> {

    private List<String> favoriteIds;

    public FavoritePortalComparator(Member logged, String userLang) {
      Collection<Workspace> members = FavoriteWorkspaceManager.getInstance().get(logged);
      if (Util.notEmpty(members)) {
        this.favoriteIds = JcmsUtil.dataCollectionToIdList(members);
      }
    }

    @Override
    public int compare(Publication pub1, Publication pub2) {
      // With no favorites, every comparison returns 1.
      if (Util.isEmpty(favoriteIds)) {
        return 1;
      }

      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }

      // Compare position in favorites
      int idx1 = favoriteIds.indexOf(JcmsUtil.getId(pub1.getWorkspace()));
      int idx2 = favoriteIds.indexOf(JcmsUtil.getId(pub2.getWorkspace()));

      return Integer.compare(idx1, idx2);
    }

  }

  /**
   * Same ordering as FavoritePortalComparator, applied to collaborative spaces by their workspace.
   */
  public static class FavoriteCollaborativeSpaceComparator implements Comparator<CollaborativeSpace> {

    private List<String> favoriteIds;

    public FavoriteCollaborativeSpaceComparator(Member logged) {
      Collection<Workspace> members = FavoriteWorkspaceManager.getInstance().get(logged);
      if (Util.notEmpty(members)) {
        this.favoriteIds = JcmsUtil.dataCollectionToIdList(members);
      }
    }

    @Override
    public int compare(CollaborativeSpace cs1, CollaborativeSpace cs2) {
      if (Util.isEmpty(favoriteIds)) {
        return 1;
      }

      if (cs1 == null) {
        return cs2 == null ? 0 : -1;
      }
      if (cs2 == null) {
        return 1;
      }

      // Compare position in favorites
      return Integer.compare(favoriteIds.indexOf(JcmsUtil.getId(cs1.getWorkspace())),
                             favoriteIds.indexOf(JcmsUtil.getId(cs2.getWorkspace())));
    }

  }

  // -------------------------------------------------------------------------------------------------------------
  //
  // Reorder Favorites
  //
  // -------------------------------------------------------------------------------------------------------------

  private String[] favoriteIds;

  /**
   * The value is ignored; the parameter's presence schedules a reorder in processAction.
   */
  public void setOpReorderFavorites(String value) {
    opReorderFavorites = true;
  }

  private boolean validateReorderFavorites() {
    if (!opReorderFavorites) {
      return false;
    }

    return true;
  }

  /**
   * Reads the moved workspace and the reference ids sent with the request, lets
   * CSHubFavoriteReorderer compute a new order from the member's full favorite list, and stores it
   * back. It stops with a warning if the moved workspace, the ids or the resolved workspaces are
   * missing.
   */
  private void performReorderFavorites() {
    // Retrieve Moved Element

    Workspace movedElement = channel.getData(Workspace.class, movedFavoriteId);

    if (movedElement == null) {
      LOGGER.warn("Moved element not passed. Cannot reorder");
      return;
    }

    // Retrieve Reference Elements

    if (Util.isEmpty(favoriteIds)) {
      LOGGER.warn("No favorite ids passed. Cannot reorder");
      return;
    }

    // Ids that do not resolve to workspaces can leave this list empty, which stops the reorder.
    List<Workspace> referenceElements = JcmsUtil.idCollectionToDataList(Util.getArrayList(favoriteIds), Workspace.class);
    if (Util.isEmpty(referenceElements)) {
      LOGGER.warn("No favorite resolved. Cannot reorder.");
      return;
    }

    // Reorder elements

    FavoriteWorkspaceManager fwsMgr = FavoriteWorkspaceManager.getInstance();
    // The full stored list is used, so favorites absent from the reference ids still take part in
    // the reorder.
    List<Workspace> fullFavorites = fwsMgr.get(getLoggedMember());
    List<Workspace> orderedFavorites = CSHubFavoriteReorderer.reorder(fullFavorites, referenceElements, movedElement);

    // Apply result
    fwsMgr.set(getLoggedMember(), orderedFavorites.toArray(new Workspace[0]));
  }

  public void setFavoriteIds(String... elementIds) {
    // Ids pass through a Data conversion and back before they are stored.
    this.favoriteIds = JcmsUtil.dataArrayToStringArray(JcmsUtil.stringArrayToDataArray(Data.class, elementIds));
  }

  private String movedFavoriteId;

  public void setMovedFavoriteId(String id) {
    // Stores the id of whatever data the given id resolves to.
    this.movedFavoriteId = JcmsUtil.getId(this.channel.getData(id));
  }

  // ----------------------------------------------------------------------------------------------

  public enum Type {

    /** All types */
    ALL("all"),

    /** Only collaborative spaces */
    CS("cs"),

    /** Only workspaces */
    WS("ws");

    /**
     * Key used in requests and matched case-insensitively.
     */
    private String value;

    private Type(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * @return An ignoring case comparison with another Type String key
     */
    public boolean equalsIgnoreCase(String key) {
      return getValue().equalsIgnoreCase(Util.getString(key, ""));
    }

    /**
     * @return A Type corresponding to the given Type key, null if not found
     */
    public static Type getFromKey(String key) {
      // Returns the first type whose value matches, or null when none does.
      for (Type type : Type.values()) {
        if (type.equalsIgnoreCase(key)) {
          return type;
        }
      }
      return null;
    }

  };

  /**
   * Raw requested type; getAvailableCsHubType interprets it.
   */
  private String csHubType;

  public Type getAvailableCsHubType() {
    // A missing or unknown key falls back to ALL, so both kinds of space are included by default.
    Type usedType = Type.getFromKey(csHubType);
    if (usedType == null) {
      usedType = Type.ALL;
    }
    return usedType;
  }

  public void setCsHubType(String csHubType) {
    this.csHubType = csHubType;
  }

  public boolean includeTypeCS() {
    // Collaborative spaces are included for the CS and ALL types.
    return getAvailableCsHubType() == Type.CS || getAvailableCsHubType() == Type.ALL;
  }

  /**
   * @return Wether or not should show the filter for Workspaces
   */
  public boolean showWSTypeFilter() {
    return showWSTypeFilter;
  }

  public boolean includeTypeWS() {
    // When the channel property turns the workspace filter off, workspaces are excluded even for
    // type WS. In that case includeTypeCS is also false, so the member and favorite lists are
    // empty and the default selector adds both type selectors.
    if (!showWSTypeFilter()) {
      return false;
    }
    return getAvailableCsHubType() == Type.WS || getAvailableCsHubType() == Type.ALL;
  }

  public boolean isCsHubTypeWorkspace() {
    // Only an explicit WS type counts; an unknown type is treated as ALL, not WS.
    return getAvailableCsHubType() == Type.WS;
  }

  /**
   * Wether or not should show the filter for working with only CollaborativeSpaces or Workspaces
   */
  public boolean showTypesFilter() {
    // No type filter is shown in CSREQUEST mode; otherwise one appears when workspaces are enabled
    // or typologies exist.
    if (isModeCSRequest()) {
      return false;
    }
    return showWSTypeFilter() || showTypologyFilter();
  }

  /**
   * @return The workspace as a parameter or null if not present
   */
  public Workspace getAddedFavoriteWorkspace() {
    // Reads the workspace named by the csHubAddedFavorite request parameter.
    return HttpUtil.getWorkspaceParameter(getRequest(), "csHubAddedFavorite");
  }

  /**
   * @return The workspace as a parameter or null if not present
   */
  public Workspace getRemovedFavoriteWorkspace() {
    // Reads the workspace named by the csHubRemovedFavorite request parameter.
    return HttpUtil.getWorkspaceParameter(getRequest(), "csHubRemovedFavorite");
  }
}
