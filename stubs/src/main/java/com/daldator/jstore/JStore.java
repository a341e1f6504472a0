// Stand-in for the host's store (not in the repo): id -> object in memory, with store listeners per class.
package com.daldator.jstore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JStore {

  private final Map<String, Storable> objects = new ConcurrentHashMap<String, Storable>();
  private final Map<Class<?>, Set<StoreListener>> listeners = new LinkedHashMap<Class<?>, Set<StoreListener>>();

  public void addStoreListener(Class<?> clazz, StoreListener listener) {
    listeners.computeIfAbsent(clazz, c -> new LinkedHashSet<StoreListener>()).add(listener);
  }

  /** Listeners by the class they watch; the same for local and remote changes here. */
  public Map<Class<?>, Set<StoreListener>> getStoreClassListeners(boolean remote) {
    return listeners;
  }

  public Storable get(String id) {
    return id == null ? null : objects.get(id);
  }

  public Collection<Storable> getObjects() {
    return objects.values();
  }

  /** Listeners watching the class of the object or one of its supertypes, each once. */
  public List<StoreListener> getListeners(Storable s) {
    Set<StoreListener> set = new LinkedHashSet<StoreListener>();
    for (Map.Entry<Class<?>, Set<StoreListener>> e : listeners.entrySet()) {
      if (e.getKey().isInstance(s)) {
        set.addAll(e.getValue());
      }
    }
    return new ArrayList<StoreListener>(set);
  }

  /** Puts the object in the store as a start-up load does: store listeners' handleCreate, no controllers. */
  public void load(Storable s) {
    create(s);
  }

  public void create(Storable s) {
    objects.put(s.getId(), s);
    for (StoreListener l : getListeners(s)) {
      l.handleCreate(s, true);
    }
  }

  public void update(Storable newStorable, Storable oldStorable) {
    objects.put(newStorable.getId(), newStorable);
    for (StoreListener l : getListeners(newStorable)) {
      l.handleCommitUpdate(newStorable, oldStorable, true);
    }
  }

  public void delete(Storable s) {
    objects.remove(s.getId());
    for (StoreListener l : getListeners(s)) {
      l.handleDelete(s, true);
    }
  }
}
