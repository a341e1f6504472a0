package com.daldator.jcmsplugin.esn.directory;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.ESNManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * CompetenceQueryHandler provides a list of {@link com.daldator.jcms.Member Member}. The list is 
 * based on the search with :
 * <ul>
 * <li>A free text query
 * <li>A list of {@link com.daldator.jcmsplugin.esn.ESNManager#getMemberCategoriesRootSet() expertises} to filter on
 * </ul>
 */
public class CompetenceQueryHandler extends JcmsFormHandler {
  
  public static final String             REVISION                           = "$Revision$";
  
  private static final Logger LOGGER = Logger.getLogger(CompetenceQueryHandler.class);
  private static final ESNManager ESN_MGR = ESNManager.getInstance();
  
  private static final String  PARAM_DIRECTORY_DISPLAY_MODE      = "directoryApp_displayMode";
  private static final String  DIRECTORY_DISPLAY_MODE_CARDS      = "CARDS";
  private static final String  DIRECTORY_DISPLAY_MODE_LIST       = "LIST"; 

  /**
   * Prefix for HTTP parameter names that are considered by the handler.
   */
  public static final String PARAM_PREFIX = "competenceSearch_";
  
  /**
   * HTTP parameter name to indicate that the current page contains a {@code CompetenceQueryHandler} 
   * and a search should be performed.
   * <p>
   * This parameter can be used to facilitate the creation of component that cannot easily parse any
   * parameter prefixed with {@link #PARAM_PREFIX} since multiple instance of this handler can be used 
   * in a single page.
   */
  public static final String PARAM_SUBMIT_SEARCH = PARAM_PREFIX + "opSearch";
  
  /**
   * These names match the setCompetenceSearch_currentCompetenceId and
   * setCompetenceSearch_competenceId setters. Renaming one means renaming the other.
   */
  public static final String PARAM_CURRENT_COMPETENCE = PARAM_PREFIX + "currentCompetenceId"; 
  public static final String PARAM_COMPETENCE_ID = PARAM_PREFIX + "competenceId"; 
  
  /**
   * Request attribute key for this instance.
   */
  public static final String HANDLER_REQUEST_ATTR = "jcmsplugin.esn.competencies-query-handler";

  private PageResult<Member> results = null;
  
  private String[] competenceIds;
  private Set<String> competenceIdSet = null;
  private Set<Category> rootCompetenceIdSet = null;
  private Set<Category> currentRootCompetenceIdSet = null;
  private Category competenceCurrentCategory;
  
  private String departmentGroupId;
  private Collection<Workspace> directoryWorkspaces;
  private String text;
  private String usage;
  private String sort;
  private boolean reverse;
  private int start = 0;
  private Integer pageSize = null;
  private Boolean pagerAll = null;

  private Comparator<? super Category> childrenLastComparator;
  
  public CompetenceQueryHandler() {
    super();
  }
  
  @Override
  public boolean processAction() throws IOException {
    // Register handler as request attribute
    request.setAttribute(HANDLER_REQUEST_ATTR, this);
    if (validateSearch()) {
      performSearch();
    }
    // The result is super.processAction's, whether or not a search ran.
    return super.processAction();
  }
  
  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.getFormStepHiddenFields());
    Category availableCurrentCompetence = getAvailableCurrentCompetenceCategory();
    if (null != availableCurrentCompetence) {
      // Re-emits the current and selected competences as hidden fields, so the next form step
      // keeps the same filters.
      sb.append(getHiddenField(PARAM_CURRENT_COMPETENCE, availableCurrentCompetence.getId()));
    }
    getAvailableCompetenceCategories().stream().forEach(cat -> {
     if(null != cat) {
       sb.append(getHiddenField(PARAM_COMPETENCE_ID, cat.getId()));
     }
    });
    
    return sb.toString();
  }

  /**
   * @return the results
   */
  public PageResult<Member> getResults() {
    return results;
  }
  
  /* ********************************
   * Cards or list mode
   *********************************/
  
  /**
   * @return true if user want cards display
   */
  public boolean isCardsDisplay() {
    return DIRECTORY_DISPLAY_MODE_CARDS.equalsIgnoreCase(getAvailableDisplayMode());
  }

  /**
   * @return true if user want list display
   */
  public boolean isListDisplay() {
    return DIRECTORY_DISPLAY_MODE_LIST.equalsIgnoreCase(getAvailableDisplayMode());
  }
  
  /**
   * @return display mode parameter
   */
  private String getAvailableDisplayMode() {
    // The parameter defaults to CARDS, and only CARDS or LIST are accepted. It is lowercased here,
    // so callers compare ignoring case.
    return HttpUtil.getStringEnumParameter(getRequest(), PARAM_DIRECTORY_DISPLAY_MODE, DIRECTORY_DISPLAY_MODE_CARDS, 
        new String[] { DIRECTORY_DISPLAY_MODE_CARDS, DIRECTORY_DISPLAY_MODE_LIST }).toLowerCase();
  }
  
  /* ********************************
   * Displayed competences
   *********************************/
  
  /**
   * @return all available competence root categories
   */
  public Set<Category> getCompetenceRootCategories() {
    if (null == rootCompetenceIdSet) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - getCompetenceRootCategories: start", Integer.toHexString(hashCode())));
      }
      // With more than one member category root, all of them are used. With one or none, the
      // display root set is used instead.
      Set<Category> prefs = ESN_MGR.getMemberCategoriesRootSet().size() > 1 ? ESN_MGR.getMemberCategoriesRootSet() : ESN_MGR.getMemberCategoriesDisplayRootSet();
      
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - getCompetenceRootCategories: ({1}) {2}", 
            Integer.toHexString(hashCode()), Util.getSize(prefs), prefs));
      }
      
      if (LOGGER.isTraceEnabled() && Util.notEmpty(prefs)) {
        for(Category category : prefs) {
          LOGGER.trace(MessageFormat.format("\t[{0}] - getCompetenceRootCategories: {1}", 
              Integer.toHexString(hashCode()), JcmsUtil.dataToString(category)));
        }
      }
      
      // Computed once per handler instance and returned unchanged afterwards.
      rootCompetenceIdSet = prefs;
      
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - getCompetenceRootCategories: end: {1}", 
            Integer.toHexString(hashCode()), rootCompetenceIdSet));
      }
    }
    
    return rootCompetenceIdSet;
  }
  
  /**
   * @return displayed root competence categories (children of current category if current )
   */
  public Set<Category> getCurrentCompetenceRootCategories() {
    if (null == currentRootCompetenceIdSet) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - getCurrentCompetenceRootCategories: start", 
            Integer.toHexString(hashCode())));
      }
      
      Category currentCategory = getAvailableCurrentCompetenceCategory();
      
      // A TreeSet keeps only one of several categories that the comparator ranks as equal.
      Set<Category> categories = new TreeSet<>(getChildrenLastComparator());
      Member loggedMember = getLoggedMember();
      // If the current category is readable and isNode is true, its children are shown. If it is
      // readable but not a node, its siblings are shown (none when it has no parent). If it is
      // unset or unreadable, the roots are shown.
      if (null != currentCategory && currentCategory.canBeReadBy(loggedMember)) {
        if (currentCategory.isNode(loggedMember)) {
          // Display all children
          addAll(categories, currentCategory.getChildrenSet());
        }
        else {
          Category parent = currentCategory.getParent();
          if (null != parent) {
            addAll(categories, parent.getChildrenSet());
          }
        }
      } else {
        addAll(categories, getCompetenceRootCategories());
      }
      
      currentRootCompetenceIdSet = categories;
      
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - getCurrentCompetenceRootCategories: end: {1}", 
            Integer.toHexString(hashCode()), currentRootCompetenceIdSet));
      }
    }
    
    return currentRootCompetenceIdSet;
  }
  
  /**
   * Does nothing when the source is empty or the target is null.
   */
  private static <T> void addAll(Set<T> set, Set<T> itemsToAdd) {
    if(Util.isEmpty(itemsToAdd)) {
      return;
    }
    if(null == set) {
      return;
    }
    set.addAll(itemsToAdd);
  }
  
  /* ********************************
   * Selected competences
   *********************************/
  
  public void setCompetenceSearch_competenceId(String...ids) {
    this.competenceIds = Util.cleanStringArray(ids);
  }
  
  /**
   * @return set of available competence ids that can be used to query
   */
  public Set<String> getAvailableCompetenceIds() {
    if (null == competenceIdSet) {
      Set<String> ids = Util.getHashSet(this.competenceIds);
      
      // Entries
      if (Util.notEmpty(ids)) {
        ids.addAll(ids);
      }
      
      if (LOGGER.isDebugEnabled() && Util.notEmpty(ids)) {
        LOGGER.debug(MessageFormat.format("[{0}] - getAvailableCompetenceIds: ({1}) {2}", 
            Integer.toHexString(hashCode()), Util.getSize(ids), ids));
      }
      
      if (LOGGER.isTraceEnabled() && Util.notEmpty(ids)) {
        for(String id: ids) {
          LOGGER.trace(MessageFormat.format("\t[{0}] - getAvailableCompetenceIds: {1}", 
              Integer.toHexString(hashCode()), JcmsUtil.dataToString(channel.getCategory(id))));
        }
      }
      
      // Cached after the first call, so later changes to competenceIds are not seen.
      competenceIdSet = ids;
    }
    
    return competenceIdSet;
  }
  
  /**
   * @return set of available competence categories that can be used to query
   */
  public Set<Category> getAvailableCompetenceCategories() {
    // A new set is built from the cached ids on every call.
    return JcmsUtil.idCollectionToDataHashSet(getAvailableCompetenceIds(), Category.class);
  }
  
  /* ********************************
   * Filtered competences
   *********************************/
  
  /**
   * @return set of active filtered competence ids
   */
  public Set<String> getFilterCompetenceIds() {
    // The union of the selected ids and the current category id. It is rebuilt on every call and
    // is empty when neither is set.
    Set<String> ids = new HashSet<>();
    
    Set<String> tmp = Util.getHashSet(this.competenceIds);
    if (Util.notEmpty(tmp)) {
      ids.addAll(tmp);
    }
    
    Category currentCategory = getAvailableCurrentCompetenceCategory();
    if (null != currentCategory) {
      ids.add(currentCategory.getId());
    }
    
    return ids;
  }
  
  /**
   * Get the set of filtered competence categories. Note that it can be empty.
   * @return set of active filtered competence categories
   */
  public Set<Category> getFilterCompetenceCategories() {
    return JcmsUtil.idCollectionToDataHashSet(getFilterCompetenceIds(), Category.class);
  }
  
  /* ********************************
   * Current competences (directory shown)
   *********************************/
  
  /**
   * Helper class that represents a breadcrumb item
   *
   */
  public class BreadCrumbItem {
    private String label;
    private Category category;
    private String css;
    
    public BreadCrumbItem(String label, Category category) {
      this.label = label;
      this.category = category;
    }

    /**
     * @return the label
     */
    public String getLabel() {
      return label;
    }

    /**
     * @return the category
     */
    public Category getCategory() {
      return category;
    }

    /**
     * @return the css
     */
    public String getCss() {
      return css;
    }
    
  }
  
  /**
   * @return the current breadcrumbs
   */
  public List<BreadCrumbItem> getCurrentBreadCrumbs() {
    List<BreadCrumbItem> breadcrumbs = new ArrayList<>();
    
    Category currentCategory = getAvailableCurrentCompetenceCategory();
    
    // Add root item
    breadcrumbs.add(new BreadCrumbItem(glp("jcmsplugin.esn.directory.app.breadcrumb.root"), null));
    
    // Check if the current category is in hierarchy
    if(null == currentCategory || isCompetenceRootCategory(currentCategory)) {
      return breadcrumbs;
    }
    
    // Get node categories
    Member loggedMember = getLoggedMember();
    List<Category> tmp = new ArrayList<>();
    Category cat = currentCategory;
    // Walks up from the current category and stops at a parent of a configured root, or at the
    // top. Only categories where isNode is true are kept. For example, with P > D > S > L, where P
    // is a root's parent and L is current, the kept chain is [S, D] when both are nodes.
    while(null != cat && !isCompetenceRootCategory(cat) ) {
        if (cat.isNode(loggedMember)) {
          tmp.add(cat);
        }
        cat = cat.getParent();
    }
    // The walk collects bottom-up, so the list is reversed to read top-down.
    Collections.reverse(tmp);
    
    for (Category category : tmp) {
      breadcrumbs.add(new BreadCrumbItem(category.getName(getUserLang()), category));
    }

    return breadcrumbs;
  }
  
  /**
   * Check if a category is a directory root category
   * @param category the category
   * @return true if it is the case
   */
  protected boolean isCompetenceRootCategory(Category category) {
    // Matches the parents of the configured root categories, not the roots themselves. The set is
    // rebuilt on every call.
    Set<Category> roots = new HashSet<>();
    Set<Category> domains = getCompetenceRootCategories();
    if (domains != null) {
      for (Category domain : domains) {
        roots.add(domain.getParent());
      }
    }
    return roots.contains(category);
  }

  /**
   * @return the currentCategory
   */
  public Category getAvailableCurrentCompetenceCategory() {
    if (LOGGER.isDebugEnabled() && null != competenceCurrentCategory) {
      LOGGER.debug(MessageFormat.format("[{0}] - getAvailableCurrentCompetenceCategory: {1}", 
          Integer.toHexString(hashCode()), JcmsUtil.dataToString(competenceCurrentCategory)));
    }
    return competenceCurrentCategory;
  }
  
  /**
   * @return the currentCategory ID
   */
  public String getAvailableCurrentCompetenceCategoryId() {
    return JcmsUtil.getId(getAvailableCurrentCompetenceCategory());
  }
  
  /**
   * @param id the currentCategory ID to set
   */
  public void setCompetenceSearch_currentCompetenceId(String id) {
    this.competenceCurrentCategory = channel.getCategory(id);
  }
  


  /* ********************************
   * Search
   *********************************/
  
  /**
   * Determines if a search should be performed or not. This method may be overridden to skip 
   * querying when no search parameters have been set.
   * @return {@code true} if query performed
   */
  protected boolean validateSearch() {
    return true;
  }
  
  private void performSearch() {
        
    // Already computed
    if(null != results) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - performSearch use cached results", 
            Integer.toHexString(hashCode())));
      }
      return;
    }
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("[{0}] - performSearch", Integer.toHexString(hashCode())));
    }
    
    // Create & Configure internal query handler
    AllMemberQueryHandler hdl = new AllMemberQueryHandler();
    hdl.setLoggedMember(getLoggedMember());
    hdl.setEnabled(true); // only enabled accounts can be found
    
    // Competences
    Set<Category> filterCompetences = getFilterCompetenceCategories();
    if(Util.notEmpty(filterCompetences)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - performSearch: expertise filters: {1}", 
            Integer.toHexString(hashCode()), filterCompetences));
      }
      
      // The category filter is applied only when at least one competence is selected or current.
      ESNSearchEnginePolicyFilter.setFilteredCategory(hdl, filterCompetences);
    }
    
    // Free text query
    if (Util.notEmpty(text)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - performSearch: text filter: {1}", 
            Integer.toHexString(hashCode()), text));
      }
      
      hdl.setText(text);
    } else {
      hdl.setText("FORCE_MEMBER_SEARCH");
    }
    
    if (Util.notEmpty(usage)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("[{0}] - performSearch: usage filter {1} ", 
            Integer.toHexString(hashCode()), usage));
      }

      // usage 0: accounts, usage 1: contacts
      if("guest".equals(usage) && channel.isAuthenticationRequired()) {
        hdl.setGid("$id.jcmsplugin.collaborativespace.guestaccounts.group");
        hdl.setUsage(0);
      } else if("contact".equals(usage)){
        hdl.setUsage(1);
      } else if("account".equals(usage)){
        hdl.setUsage(0);
      }
    }
    
    // Dispatch departments/workspaces
    Group availableDepartment = getAvailableDepartment();
    if (null != availableDepartment) {
      // This group set is the starting point that the multi-workspace branch below extends.
      hdl.setGroupSet(Util.getHashSet(new Group[] { availableDepartment }));
    }
    
    // Remove hidden group
    Group groupOff = channel.getGroup(channel.getProperty("jcmsplugin.directory.hidden-group", null));
    // When the property is unset or names no group, no group is excluded.
    if (groupOff != null) {
      hdl.setGroupOffSet(Util.getHashSet(new Group[] { groupOff }));
    }
    
    // Compute workspaces & department
    Collection<Workspace> availableWorkspaces = getAvailableDirectoryWorkspaces();
    
    // Exactly one workspace is passed as a workspace. Several are merged into one group set
    // together with the department group. None, or null, adds no workspace filter. Null entries
    // are skipped.
    if (Util.getSize(availableWorkspaces) == 1) {
      hdl.setWorkspace((Workspace) Util.getFirst(availableWorkspaces));
    } else if (Util.notEmpty(availableWorkspaces)) {
      // Initialize with group set if any
      Set<Group> groups = hdl.getGroupSet() != null ? new HashSet<>(hdl.getGroupSet()) : new HashSet<>(); 
      for (Workspace ws : availableWorkspaces) {
        if (ws == null) {
          continue;
        }
          
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Add workspace's groups for: " + JcmsUtil.dataToString(ws));
          }
          
          for (Group group : (Set<Group>) ws.getGroupSet()) {
            groups.add(group);
          }
      }
      hdl.setGroupSet(groups);
    }

    // Sort
    hdl.setSort(getAvailableCompetenceSearch_sort());
    hdl.setReverse(getAvailableCompetenceSearch_reverse());
    
    // Pager
    hdl.setStart(getAvailableCompetenceSearch_start());
    hdl.setPageSize(getAvailableCompetenceSearch_pageSize());
    hdl.setPagerAll(getAvailableCompetenceSearch_pagerAll());
    
    // Export CSV (up to the maximum number of results)
    String contentDisposition = (response != null) ? Util.getString(response.getHeader("Content-Disposition"), "") : "";
    // Only this exact header value triggers export mode. Export replaces paging with one page of
    // the configured size, 2000 by default. A non-numeric property value makes Integer.valueOf
    // throw.
    if ("attachment; filename=directory-results.csv".equals(contentDisposition)) {
      hdl.setPagerAll(false);
      hdl.setPageSize(Integer.valueOf(channel.getProperty("query.lucene.mbr.max-results", "2000"))); // Lookup the property each export
    }
    
    // Perform query
    results = hdl.getPageResult();
    
    // If too many results, mark the total as inaccurate
    if (hdl.getAttribute("lucene.maximum-results-reached") != null) {
      results.setTotalAccurate(false);
      results.setTotalSize(
          Math.max(
              Util.toInt(hdl.getAttribute("lucene.maximum-results-reached"), 0), 
              results.getTotalSize())
      );
    }
    
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("[{0}] - performSearch done", Integer.toHexString(hashCode())));
    }
  }
  
  /* ********************************
   * Query (free text)
   *********************************/

  /**
   * Query text filter.
   * @param text the query text
   */
  public void setCompetenceSearch_text(String text) {
    this.text = text;
  }
  
  /* ********************************
   * Query (account usage)
   *********************************/
  
  public void setCompetenceSearch_usage(String usage) {
    this.usage = usage;
  }
  
  /* ********************************
   * Query (sort)
   *********************************/

  public void setCompetenceSearch_sort(String sort) {
    this.sort = sort;
  }
  
  public String getAvailableCompetenceSearch_sort() {
    // An explicit sort wins. Otherwise a text query sorts by relevance and no text sorts by name.
    if(Util.notEmpty(sort)) {
      return sort;
    }
    
    if(Util.notEmpty(text)) {
      return "relevance";
    }
    
    return "name";
  }
  
  public void setCompetenceSearch_reverse(boolean reverse) {
    this.reverse = reverse;
  }
  
  public boolean getAvailableCompetenceSearch_reverse() {
    return this.reverse;
  }
  
  /* ********************************
   * Query (pager options)
   *********************************/
  
  public void setCompetenceSearch_start(int start) {
    this.start = start;
  }
  
  public int getAvailableCompetenceSearch_start() {
    return this.start;
  }
  
  public void setCompetenceSearch_pageSize(int pageSize) {
    this.pageSize = pageSize;
  }
  
  public int getAvailableCompetenceSearch_pageSize() {
    if(null != pageSize) {
      return pageSize;
    }
    
    // The default page size follows the display mode: 12 cards or 10 list rows.
    return isCardsDisplay() ? 12 : 10;
  }

  public void setCompetenceSearch_pagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }
  
  public boolean getAvailableCompetenceSearch_pagerAll() {
    if (null != pagerAll) {
      return pagerAll;
    }
    
    // Defaults to paged results when never set.
    return false;
  }
  
  /* ********************************
   * Aliases with the directoryApp_ prefix
   *********************************/

  /**
   * @see #setCompetenceSearch_text
   */
  public void setDirectoryApp_text(String text) {
    // The directoryApp_ setters only forward to the competenceSearch_ ones, so both prefixes fill
    // the same fields.
    setCompetenceSearch_text(text);
  }
  
  /**
   * @see #setCompetenceSearch_usage
   */
  public void setDirectoryApp_usage(String usage) {
    setCompetenceSearch_usage(usage);
  }
  
  /**
   * @see #setCompetenceSearch_sort
   */
  public void setDirectoryApp_sort(String sort) {
    setCompetenceSearch_sort(sort);
  }
  
  /**
   * @see #setCompetenceSearch_reverse
   */
  public void setDirectoryApp_reverse(boolean reverse) {
    setCompetenceSearch_reverse(reverse);
  }
  
  /**
   * @see #setCompetenceSearch_start
   */
  public void setDirectoryApp_start(int start) {
    setCompetenceSearch_start(start);
  }
  
  /**
   * @see #setCompetenceSearch_pageSize
   */
  public void setDirectoryApp_pageSize(int pageSize) {
    setCompetenceSearch_pageSize(pageSize);
  }

  /**
   * @see #setCompetenceSearch_pagerAll
   */
  public void setDirectoryApp_pagerAll(boolean pagerAll) {
    setCompetenceSearch_pagerAll(pagerAll);
  }
  
  /* ********************************
   * Directory department & Workspace
   *********************************/
  
  public void setDirectoryApp_department(String groupId) {
    this.departmentGroupId = groupId;
  }
  
  /**
   * @return the available department if configured
   */
  public Group getAvailableDepartment() {
    // Looked up on every call. It may be null when no department id was set.
    return channel.getGroup(departmentGroupId);
  }
  
  public void setDirectoryApp_workspaces(String...wsIds) {
    this.directoryWorkspaces = JcmsUtil.idCollectionToDataHashSet(Util.getHashSet(wsIds), Workspace.class);
  }
  
  public Collection<Workspace> getAvailableDirectoryWorkspaces() {
    return directoryWorkspaces;
  }
  
  /**
   * Comparator that lists categories having children last
   */
  private Comparator<? super Category> getChildrenLastComparator(){
    if(null == childrenLastComparator) {
      // Looked up lazily once, then reused for every TreeSet this handler builds.
      childrenLastComparator = ComparatorManager.getComparator(Category.class, "childrenLast");
    }
    return childrenLastComparator;
  }
}
