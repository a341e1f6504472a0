// Stand-in for the host's EventData (not in the repo): one logged site event handed to the statistics agents.
package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;

import java.util.HashMap;
import java.util.Map;

public class EventData {

  private final String type;
  private final String objectClass;
  private final String objectId;
  private final boolean core;
  private final Map<String, Object> context;

  /**
   * An event of a type (create, update, delete, display...) on an object (class name and id), logged by the host
   * itself (core) or by a plug-in, with its context values (workspace, isBot...).
   */
  public EventData(String type, String objectClass, String objectId, boolean core, Map<String, Object> context) {
    this.type = type;
    this.objectClass = objectClass;
    this.objectId = objectId;
    this.core = core;
    this.context = context == null ? new HashMap<String, Object>() : context;
  }

  public String getType() {
    return type;
  }

  public boolean isCreate() {
    return "create".equals(type);
  }

  public boolean isCore() {
    return core;
  }

  public Map<String, Object> getContext() {
    return context;
  }

  public String getObjectClass() {
    return objectClass;
  }

  /** The class named by the event, or null when no class has that name. */
  public Class<?> getRealObjectClass() {
    try {
      return objectClass == null ? null : Channel.getChannel().getClass(objectClass);
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  public boolean isInstanceOf(Class<?> clazz) {
    Class<?> real = getRealObjectClass();
    return real != null && clazz.isAssignableFrom(real);
  }

  public String getObjectId() {
    return objectId;
  }
}
