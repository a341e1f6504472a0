// Stand-in for the host's HibernateUtil (not in the repo): Hibernate 3.6 over in-memory H2, built at boot
// from every plug-in's mappings (hbm2ddl create), one session per thread; the DB listeners are told of the post
// events once the transaction is committed, or the write pipeline (Channel.write) is through.
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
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

  /** Calls the DB listeners watching the entity's class (last argument: notification disabled, never for a plain write). */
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
        afterCommit(() -> l.onPostInsert((DBData) event.getEntity(), event, false));
      }
    }

    public void onPostUpdate(PostUpdateEvent event) {
      for (BasicDBListener l : match(event.getEntity())) {
        afterCommit(() -> l.onPostUpdate((DBData) event.getEntity(), event, false));
      }
    }

    public void onPostDelete(PostDeleteEvent event) {
      for (BasicDBListener l : match(event.getEntity())) {
        afterCommit(() -> l.onPostDelete((DBData) event.getEntity(), event, false));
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

  public interface Work {
    void run(Session session);
  }

  /** Runs the work on this thread's session in a transaction (rolled back on failure). */
  public static void inTransaction(Work work) {
    Session session = getSession();
    boolean outer = startDeferredListeners();
    Transaction tx = session.beginTransaction();
    try {
      work.run(session);
      tx.commit();
    } catch (RuntimeException ex) {
      tx.rollback();
      session.clear();
      if (outer) {
        committedEvents.remove();
      }
      throw ex;
    }
    endDeferredListeners(outer);
  }

  /**
   * Defers the DB listeners' calls of the writes to come until endDeferredListeners (the end of a write
   * pipeline); true when this call opened the deferral (a deferral under way is kept).
   */
  public static boolean startDeferredListeners() {
    if (committedEvents.get() != null) {
      return false;
    }
    committedEvents.set(new ArrayList<Runnable>());
    return true;
  }

  /** Makes the deferred DB listeners' calls, when the deferral was opened by the matching start call. */
  public static void endDeferredListeners(boolean opened) {
    if (!opened) {
      return;
    }
    List<Runnable> events = committedEvents.get();
    committedEvents.remove();
    for (Runnable event : events) {
      event.run();
    }
  }

  /** The DB listeners' calls of the transaction under way, made once it is committed (not during its flush). */
  private static final ThreadLocal<List<Runnable>> committedEvents = new ThreadLocal<List<Runnable>>();

  private static void afterCommit(Runnable event) {
    List<Runnable> events = committedEvents.get();
    if (events == null) {
      event.run();
    } else {
      events.add(event);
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

  /**
   * The number of rows the criteria selects (cached when cacheable and a query cache is on); a criteria on a class
   * several mapped classes extend counts each of them.
   */
  public static int queryCount(Criteria criteria, boolean cacheable) {
    criteria.setCacheable(cacheable);
    int count = 0;
    for (Object n : criteria.setProjection(Projections.rowCount()).list()) {
      count += ((Number) n).intValue();
    }
    return count;
  }

  public static int queryCount(Criteria criteria) {
    return queryCount(criteria, false);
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

  /** The rows of the class whose fields have the values, sorted by "field asc" or "field desc" (may be null). */
  public static <T> List<T> query(Class<T> clazz, String field, Object value, String sort) {
    return query(clazz, new String[] { field }, new Object[] { value }, sort);
  }

  @SuppressWarnings("unchecked")
  public static <T> List<T> query(Class<T> clazz, String[] fields, Object[] values) {
    return criteria(clazz, fields, values).list();
  }

  public static Object queryUnique(Class<?> clazz, String field, Object value) {
    return queryUnique(clazz, new String[] { field }, new Object[] { value });
  }

  /** The number of rows of the class the criterion selects. */
  public static int queryCount(Class<?> clazz, Criterion criterion) {
    return queryCount(getSession().createCriteria(clazz).add(criterion), false);
  }

  /** The publications the criteria select, in its order, one page (first result, max results; 0 for all). */
  @SuppressWarnings("unchecked")
  public static PageResult queryPublication(PublicationCriteria pc) {
    Criteria criteria = pc.buildCriteria(false);
    if (pc.getOrder() != null) {
      criteria.addOrder(pc.isAscendingOrder() ? Order.asc(pc.getOrder()) : Order.desc(pc.getOrder()));
    }
    List<Object> all = criteria.list();
    int from = Math.min(pc.getFirstResult(), all.size());
    int to = pc.getMaxResults() <= 0 ? all.size() : Math.min(from + pc.getMaxResults(), all.size());
    return new PageResult<Object>(new ArrayList<Object>(all.subList(from, to)), all.size());
  }

  /** Every row of the class, one by one. */
  @SuppressWarnings("unchecked")
  public static <T> Iterator<T> getDBDataIterator(Class<T> clazz) {
    return (Iterator<T>) queryAll(clazz).iterator();
  }

  /** Every row of the class, forward only. */
  public static ScrollableResults scroll(Class<?> clazz) {
    return getSession().createCriteria(clazz).scroll(ScrollMode.FORWARD_ONLY);
  }

  /** Runs the HQL update or delete in a transaction; the number of rows it changed. */
  public static int execUpdate(Query query) {
    int[] count = new int[1];
    inTransaction(s -> count[0] = query.executeUpdate());
    return count[0];
  }

  /** Runs the work on this thread's session in a transaction (rolled back on failure); its result. */
  public static <T> T executeTransaction(com.daldator.jcms.db.Transaction<T> work) {
    List<T> result = new ArrayList<T>();
    inTransaction(s -> result.add(work.execute(s)));
    return result.get(0);
  }

  /** The id of the DB data of the class saved in this row. */
  public static String buildJcmsId(Class<?> clazz, long rowId) {
    Object data = getSession().createCriteria(clazz).add(Restrictions.eq("rowId", rowId)).uniqueResult();
    return data == null ? null : ((Data) data).getId();
  }

  public static Criterion buildAndCriterion(Criterion a, Criterion b) {
    return a == null ? b : b == null ? a : Restrictions.and(a, b);
  }

  public static Criterion buildOrCriterion(Criterion a, Criterion b) {
    return a == null ? b : b == null ? a : Restrictions.or(a, b);
  }

  /** field in values; an empty collection selects nothing. */
  public static Criterion buildInCriterion(String field, Collection<?> values) {
    return values == null || values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(field, values);
  }

  /** Deletes, in one HQL statement, the rows of the class whose field has the value. */
  public static int deleteQuery(Class<?> clazz, String field, Object value) {
    int[] count = new int[1];
    inTransaction(s -> count[0] = s.createQuery("delete from " + clazz.getName() + " where " + field + " = :value")
        .setParameter("value", value).executeUpdate());
    return count[0];
  }

  /** The rows whose fields have the values, sorted by "field [asc|desc]". */
  @SuppressWarnings("unchecked")
  public static <T> List<T> query(Class<T> clazz, String[] fields, Object[] values, String sort) {
    Criteria criteria = criteria(clazz, fields, values);
    addSortOrder(criteria, sort);
    return criteria.list();
  }

  public static void rollbackTransaction() {
    Transaction tx = transactions.get();
    if (tx != null && tx.isActive()) {
      tx.rollback();
    }
    transactions.remove();
  }

  public static void closeSession() {
    Session session = sessions.get();
    if (session != null && session.isOpen()) {
      session.close();
    }
    sessions.remove();
  }

  /** The row ids of the DB data whose ids are given, in batches of the size (one batch for a size < 1). */
  public static List<java.util.Set<Integer>> getRowIdBatchSet(List<String> ids, int size) {
    List<java.util.Set<Integer>> list = new ArrayList<java.util.Set<Integer>>();
    java.util.Set<Integer> batch = new java.util.LinkedHashSet<Integer>();
    for (String id : ids == null ? new ArrayList<String>() : ids) {
      Data data = getData(id);
      if (data != null) {
        batch.add((int) data.getRowId());
      }
      if (size > 0 && batch.size() == size) {
        list.add(batch);
        batch = new java.util.LinkedHashSet<Integer>();
      }
    }
    if (!batch.isEmpty()) {
      list.add(batch);
    }
    return list;
  }

  /** The DB data of the class whose row ids are given. */
  @SuppressWarnings("unchecked")
  public static <T> List<T> getDBDataList(Class<T> clazz, java.util.Set<Integer> rowIds) {
    List<Long> ids = new ArrayList<Long>();
    for (Integer rowId : rowIds == null ? new java.util.HashSet<Integer>() : rowIds) {
      ids.add(rowId.longValue());
    }
    return ids.isEmpty() ? new ArrayList<T>() : getSession().createCriteria(clazz).add(Restrictions.in("rowId", ids)).list();
  }

  // ---- Used by the smartphone plug-in

  /** A criteria over the class on this thread's session. */
  public static Criteria createCriteria(Class<?> clazz) {
    return getSession().createCriteria(clazz);
  }

  /** The DB data of this id. */
  public static Data getDBData(String id) {
    return getData(id);
  }

  private static void addSortOrder(Criteria criteria, String sort) {
    if (sort != null && !sort.trim().isEmpty()) {
      String[] parts = sort.trim().split("\\s+");
      criteria.addOrder(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? Order.desc(parts[0]) : Order.asc(parts[0]));
    }
  }

  /** The rows whose fields have the values of the map, sorted ("field asc|desc"), one page (first, max; max 0 or less for all). */
  @SuppressWarnings("unchecked")
  public static <T> List<T> query(Class<T> clazz, Map<String, Object> fieldValues, String sort, int firstResult, int maxResults) {
    Criteria criteria = criteria(clazz, fieldValues.keySet().toArray(new String[0]), fieldValues.values().toArray());
    addSortOrder(criteria, sort);
    criteria.setFirstResult(firstResult);
    if (maxResults > 0) {
      criteria.setMaxResults(maxResults);
    }
    return criteria.list();
  }

  /** The first row, in the sort order, whose fields have the values, or null. */
  @SuppressWarnings("unchecked")
  public static <T> T queryUnique(Class<T> clazz, String[] fields, Object[] values, String sort) {
    Criteria criteria = criteria(clazz, fields, values);
    addSortOrder(criteria, sort);
    List<?> list = criteria.setMaxResults(1).list();
    return list.isEmpty() ? null : (T) list.get(0);
  }

  private static final ThreadLocal<Transaction> transactions = new ThreadLocal<Transaction>();

  /** Opens a transaction on this thread's session (the writes here commit on their own; this groups the caller's). */
  public static void beginTransaction() {
    Transaction tx = getSession().getTransaction();
    if (!tx.isActive()) {
      tx.begin();
    }
    transactions.set(tx);
  }

  public static void commitTransaction() {
    Transaction tx = transactions.get();
    if (tx != null && tx.isActive()) {
      tx.commit();
    }
    transactions.remove();
  }
}
