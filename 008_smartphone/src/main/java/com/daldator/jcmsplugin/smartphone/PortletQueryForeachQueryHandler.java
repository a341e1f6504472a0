package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Content;
import com.daldator.jcms.PagerParams;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.util.Util;

import generated.PortletQueryForeach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Query handler of the portlet query foreach page
 */
public class PortletQueryForeachQueryHandler extends QueryHandler {

  /**
   * The default portlet page size
   */
  private static final int DEFAULT_PQF_PAGE_SIZE = 5;

  /**
   * The pager used by the portlet
   */
  protected PagerParams pager = new PagerParams();

  private static final String SKIP_DISPLAYED_PUBLICATIONS_FIELD_NAME = "skipDisplayedPublications";

  private static final String DISPLAYED_PUBLICATIONS_ATTR = "portalManager.displayedPublicationsSet";

  private boolean showMore;

  /**
   * @return the pager used by the portlet
   */
  public PagerParams getPager() {
    return pager;
  }

  private PortletQueryForeach pqf;

  /**
   * @return the current portlet query foreach
   */
  public PortletQueryForeach getAvailablePqf() {
    return pqf;
  }

  /**
   * Sets the value of the pqf field.
   *
   * @param pqf the new current pqf
   */
  public void setPqf(PortletQueryForeach pqf) {
    this.pqf = pqf;
  }

  /**
   * Sets the value of the pqf field from the id.
   *
   * @param id the id of the portlet query foreach to use
   */
  public void setPqfId(String id) {
    pqf = (PortletQueryForeach) channel.getData(PortletQueryForeach.class, id);
  }

  /**
   * @return the max number of results to display for the portlet
   */
  public int getMaxResults() {
    // The first configured page size takes precedence over maxResults.
    if (pqf.getPageSizes() != null && pqf.getPageSizes().length > 0) {
      return pqf.getPageSizes()[0];
    }
    return pqf.getMaxResults();
  }

  // OUT ============================================================

  private PortletQueryForeachPageResult pageResult = null;

  private boolean isPageResultInitialized = false;

  @Override
  protected void init() {
    super.init();
    pager.pageSize(getPortletPageSize());
  }

  /**
   * Build and return the page result of the portlet, with pager, first
   * publications, publications to skip and random order.
   * @return the page result of the portlet or {@code null} if there are no publications or queries
   */
  public PortletQueryForeachPageResult getPageResult() {
    // The result is built once and cached for this handler. Later calls return it even if the
    // pager or pqf changes.
    if (isPageResultInitialized) {
      return pageResult;
    }

    Set<QueryHandler> qhs = new LinkedHashSet<>();

    // Natural ordering. Several queries returning the same publication collapse into one entry.
    Collection<Publication> rs = new TreeSet<>();
    Class<? extends Publication> rsc = Publication.class;

    getPortletPageSize();
    int start = getPager().getStart();
    boolean searchInDB = pqf.getSearchInDB();
    int mutualSkip = pqf.getSkipFirstResults();
    boolean useDynamic = "dynamicPubList".equals(pqf.getDisplayMode());
    int qhResultSize = 0;

    if (!useDynamic) {
      // Manual Published mode

      if (Util.isEmpty(pqf.getPublications())) {
        return null;
      }

      for (Publication pub : pqf.getPublications()) {
        if (pub.canBeReadBy(loggedMember)) {
          rs.add(pub);
        }
        qhResultSize = rs.size();
      }

    } else {
      // Dynamic mode

      String[] queries = pqf.getQueries();
      if (Util.isEmpty(queries)) {
        return null;
      }

      for (String query : queries) {

        if (Util.isEmpty(query)) {
          continue;
        }
        
        QueryHandler qh = new QueryHandler(query, request);
        qh.setAttribute("jcmsplugin.smartphone.news-query", true);
        qh.setSearchInDB(searchInDB);
        qh.setLoggedMember(getLoggedMember());
        qh.setRequest(getRequest());
        qh.setResponse(getResponse());
        qh.setTypesOff(new String[] {""});

        if ("CurrentWS".equals(pqf.getRefineQueries())) {
          qh.setWorkspace(getWorkspace());
        }

        // Process pagination at query result final step
        if (mutualSkip > 0) {
          qh.setStart(mutualSkip);
        } else {
          qh.setStart(0);
        }
        // Each query skips the configured first results itself and fetches up to 1000. Paging is
        // applied only after merging, sorting and injecting first publications, so anything past
        // 1000 per query is never shown.
        qh.setPageSize(1000);

        String orderBy = pqf.getOrderBy();
        if (Util.notEmpty(orderBy)) {
          qh.setSort(orderBy);
        }
        qhs.add(qh);
      }

      if (Util.isEmpty(qhs)) {
        isPageResultInitialized = true;
        return null;
      }

      for (QueryHandler qh : qhs) {
        QueryResultSet qrs = qh.getResultSet();

        // A single query keeps its own result set and order. Several queries are merged and their
        // sizes summed. For example, 3 and 4 results with one shared publication give a total of 7
        // but only 6 entries.
        if (qhs.size() == 1) {
          rs = qrs;
          qhResultSize = qrs.getResultSize();
        } else {
          rs.addAll(qrs);
          qhResultSize += qrs.getResultSize();
        }
        QueryHandler[] qhsTab = qhs.toArray(new QueryHandler[qhs.size()]);
        // The comparator is chosen for the common supertype of all queried types.
        rsc = QueryHandler.getTypesCommonSuperClass(qhsTab);
      }
    }

    boolean isCountField = false;
    if ("Random".equalsIgnoreCase(pqf.getOrderBy())) {
      List<Publication> tmp = new ArrayList<>();
      tmp.addAll(rs);
      Collections.shuffle(tmp);
      Set<Publication> rsSet = new LinkedHashSet<>(tmp);
      rs = rsSet;
    } else {
      Comparator<Publication> comp = ComparatorManager.getComparator(rsc, pqf.getOrderBy(), isCountField);
      // Without a comparator for this order, the current order is kept.
      if (comp != null) {
        Set<Publication> rsSet = new TreeSet<>(comp);
        rsSet.addAll(rs);
        rs = rsSet;
      }
    }

    // Readable, visible first publications go to the top, in configured order. They are removed
    // from the rest so they do not appear twice.
    Content[] firstPubs = pqf.getFirstPublications();
    if (Util.notEmpty(firstPubs)) {
      int filteredFirst = 0;
      List<Publication> tmp = new ArrayList<>();
      for (int i= 0; i < firstPubs.length; i++ ) {
        Content pub = firstPubs[i];
        if (pub == null || !pub.canBeReadBy(loggedMember) || !pub.isInVisibleState()) {
          continue;
        }
        tmp.add(pub);
        filteredFirst++;
      }
      if (Util.notEmpty(rs)) {
        rs.removeAll(tmp);
        tmp.addAll(rs);
      }
      rs = tmp;
      if (filteredFirst != 0) {
        // The forced start is shifted by the number of injected publications. For example, a
        // forced start of 5 with 2 first publications becomes 7.
        String startKey = "pager.forced-param." + PortalManager.getActionParam(pqf, "start");
        int forcedStart = Util.toInt(request.getAttribute(startKey), -1);
        if (forcedStart != -1) {
          request.setAttribute(startKey, String.valueOf(forcedStart + filteredFirst));
        }
      }
    }

    List<Publication> all = new ArrayList<>(rs);
    int portletResultSize = qhResultSize - pqf.getSkipFirstResults();
    portletResultSize = portletResultSize > 0 ? portletResultSize : 0;

    try {
      // A pqf type without this boolean field throws NoSuchFieldException, and filtering is then
      // silently skipped.
      if (getAvailablePqf().getBooleanFieldValue(SKIP_DISPLAYED_PUBLICATIONS_FIELD_NAME) && Util.notEmpty(all)) {
        Set<Publication> skipSet = getDisplayedPublicationSet();
        if (Util.notEmpty(skipSet)) {
          all.removeAll(skipSet);
        }
      }
    } catch (NoSuchFieldException e) { // the pqf has no skipDisplayedPublications field
    }

    // The page end is clamped to the filtered size. For example, start 10, page size 5 and 12
    // entries give entries 10 to 11. Start is clamped to the same range for subList.
    int total = Util.getSize(all);
    start = Math.max(0, Math.min(start, total));
    int end = start;
    end += getPortletPageSize();
    if (end > total) end = total;
    // The reported total is the query result size less the skipped first results, not the filtered list size.
    PortletQueryForeachPageResult pqfpr = new PortletQueryForeachPageResult(portletResultSize, all.subList(start, end));

    // Add pub to skip manager
    for (Publication pub : pqfpr.getResultList()) {
      addDisplayedPublication(pub);
    }

    isPageResultInitialized = true;
    pageResult = pqfpr;
    return pqfpr;
  }

  public int getPortletPageSize() {
    if (Util.notEmpty(getAvailablePqf().getPageSizes())) {
      return getAvailablePqf().getPageSizes()[0];
    } else {
      return getMaxResults();
    }
  }

  /**
   * Return the displayed publications.
   * @return the displayed publications
   */
  private Set<Publication> getDisplayedPublicationSet() {
    // A request-scoped set shared by every portlet handled in the request. It is null until
    // something is added.
    return (Set<Publication>) getRequest().getAttribute(DISPLAYED_PUBLICATIONS_ATTR);
  }

  /**
   * Add a publication to the displayed publications.
   * @param pub a publication
   */
  private void addDisplayedPublication(Publication pub) {
    if (pub == null) return;
    Set<Publication> set = getDisplayedPublicationSet();
    if (set == null) {
      set = new HashSet<>();
      request.setAttribute(DISPLAYED_PUBLICATIONS_ATTR, set);
    }

    set.add(pub);
  }

  /**
   * Sets the portlet pager start page.
   *
   * @param s the pager start
   */
  public void setPortletPager_start(String s) {
    // A non-numeric start resets the pager to the first result.
    try {
      pager.start(Integer.parseInt(s));
    } catch (NumberFormatException e) {
      pager.start(0);
    }
  }

  /**
   * @return the pager start
   */
  public int getStart() {
    return pager.getStart();
  }

  /**
   * Sets the portlet pager size.
   *
   * @param s an integer that represents the page size
   */
  public void setPortletPager_pageSize(String s) {
    // A non-numeric page size leaves the current size unchanged.
    try {
      pager.pageSize(Integer.parseInt(s));
    } catch (NumberFormatException e) {
    }
  }

  /**
   * @return the portlet pager page size
   */
  public int getPageSize() {
    return pager.getPageSize();
  }

  /**
   * Sets the portlet pager portlet pager value for the setting {@link PagerParams#isPagerAll()}.
   *
   * @param s the setting value
   */
  public void setPortletPager_pagerAll(String s) {
    pager.pagerAll(Util.toBoolean(s, false));
  }

  /**
   * @see PagerParams#isPagerAll()
   */
  public boolean isPagerAll() {
    return pager.isPagerAll();
  }

  public boolean isShowMore() {
    return showMore;
  }

  public void setShowMore(boolean showMore) {
    this.showMore = showMore;
  }
}
