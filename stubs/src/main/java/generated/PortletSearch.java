// Stand-in for the host's generated PortletSearch (not in the repo): a search box portlet.
package generated;

public class PortletSearch extends AbstractPortletSkinable {

  protected String query;
  protected String refineQueries;
  protected boolean instantSearch;

  public PortletSearch() {
  }

  public PortletSearch(PortletSearch other) {
    super(other);
    searchIn = other.searchIn;
    searchWith = other.searchWith;
    query = other.query;
    refineQueries = other.refineQueries;
    instantSearch = other.instantSearch;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getRefineQueries() {
    return refineQueries;
  }

  public void setRefineQueries(String refineQueries) {
    this.refineQueries = refineQueries;
  }

  public boolean getInstantSearch() {
    return instantSearch;
  }

  public void setInstantSearch(boolean instantSearch) {
    this.instantSearch = instantSearch;
  }

  protected String[] searchIn;
  protected String searchWith;

  /** Where the text is searched besides the fields ("catName", "searchInFiles"). */
  public String[] getSearchIn() {
    return searchIn;
  }

  public void setSearchIn(String[] searchIn) {
    this.searchIn = searchIn;
  }

  /** How the words are matched ("all", "any", "exact"...). */
  public String getSearchWith() {
    return searchWith;
  }

  public void setSearchWith(String searchWith) {
    this.searchWith = searchWith;
  }
}
