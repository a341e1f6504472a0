/*
 * Builds Hibernate criteria over IOSDownloadCode, filtering on whether dateOfUse is set, and a new
 * builder selects unused codes. Lists are ordered by cdate ascending, so first returns the oldest
 * match, while count leaves the ordering out.
 */
package com.daldator.jcmsplugin.smartphone.ios;

import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class IOSDownloadCodeQueryBuilder {

  private boolean counting = false;
  private boolean used = false;

  public IOSDownloadCodeQueryBuilder used() {
    used = true;
    return this;
  }

  public IOSDownloadCodeQueryBuilder notUsed() {
    used = false;
    return this;
  }

  /**
   * Each terminal method sets this itself, so count and list can both be called on one builder.
   */
  private IOSDownloadCodeQueryBuilder counting(boolean value) {
    counting = value;
    return this;
  }

  public Criteria build() {
    Criteria crit = HibernateUtil.createCriteria(IOSDownloadCode.class);
    addUsedCriterion(crit);
    addOrder(crit);
    return crit;
  }

  private void addUsedCriterion(Criteria crit) {
    if (!used) {
      crit.add(Restrictions.isNull("dateOfUse"));
    } else {
      crit.add(Restrictions.isNotNull("dateOfUse"));
    }
  }

  private void addOrder(Criteria crit) {
    if (counting) return;

    crit.addOrder(Order.asc("cdate"));
  }

  public int count() {
    return HibernateUtil.queryCount(counting(true).build());
  }

  public IOSDownloadCode first() {
    return Util.getFirst(list());
  }

  public List<IOSDownloadCode> list() {
    return counting(false).build().list();
  }

}
