// Stand-in for the host's PublicationCriteria (not in the repo): builds a Hibernate Criteria over a database
// publication class from the criteria that are set: a custom criterion and categories in the database query;
// the query handler's criteria (QueryHandler.matches), the states and the member's read rights by selecting
// the ids of the rows that pass them. It also holds the order and the page HibernateUtil.queryPublication uses.
package com.daldator.jcms.db;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.QueryHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;

public class PublicationCriteria {

  private final Class<?> clazz;
  private final QueryHandler queryHandler;
  private Set<Category> categorySet;
  private Criterion customCriterion;
  private Member member;
  private boolean checkReadRights;
  private int[] pstatusArray;
  private boolean includePstatus = true;
  private boolean searchInAttachWS;
  private String order;
  private boolean ascendingOrder;
  private int firstResult;
  private int maxResults;

  public PublicationCriteria(Class<?> clazz) {
    this(clazz, null);
  }

  /** The criteria of the query handler: its states, workspace, text, categories, reader, sort and page. */
  public PublicationCriteria(Class<?> clazz, QueryHandler queryHandler) {
    this.clazz = clazz;
    this.queryHandler = queryHandler;
    if (queryHandler != null) {
      this.order = queryHandler.getSort();
      this.firstResult = queryHandler.getStart();
      this.maxResults = queryHandler.isPagerAll() ? 0 : queryHandler.getPageSize();
    }
  }

  public void setCategorySet(Set<Category> categorySet) {
    this.categorySet = categorySet;
  }

  public void setCustomCriterion(Criterion customCriterion) {
    this.customCriterion = customCriterion;
  }

  /** The member whose read rights are checked (setCheckReadRights). */
  public void setMember(Member member) {
    this.member = member;
  }

  public void setCheckReadRights(boolean checkReadRights) {
    this.checkReadRights = checkReadRights;
  }

  /** The states to include (or, with setIncludePstatus(false), to exclude). */
  public void setPstatusArray(int[] pstatusArray) {
    this.pstatusArray = pstatusArray;
  }

  public void setIncludePstatus(boolean includePstatus) {
    this.includePstatus = includePstatus;
  }

  /** The query handler's workspace also selects the publications attached to it. */
  public void setSearchInAttachWS(boolean searchInAttachWS) {
    this.searchInAttachWS = searchInAttachWS;
  }

  /** The field to sort on. */
  public void setOrder(String order) {
    this.order = order;
  }

  public String getOrder() {
    return order;
  }

  public void setAscendingOrder(boolean ascendingOrder) {
    this.ascendingOrder = ascendingOrder;
  }

  /** Ascending as set; with a query handler, dates newest first unless reversed. */
  public boolean isAscendingOrder() {
    return queryHandler == null ? ascendingOrder : queryHandler.isReverse();
  }

  public void setFirstResult(int firstResult) {
    this.firstResult = firstResult;
  }

  public int getFirstResult() {
    return firstResult;
  }

  /** The page size; 0 for all. */
  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }

  public int getMaxResults() {
    return maxResults;
  }

  /** Whether the publication passes the criteria checked outside the database. */
  private boolean accept(Publication pub) {
    if (queryHandler != null && !queryHandler.matches(pub, searchInAttachWS)) {
      return false;
    }
    if (pstatusArray != null) {
      boolean in = false;
      for (int pstatus : pstatusArray) {
        in |= pub.getPstatus() == pstatus;
      }
      if (in != includePstatus) {
        return false;
      }
    }
    return !checkReadRights || pub.canBeReadBy(member);
  }

  private Criteria baseCriteria(boolean cacheable) {
    Criteria criteria = HibernateUtil.getSession().createCriteria(clazz).setCacheable(cacheable);
    if (customCriterion != null) {
      criteria.add(customCriterion);
    }
    if (categorySet != null) {
      List<String> ids = new ArrayList<String>();
      for (Object o : HibernateUtil.queryAll(clazz)) {
        if (!Collections.disjoint(((Publication) o).getCategorySet(), categorySet)) {
          ids.add(((Publication) o).getId());
        }
      }
      criteria.add(HibernateUtil.buildInCriterion("id", ids));
    }
    return criteria;
  }

  /**
   * The criteria; with a category set, only the rows whose publication has one of these categories; with a
   * query handler, states or read rights to check, only the rows whose publication passes them.
   */
  public Criteria buildCriteria(boolean cacheable) {
    Criteria criteria = baseCriteria(cacheable);
    if (queryHandler == null && pstatusArray == null && !checkReadRights) {
      return criteria;
    }
    List<String> ids = new ArrayList<String>();
    for (Object o : criteria.list()) {
      if (accept((Publication) o)) {
        ids.add(((Publication) o).getId());
      }
    }
    return HibernateUtil.getSession().createCriteria(clazz).setCacheable(cacheable).add(HibernateUtil.buildInCriterion("id", ids));
  }

  public Class<?> getPubClass() {
    return clazz;
  }

  public Member getMember() {
    return member;
  }

  /** The workspace of the query handler, when it has one. */
  public String getWorkspaceId() {
    return queryHandler == null || queryHandler.getQueryWorkspace() == null ? null : queryHandler.getQueryWorkspace().getId();
  }
}
