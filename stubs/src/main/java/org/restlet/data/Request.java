// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): a call's request (method,
// resource reference, entity, and the attributes the router sets from the path variables).
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.Representation;

public class Request {

  private final Map<String, Object> attributes = new HashMap<String, Object>();
  private Method method;
  private Reference resourceRef;
  private Representation entity;

  public Request() {
  }

  public Request(Method method, Reference resourceRef) {
    this.method = method;
    this.resourceRef = resourceRef;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public Method getMethod() {
    return method;
  }

  public void setMethod(Method method) {
    this.method = method;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  public void setResourceRef(Reference resourceRef) {
    this.resourceRef = resourceRef;
  }

  /** The reference of the REST root the resource paths are relative to (the empty path here). */
  public Reference getRootRef() {
    return new Reference("");
  }

  public Representation getEntity() {
    return entity;
  }

  public void setEntity(Representation entity) {
    this.entity = entity;
  }
}
