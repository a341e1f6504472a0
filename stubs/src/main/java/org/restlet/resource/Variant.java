// Stand-in for the Restlet 1.1 API (org.restlet.resource, served by no registry): a form a resource can be
// represented in.
package org.restlet.resource;

import org.restlet.data.MediaType;

public class Variant {

  private MediaType mediaType;

  public Variant() {
  }

  public Variant(MediaType mediaType) {
    this.mediaType = mediaType;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  public void setMediaType(MediaType mediaType) {
    this.mediaType = mediaType;
  }
}
