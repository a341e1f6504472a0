// Stand-in for the host's QueryHandler (not in the repo): selects the publications the reader can read,
// from the store and through Hibernate, by the criteria set (types, pstatus, workspace, text, authors, dates).
package com.daldator.jcms.handler;

import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryFilter;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryHandler extends JcmsFormHandler {

  private String[] types;
  private boolean ignoreDefaultTypes;
  private String dateType = "cdate";
  private String sort = "cdate";
  private Workspace queryWorkspace;
  private String[] pstatus = { "0" };
  private String text;
  private String[] mids;
  private Date beginDate;
  private Date endDate;
  private String queryString;
  private boolean checkPstatus = true;
  private boolean pstatusSet;
  private String[] cids;
  private boolean reverse;
  private int start;
  private int pageSize = 10;
  private boolean pagerAll;

  public QueryHandler() {
  }

  /** A query made from a query string (text, types, pstatus and mids parameters, URL-encoded). */
  public QueryHandler(String qs) {
    this.queryString = qs;
    Map<String, String[]> params = URLUtils.parseUrlQueryString("?" + (qs == null ? "" : qs));
    String[] texts = params.get("text");
    text = texts == null ? null : texts[texts.length - 1];
    types = params.get("types");
    pstatus = params.getOrDefault("pstatus", pstatus);
    mids = params.get("mids");
  }

  /** The query string the query was made from, else one built from its text and types. */
  public String getQueryString() {
    if (queryString != null) {
      return queryString;
    }
    List<String> pairs = new ArrayList<String>();
    if (Util.notEmpty(text)) {
      pairs.add("text=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
    }
    for (String type : types == null ? new String[0] : types) {
      pairs.add("types=" + URLEncoder.encode(type, StandardCharsets.UTF_8));
    }
    return Util.join(pairs, "&");
  }

  /** What the query looks for: its text, else its types. */
  public String getDescription(String lang) {
    return Util.notEmpty(text) ? text : Util.join(types, ", ");
  }

  /** An attribute of the page the query runs in (e.g. jcms.live-search, set by the live search). */
  public Object getAttribute(String name) {
    if (attributes.containsKey(name)) {
      return attributes.get(name);
    }
    return request == null ? null : request.getAttribute(name);
  }

  public void setTypes(String[] types) {
    this.types = types;
  }

  public void setIgnoreDefaultTypes(boolean ignoreDefaultTypes) {
    this.ignoreDefaultTypes = ignoreDefaultTypes;
  }

  public void setDateType(String dateType) {
    this.dateType = dateType;
  }

  public String getSort() {
    return sort;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  /** Limits the query to this workspace. */
  public void setWorkspace(Workspace workspace) {
    this.queryWorkspace = workspace;
  }

  public void setPstatus(String[] pstatus) {
    this.pstatus = pstatus;
    this.pstatusSet = true;
  }

  /** When false, the states are not checked unless some are set (setPstatus). */
  public void setCheckPstatus(boolean checkPstatus) {
    this.checkPstatus = checkPstatus;
  }

  /** Only the publications in one of these categories or below. */
  public void setCids(String[] cids) {
    this.cids = cids;
  }

  /** The stand-in always searches the database too. */
  public void setSearchInDB(boolean searchInDB) {
  }

  /** Reverses the order of the sort (dates: newest first, reversed oldest first). */
  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  public boolean isReverse() {
    return reverse;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public int getStart() {
    return start;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  /** All the results in one page. */
  public void setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }

  public boolean isPagerAll() {
    return pagerAll;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String[] getMids() {
    return mids;
  }

  public void setMids(String[] mids) {
    this.mids = mids;
  }

  public Date getBeginDate() {
    return beginDate;
  }

  public void setBeginDate(Date beginDate) {
    this.beginDate = beginDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  private List<Class<?>> getTypeClasses() {
    List<Class<?>> list = new ArrayList<Class<?>>();
    for (String name : types == null ? new String[0] : types) {
      try {
        list.add(channel.getClass(name));
      } catch (ClassNotFoundException ex) {
        // an unknown type selects nothing
      }
    }
    if (list.isEmpty() && !ignoreDefaultTypes) {
      list.add(Publication.class);
    }
    return list;
  }

  private boolean matches(Publication pub) {
    return matches(pub, false);
  }

  /** Whether the publication answers the query (in the workspace, or one it is attached to when searchInAttachWS). */
  public boolean matches(Publication pub, boolean searchInAttachWS) {
    if ((checkPstatus || pstatusSet) && Util.notEmpty(pstatus) && !Arrays.asList(pstatus).contains(String.valueOf(pub.getPstatus()))) {
      return false;
    }
    if (queryWorkspace != null && !queryWorkspace.equals(pub.getWorkspace())
        && !(searchInAttachWS && pub.getAttachWorkspaceSet().contains(queryWorkspace))) {
      return false;
    }
    if (Util.notEmpty(cids) && !inCategories(pub)) {
      return false;
    }
    if (Util.notEmpty(text) && !matchesText(pub)) {
      return false;
    }
    if (isTypeOff(pub)) {
      return false;
    }
    if (Util.notEmpty(mids) && !Arrays.asList(mids).contains(pub.getAuthorId())) {
      return false;
    }
    if (beginDate != null || endDate != null) {
      Date date = getDate(pub);
      if (date == null || (beginDate != null && date.before(beginDate)) || (endDate != null && date.after(endDate))) {
        return false;
      }
    }
    return pub.canBeReadBy(loggedMember);
  }

  private boolean inCategories(Publication pub) {
    for (com.daldator.jcms.Category cat : pub.getCategorySet()) {
      for (com.daldator.jcms.Category c = cat; c != null; c = exactCat ? null : c.getParent()) {
        if (Arrays.asList(cids).contains(c.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  private Date getDate(Publication pub) {
    try {
      return (Date) pub.getFieldValue(dateType);
    } catch (NoSuchFieldException ex) {
      return null;
    }
  }

  /** The publications found, then kept by each query filter the descriptors declare (queryfilter), in order. */
  public QueryResultSet getResultSet() {
    QueryResultSet result = new QueryResultSet();
    for (Class<?> clazz : getTypeClasses()) {
      List<Object> found = new ArrayList<Object>(channel.getDataSet(clazz));
      found.addAll(HibernateUtil.queryAll(clazz));
      if (dataSet != null) {
        found.retainAll(dataSet);
      }
      for (Object o : found) {
        if (o instanceof Publication && matches((Publication) o)) {
          result.add((Publication) o);
        }
      }
    }
    Map<String, Object> extraParams = new HashMap<String, Object>();
    for (QueryFilter filter : PluginManager.getPluginManager().getComponents("queryfilter", QueryFilter.class)) {
      result = filter.filterResultSet(this, result, extraParams);
    }
    return result;
  }

  // ---- Used by the smartphone plug-in

  private final Map<String, Object> attributes = new HashMap<String, Object>();
  private boolean exactCat;
  private String[] searchedFields;
  private String[] typesOff;
  private String mode = "all";
  private boolean catName;

  /** A query made from a query string, for the page of the request. */
  public QueryHandler(String qs, javax.servlet.http.HttpServletRequest request) {
    this(qs);
    this.request = request;
  }

  /** An attribute of this query (the query filters read it); it hides the page's attribute of that name. */
  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /** Only the publications in one of the categories themselves, not below. */
  public void setExactCat(boolean exactCat) {
    this.exactCat = exactCat;
  }

  /** The fields the text is searched in (the title when none). */
  public void setSearchedFields(String[] searchedFields) {
    this.searchedFields = searchedFields;
  }

  /** Types left out of the results (empty names are ignored). */
  public void setTypesOff(String[] typesOff) {
    this.typesOff = typesOff;
  }

  /** How the words of the text match: "all" of them (default), "any" of them, or the "exact" text. */
  public void setMode(String mode) {
    this.mode = mode;
  }

  /** The text is searched in the names of the publication's categories too. */
  public void setCatName(boolean catName) {
    this.catName = catName;
  }

  /** The stand-in indexes no file content: files are searched by their publication's fields only. */
  public void setSearchInFiles(boolean searchInFiles) {
  }

  private boolean isTypeOff(Publication pub) {
    for (String name : typesOff == null ? new String[0] : typesOff) {
      try {
        if (Util.notEmpty(name) && channel.getClass(name).isInstance(pub)) {
          return true;
        }
      } catch (ClassNotFoundException ex) {
        // an unknown type leaves nothing out
      }
    }
    return false;
  }

  private boolean matchesText(Publication pub) {
    StringBuilder sb = new StringBuilder();
    for (String field : Util.isEmpty(searchedFields) ? new String[] { "title" } : searchedFields) {
      try {
        Object value = "title".equals(field) ? pub.getTitle(userLang) : pub.getFieldValue(field);
        sb.append(' ').append(value == null ? "" : value);
      } catch (NoSuchFieldException ex) {
        // a field the type lacks holds no text
      }
    }
    if (catName) {
      for (com.daldator.jcms.Category cat : pub.getCategorySet()) {
        sb.append(' ').append(cat.getName(userLang));
      }
    }
    String content = Util.unaccentuate(sb.toString()).toLowerCase();
    String t = Util.unaccentuate(text).toLowerCase().trim();
    if ("exact".equals(mode)) {
      return content.contains(t);
    }
    boolean any = "any".equals(mode);
    for (String word : t.split("\\s+")) {
      boolean found = content.contains(word);
      if (any && found) {
        return true;
      }
      if (!any && !found) {
        return false;
      }
    }
    return !any;
  }

  /** The nearest class every handler's types extend (Publication when they have none in common). */
  public static Class<? extends Publication> getTypesCommonSuperClass(QueryHandler[] handlers) {
    Class<?> common = null;
    for (QueryHandler qh : handlers) {
      for (Class<?> type : qh.getTypeClasses()) {
        if (common == null) {
          common = type;
        }
        while (!common.isAssignableFrom(type)) {
          common = common.getSuperclass();
        }
      }
    }
    return common == null || !Publication.class.isAssignableFrom(common) ? Publication.class : common.asSubclass(Publication.class);
  }

  private java.util.Set<?> dataSet;

  /** Limits the query to the data of the set. */
  public void setDataSet(java.util.Set<?> dataSet) {
    this.dataSet = dataSet;
  }

  /** The workspace the query is limited to. */
  public Workspace getQueryWorkspace() {
    return queryWorkspace;
  }
}
