// Stand-in for the host's QueryHandler (not in the repo): selects the publications the reader can read,
// from the store and through Hibernate, by the criteria set (types, pstatus, workspace, text, authors, dates).
package com.daldator.jcms.handler;

import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
    if (pstatus != null && !Arrays.asList(pstatus).contains(String.valueOf(pub.getPstatus()))) {
      return false;
    }
    if (queryWorkspace != null && !queryWorkspace.equals(pub.getWorkspace())) {
      return false;
    }
    if (Util.notEmpty(text) && (pub.getTitle(userLang) == null || !pub.getTitle(userLang).toLowerCase().contains(text.toLowerCase()))) {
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

  private Date getDate(Publication pub) {
    try {
      return (Date) pub.getFieldValue(dateType);
    } catch (NoSuchFieldException ex) {
      return null;
    }
  }

  public QueryResultSet getResultSet() {
    QueryResultSet result = new QueryResultSet();
    for (Class<?> clazz : getTypeClasses()) {
      List<Object> found = new ArrayList<Object>(channel.getDataSet(clazz));
      found.addAll(HibernateUtil.queryAll(clazz));
      for (Object o : found) {
        if (o instanceof Publication && matches((Publication) o)) {
          result.add((Publication) o);
        }
      }
    }
    return result;
  }
}
