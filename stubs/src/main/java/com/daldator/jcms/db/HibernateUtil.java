// Stand-in for the host's HibernateUtil (not in the repo): Hibernate 3.6 over in-memory H2, built at boot
// from every plug-in's mappings (hbm2ddl create), one session per thread, the DB listeners on post events.
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.metadata.ClassMetadata;

public class HibernateUtil {

  private static final List<String> mappings = new ArrayList<String>();
  private static final Map<BasicDBListener, Class<?>[]> listeners = new LinkedHashMap<BasicDBListener, Class<?>[]>();
  private static final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
  private static SessionFactory sessionFactory;

  public static void addMapping(String resource) {
    mappings.add(resource);
  }

  public static void addDBListener(BasicDBListener listener, Class<?>[] types) {
    listeners.put(listener, types);
  }

  public static Map<BasicDBListener, Class<?>[]> getDBListeners() {
    return Collections.unmodifiableMap(listeners);
  }

  /** Builds the session factory over H2 from the mappings added (called once by the boot). */
  public static void init(Properties props) {
    Configuration cfg = new Configuration();
    cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
    cfg.setProperty("hibernate.connection.url", props.getProperty("channel.db.url", "jdbc:h2:mem:jcms;DB_CLOSE_DELAY=-1"));
    cfg.setProperty("hibernate.connection.username", "sa");
    cfg.setProperty("hibernate.connection.password", "");
    cfg.setProperty("hibernate.connection.autocommit", "true");
    cfg.setProperty("hibernate.hbm2ddl.auto", "create");
    for (String resource : mappings) {
      cfg.addResource(resource, Thread.currentThread().getContextClassLoader());
    }
    Dispatcher dispatcher = new Dispatcher();
    cfg.getEventListeners().setPostInsertEventListeners(new PostInsertEventListener[] { dispatcher });
    cfg.getEventListeners().setPostUpdateEventListeners(new PostUpdateEventListener[] { dispatcher });
    cfg.getEventListeners().setPostDeleteEventListeners(new PostDeleteEventListener[] { dispatcher });
    sessionFactory = cfg.buildSessionFactory();
  }

  /** Calls the DB listeners watching the entity's class. */
  private static class Dispatcher implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {
    private List<BasicDBListener> match(Object entity) {
      List<BasicDBListener> list = new ArrayList<BasicDBListener>();
      for (Map.Entry<BasicDBListener, Class<?>[]> e : listeners.entrySet()) {
        if (Channel.isInstance(entity, e.getValue())) {
          list.add(e.getKey());
        }
      }
      return list;
    }

    public void onPostInsert(PostInsertEvent event) {
      for (BasicDBListener l : match(event.getEntity())) {
        l.onPostInsert((DBData) event.getEntity(), event, true);
      }
    }

    public void onPostUpdate(PostUpdateEvent event) {
      for (BasicDBListener l : match(event.getEntity())) {
        l.onPostUpdate((DBData) event.getEntity(), event, true);
      }
    }

    public void onPostDelete(PostDeleteEvent event) {
      for (BasicDBListener l : match(event.getEntity())) {
        l.onPostDelete((DBData) event.getEntity(), event, true);
      }
    }
  }

  /** This thread's session. */
  public static Session getSession() {
    Session session = sessions.get();
    if (session == null || !session.isOpen()) {
      session = sessionFactory.openSession();
      sessions.set(session);
    }
    return session;
  }

  public static boolean isMapped(Class<?> clazz) {
    return sessionFactory != null && sessionFactory.getClassMetadata(clazz) != null;
  }

  public interface Work {
    void run(Session session);
  }

  /** Runs the work on this thread's session in a transaction (rolled back on failure). */
  public static void inTransaction(Work work) {
    Session session = getSession();
    Transaction tx = session.beginTransaction();
    try {
      work.run(session);
      tx.commit();
    } catch (RuntimeException ex) {
      tx.rollback();
      throw ex;
    }
  }

  /** Drops from the session another instance with the same row, so this one can be written. */
  private static void detachOther(Session session, Data data) {
    Object other = session.get(data.getClass(), data.getRowId());
    if (other != null && other != data) {
      session.evict(other);
    }
  }

  /** Inserts the data (an id is given first if it has none). */
  public static void save(Data data) {
    if (data.getId() == null) {
      data.setId(Channel.getChannel().getNewId());
    }
    if (data.getCdate() == null) {
      data.setCdate(new java.util.Date());
    }
    inTransaction(s -> s.save(data));
  }

  public static void update(Data data) {
    inTransaction(s -> {
      detachOther(s, data);
      s.update(data);
    });
  }

  public static void delete(Data data) {
    inTransaction(s -> {
      detachOther(s, data);
      s.delete(data);
    });
  }

  public static void evict(Object data) {
    getSession().evict(data);
  }

  /** The DB data whose id is given, looked up in every mapped data class. */
  public static Data getData(String id) {
    if (sessionFactory == null) {
      return null;
    }
    for (Object o : sessionFactory.getAllClassMetadata().values()) {
      ClassMetadata meta = (ClassMetadata) o;
      if (!Data.class.isAssignableFrom(meta.getMappedClass(org.hibernate.EntityMode.POJO))) {
        continue;
      }
      Object found = getSession().createCriteria(meta.getEntityName()).add(Restrictions.eq("id", id)).uniqueResult();
      if (found != null) {
        return (Data) found;
      }
    }
    return null;
  }

  /** The data as the database holds it now. */
  public static Data getCurrentData(String id) {
    return getData(id);
  }

  /** Every row of a mapped class and its mapped subclasses; empty for classes not mapped. */
  public static List<Object> queryAll(Class<?> clazz) {
    List<Object> list = new ArrayList<Object>();
    if (sessionFactory == null) {
      return list;
    }
    for (Object o : sessionFactory.getAllClassMetadata().values()) {
      ClassMetadata meta = (ClassMetadata) o;
      if (clazz.isAssignableFrom(meta.getMappedClass(org.hibernate.EntityMode.POJO))) {
        list.addAll(getSession().createCriteria(meta.getEntityName()).list());
      }
    }
    return list;
  }

  private static Criteria criteria(Class<?> clazz, String[] fields, Object[] values) {
    Criteria criteria = getSession().createCriteria(clazz);
    for (int i = 0; i < fields.length; i++) {
      criteria.add(values[i] == null ? Restrictions.isNull(fields[i]) : Restrictions.eq(fields[i], values[i]));
    }
    return criteria;
  }

  @SuppressWarnings("unchecked")
  public static <T> List<T> query(Class<T> clazz, String field, Object value) {
    return criteria(clazz, new String[] { field }, new Object[] { value }).list();
  }

  /** The number of rows the criteria selects (cached when cacheable and a query cache is on). */
  public static int queryCount(Criteria criteria, boolean cacheable) {
    criteria.setCacheable(cacheable);
    return ((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).intValue();
  }

  public static int queryCount(Class<?> clazz, String field, Object value) {
    return queryCount(clazz, new String[] { field }, new Object[] { value });
  }

  public static int queryCount(Class<?> clazz, String[] fields, Object[] values) {
    return queryCount(criteria(clazz, fields, values), false);
  }

  public static Object queryUnique(Class<?> clazz, String[] fields, Object[] values) {
    return criteria(clazz, fields, values).uniqueResult();
  }

  /** Deletes, in one HQL statement, the rows of the class whose field has the value. */
  public static int deleteQuery(Class<?> clazz, String field, Object value) {
    int[] count = new int[1];
    inTransaction(s -> count[0] = s.createQuery("delete from " + clazz.getName() + " where " + field + " = :value")
        .setParameter("value", value).executeUpdate());
    return count[0];
  }
}
