// Stand-in for the Restlet 1.1 API (org.restlet.resource, served by no registry): a resource made for one call;
// GET represents it in its first variant (404 with none), POST hands it the request's entity.
package org.restlet.resource;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class Resource {

  private final Context context;
  private final Request request;
  private final Response response;
  private final List<Variant> variants = new ArrayList<Variant>();

  public Resource(Context context, Request request, Response response) {
    this.context = context;
    this.request = request;
    this.response = response;
  }

  public Context getContext() {
    return context;
  }

  public Request getRequest() {
    return request;
  }

  public Response getResponse() {
    return response;
  }

  public List<Variant> getVariants() {
    return variants;
  }

  public boolean allowGet() {
    return false;
  }

  public boolean allowPost() {
    return false;
  }

  public boolean allowDelete() {
    return false;
  }

  /** DELETE: removes what the resource represents (nothing here). */
  public void removeRepresentations() {
  }

  public void handleDelete() {
    removeRepresentations();
  }

  public Representation represent(Variant variant) {
    return null;
  }

  public void acceptRepresentation(Representation entity) {
  }

  /** The representation in the first variant; a resource with no variant is not found (404). */
  public void handleGet() {
    if (variants.isEmpty()) {
      response.setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);
    } else {
      response.setEntity(represent(variants.get(0)));
    }
  }

  public void handlePost() {
    acceptRepresentation(request.getEntity());
  }
}
