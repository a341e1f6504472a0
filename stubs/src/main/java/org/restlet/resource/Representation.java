// Stand-in for the Restlet 1.1 API (org.restlet.resource, served by no registry): the content of a request or
// response.
package org.restlet.resource;

import java.io.IOException;

import org.restlet.data.MediaType;

public abstract class Representation extends Variant {

  public Representation(MediaType mediaType) {
    super(mediaType);
  }

  public abstract String getText() throws IOException;
}
