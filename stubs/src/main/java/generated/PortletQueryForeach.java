// Stand-in for the host's generated PortletQueryForeach (not in the repo): a portlet listing the results of its queries.
package generated;

public class PortletQueryForeach extends AbstractPortletSkinable {

  protected String[] queries;
  protected String refineQueries;

  public PortletQueryForeach() {
  }

  public PortletQueryForeach(PortletQueryForeach other) {
    super(other);
    queries = other.queries;
    refineQueries = other.refineQueries;
    pageSizes = other.pageSizes;
    maxResults = other.maxResults;
    searchInDB = other.searchInDB;
    skipFirstResults = other.skipFirstResults;
    displayMode = other.displayMode;
    publications = other.publications;
    firstPublications = other.firstPublications;
    orderBy = other.orderBy;
    showPager = other.showPager;
  }

  public String[] getQueries() {
    return queries;
  }

  public void setQueries(String[] queries) {
    this.queries = queries;
  }

  public String getRefineQueries() {
    return refineQueries;
  }

  public void setRefineQueries(String refineQueries) {
    this.refineQueries = refineQueries;
  }

  // ---- Paging, order and display settings (used by the smartphone plug-in)

  protected int[] pageSizes;
  protected int maxResults = 10;
  protected boolean searchInDB;
  protected int skipFirstResults;
  protected String displayMode;
  protected com.daldator.jcms.Publication[] publications;
  protected com.daldator.jcms.Content[] firstPublications;
  protected String orderBy;
  protected String showPager;

  /** The page sizes the reader can choose; the first is the default. */
  public int[] getPageSizes() {
    return pageSizes;
  }

  public void setPageSizes(int[] pageSizes) {
    this.pageSizes = pageSizes;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }

  public boolean getSearchInDB() {
    return searchInDB;
  }

  public void setSearchInDB(boolean searchInDB) {
    this.searchInDB = searchInDB;
  }

  /** How many of the first results are left out. */
  public int getSkipFirstResults() {
    return skipFirstResults;
  }

  public void setSkipFirstResults(int skipFirstResults) {
    this.skipFirstResults = skipFirstResults;
  }

  /** "dynamicPubList" lists the queries' results, else the chosen publications. */
  public String getDisplayMode() {
    return displayMode;
  }

  public void setDisplayMode(String displayMode) {
    this.displayMode = displayMode;
  }

  /** The chosen publications. */
  public com.daldator.jcms.Publication[] getPublications() {
    return publications;
  }

  public void setPublications(com.daldator.jcms.Publication[] publications) {
    this.publications = publications;
  }

  /** The contents always listed first. */
  public com.daldator.jcms.Content[] getFirstPublications() {
    return firstPublications;
  }

  public void setFirstPublications(com.daldator.jcms.Content[] firstPublications) {
    this.firstPublications = firstPublications;
  }

  /** The property the results are sorted by ("Random" shuffles them). */
  public String getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  /** "Yes" pages, "ShowMore" adds a show-more link, "Link" links to the rest. */
  public String getShowPager() {
    return showPager;
  }

  public void setShowPager(String showPager) {
    this.showPager = showPager;
  }
}
