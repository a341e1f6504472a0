// Stand-in for the Restlet 1.1 API (org.restlet.resource, served by no registry): a representation holding a
// text.
package org.restlet.resource;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation {

  private final String text;

  public StringRepresentation(CharSequence text, MediaType mediaType) {
    super(mediaType);
    this.text = text == null ? null : text.toString();
  }

  @Override
  public String getText() {
    return text;
  }
}
