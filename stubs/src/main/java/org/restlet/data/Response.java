// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): a call's response (status,
// entity).
package org.restlet.data;

import org.restlet.resource.Representation;

public class Response {

  private final Request request;
  private Status status = Status.SUCCESS_OK;
  private Representation entity;

  public Response(Request request) {
    this.request = request;
  }

  public Request getRequest() {
    return request;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public void setStatus(Status status, String description) {
    this.status = new Status(status, description);
  }

  public Representation getEntity() {
    return entity;
  }

  public void setEntity(Representation entity) {
    this.entity = entity;
  }
}
