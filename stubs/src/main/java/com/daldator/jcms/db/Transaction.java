// Stand-in for the host's Transaction (not in the repo): work run on a session inside a transaction
// (HibernateUtil.executeTransaction).
package com.daldator.jcms.db;

import org.hibernate.Session;

public interface Transaction<T> {
  public T execute(Session session);
}
