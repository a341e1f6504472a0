// Stand-in for the host's PublicationCriteria (not in the repo): builds a Hibernate Criteria over a database
// publication class from the criteria that are set.
package com.daldator.jcms.db;

import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class PublicationCriteria {

  private final Class<?> clazz;
  private Set<Category> categorySet;
  private Criterion customCriterion;

  public PublicationCriteria(Class<?> clazz) {
    this.clazz = clazz;
  }

  public void setCategorySet(Set<Category> categorySet) {
    this.categorySet = categorySet;
  }

  public void setCustomCriterion(Criterion customCriterion) {
    this.customCriterion = customCriterion;
  }

  /** The criteria; with a category set, only the rows whose publication has one of these categories. */
  public Criteria buildCriteria(boolean cacheable) {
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
      criteria.add(ids.isEmpty() ? Restrictions.isNull("id") : Restrictions.in("id", ids));
    }
    return criteria;
  }
}
