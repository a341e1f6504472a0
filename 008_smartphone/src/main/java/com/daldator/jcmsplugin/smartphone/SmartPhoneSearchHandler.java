/*
 * Runs a text search for the smartphone display over publications, members or both, depending on
 * the active tab. performSearch copies searchTab into currentTab and then calls search, which
 * exits early on empty text. Publication queries come either from the configured search portlet's
 * stored query or from defaults built out of the paging, workspace and type fields. Member queries
 * go through AllMemberQueryHandler. The result fields stay null until a search runs, and the
 * display, count and no-result methods read them afterwards.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcmsplugin.smartphone.slick.SlickConfiguration;
import com.daldator.jcmsplugin.smartphone.slick.SlickManager;
import com.daldator.util.Util;

import generated.PortletSearch;

import java.util.List;
import java.util.Set;

public class SmartPhoneSearchHandler extends JcmsFormHandler {


  protected String text = "";

  protected String sort = "mdate";

  /**
   * Page size for the default publication query; it is not applied when a search portlet
   * configuration exists.
   */
  protected int max = SmartPhoneManager.getInstance().getDefaultPageSize();

  protected int skip = 0;

  private QueryResultSet qrs = null;

  private Set<Publication> resultSet = null;

  private List<Member> members = null;

  // put workspace search
  protected String workspaceId = null;

  protected String type = null;

  protected QueryHandler qh = null;

  private String searchTab = null;

  /**
   * "all" by default, so a request with no tab runs both the publication and member searches.
   */
  private String currentTab = "all";

  private boolean globalSearch = false;

  /**
   * searchTab only overrides currentTab when it is non-empty, so a value passed through
   * setCurrentTab is kept otherwise.
   */
  public boolean performSearch() {
    if(Util.notEmpty(searchTab)) {
      currentTab = searchTab;
    }
    return search();
  }

  /**
   * Search handler.
   *
   * @return true for a successful performSearch
   */
  private boolean search() {
    // Empty text returns false without running any query, so the result fields keep their previous
    // values (null on a new handler).
    if (Util.isEmpty(text)) {
      return false;
    }

    // Tab rules: "members" runs only the member search, "publications" runs only the publication
    // search, and "all" or any other value runs both.
    if (!isTabActive("members")) {
      searchPublications();
    }
    if (!isTabActive("publications")) {
      searchMembers();
    }
    return true;
  }

  public String getNoResultMessage(String lang) {
    // A message is returned only when both result collections are empty; for a tab other than the
    // three named ones it stays null.
    if (Util.isEmpty(resultSet) && Util.isEmpty(members)) {
      if (isTabActive("members")) {
        return JcmsUtil.glp(lang, "jcmsplugin.smartphone.service.search.members.no-result");
      } else if (isTabActive("publications")) {
        return JcmsUtil.glp(lang, "jcmsplugin.smartphone.service.search.publications.no-result");
      } else if (isTabActive("all")) {
        return JcmsUtil.glp(lang, "jcmsplugin.smartphone.service.search.no-result");
      }
    }
    return null;
  }
  
  public String getSlickConfiguration() {
    SlickConfiguration config = new SlickConfiguration();
    config.setArrows(false);
    config.setSlidesToShow(2);
    config.setSlidesToScroll(2);
    config.setCenterMode(false);
    config.setInfinite(true);
    
    return SlickManager.getInstance().getJsonSlickConfiguration(config);
  }
  

  public boolean displayMembers() {
    // The && binds before the ||: members show on the "all" tab only on the first page (skip 0),
    // or on any page of the "members" tab, and only when the list is non-empty.
    if ((isTabActive("all") && skip == 0 || isTabActive("members")) && Util.notEmpty(getMembers())) {
      return true;
    }

    return false;
  }

  public boolean displayPublications() {
    // Publications are shown on every tab except "members", even when there are no results.
    if (!isTabActive("members")) {
      return true;
    }
    return false;
  }

  private boolean searchMembers() {
    AllMemberQueryHandler qhm = new AllMemberQueryHandler();
    qhm.setText(getAvailableText());
    qhm.setLoggedMember(getLoggedMember());
    // Tags the query as coming from the smartphone search service.
    qhm.setAttribute("jcmsplugin.smartphone.search-service.query", Boolean.TRUE);
    
    qhm.setEnabled(true);
    members = JcmsUtil.idCollectionToDataList(qhm.getIdResultList(), Member.class);
    return true;
  }

  public boolean isTabActive(String tab) {
    return tab.equals(currentTab);
  }

  private boolean searchPublications() {

    // Get portlet configuration
    PortletSearch ps = SmartPhoneManager.getInstance().getPortletSearch();

    // When a search portlet is configured, its stored query seeds the handler; otherwise an empty
    // QueryHandler is used.
    qh = (ps != null ? new QueryHandler(ps.getQuery()) : new QueryHandler());
    qh.setAttribute("jcmsplugin.smartphone.search-service.query", Boolean.TRUE);

    if (Util.notEmpty(getAvailableText())) { // DEFAULT_MODE
      qh.setText(getAvailableText());
    }
    qh.setLoggedMember(getLoggedMember());

    // Paging, database search, workspace and type restrictions apply only without a portlet
    // configuration; with one, skip, max, type and workspaceId are ignored.
    if (ps == null) { // DISPLAY ALL
      qh.setStart(skip);
      qh.setPageSize(max);
      qh.setSearchInDB(true);
      
      // Set Workspace
      if (Util.notEmpty(workspaceId) && !isGlobalSearch()) {
        qh.setWorkspace(channel.getWorkspace(workspaceId));
      }
      
      String[] types = null;
      // A single requested type still passes through filterSearcheableTypes, so a type that is not
      // searchable can be removed from the query.
      if (Util.notEmpty(type)) {
        types = new String[] { type };
      } else {
        types = SmartPhoneManager.getInstance().getSearchableTypesStringArray();
      }
      String[] searchableTypes = SmartPhoneManager.getInstance().filterSearcheableTypes(types);
      qh.setTypes(searchableTypes);

    } else {
      // "all" is given as the fallback mode when the portlet has no searchWith value.
      qh.setMode(Util.getString(ps.getSearchWith(), "all"));
      qh.setCatName(Util.arrayContains(ps.getSearchIn(), "catName"));
      qh.setSearchInFiles(Util.arrayContains(ps.getSearchIn(), "searchInFiles"));
    }
    
    qrs = qh.getResultSet();
    // Results are sorted on the sort field, "mdate" unless set otherwise.
    resultSet = qrs.getAsSortedSet(Publication.class, sort, false);
    return true;
  }

  public QueryHandler getQueryHandler() {
    return qh;
  }

  public Set<Publication> getResultSet() {
    return resultSet;
  }

  public int getResultSize() {
    // Before any publication search has run, qrs is null and the size is reported as 0.
    if (qrs == null) {
      return 0;
    }
    return qrs.getResultSize();
  }

  public void setSkip(int skip) {
    this.skip = skip;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getAvailableType() {
    return type;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getAvailableText() {
    return text;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public String getAvailableSort() {
    return sort;
  }

  public List<Member> getMembers() {
    return members;
  }

  /**
   * Getter on the field {@code searchTab}.
   * 
   * @return the searchTab
   */
  public String getSearchTab() {
    return searchTab;
  }

  /**
   * Setter on the field {@code searchTab}.
   * 
   * @param searchTab the searchTab to set
   */
  public void setSearchTab(String searchTab) {
    this.searchTab = searchTab;
  }

  /**
   * Getter on the field {@code currentTab}.
   * 
   * @return the currentTab
   */
  public String getCurrentTab() {
    return currentTab;
  }

  /**
   * Setter on the field {@code currentTab}.
   * 
   * @param currentTab the currentTab to set
   */
  public void setCurrentTab(String currentTab) {
    this.currentTab = currentTab;
  }

  /**
   * Indicate that we want a search on the whole website
   * @return {@code true} if we want a search on the whole website, {@code false} otherwise
   */
  public boolean isGlobalSearch() {
    return globalSearch;
  }

  /**
   * Indicate whether we want a search on the whole website
   * @param globalSearch {@code true} to search on the whole website, {@code false} otherwise
   */
  public void setGlobalSearch(boolean globalSearch) {
    this.globalSearch = globalSearch;
  }

} // End class
