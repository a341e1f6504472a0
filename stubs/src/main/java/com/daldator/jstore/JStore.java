// Stand-in for the host's store (not in the repo): id -> object in memory, with store listeners per class.
package com.daldator.jstore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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

  /**
   * The stored object takes the values of the new one, so references to it see them (the new one is stored
   * if none is); the listeners get oldStorable as the previous state.
   */
  public void update(Storable newStorable, Storable oldStorable) {
    Storable stored = objects.get(newStorable.getId());
    if (stored == null) {
      objects.put(newStorable.getId(), stored = newStorable);
    } else if (stored != newStorable) {
      copyFields(newStorable, stored);
    }
    for (StoreListener l : getListeners(stored)) {
      l.handleCommitUpdate(stored, oldStorable, true);
    }
  }

  /** Gives the target the value of every instance field that the source has too, but its in-memory extra info. */
  private static void copyFields(Object source, Object target) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) && f.getDeclaringClass().isInstance(source) && !f.getName().equals("extraInfoMap")) {
          try {
            f.setAccessible(true);
            f.set(target, f.get(source));
          } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
          }
        }
      }
    }
  }

  public void delete(Storable s) {
    objects.remove(s.getId());
    for (StoreListener l : getListeners(s)) {
      l.handleDelete(s, true);
    }
  }
}
