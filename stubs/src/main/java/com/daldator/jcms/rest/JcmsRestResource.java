// Stand-in for the host's JcmsRestResource (not in the repo): the base of the plug-ins' REST resources, made
// by the host's router (PluginManager.getRestRouter) for one call of the current page; GET answers
// getJSONRepresentation() as JSON, POST goes to doPost(Representation).
package com.daldator.jcms.rest;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;

import javax.servlet.http.HttpServletRequest;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class JcmsRestResource extends Resource {

  protected static Channel channel = Channel.getChannel();

  protected HttpServletRequest j2eeRequest;

  public JcmsRestResource(Context context, Request request, Response response) {
    super(context, request, response);
    j2eeRequest = channel.getCurrentServletRequest();
  }

  public Member getLoggedMember() {
    return channel.getCurrentLoggedMember();
  }

  /** The stand-in's representations are Java strings: there is no byte encoding to set. */
  protected void setXmlUTF8Encoding() {
  }

  protected String getJSONRepresentation() {
    return null;
  }

  @Override
  public Representation represent(Variant variant) {
    if (MediaType.APPLICATION_JSON.equals(variant.getMediaType(), true)) {
      return new StringRepresentation(getJSONRepresentation(), MediaType.APPLICATION_JSON);
    }
    return null;
  }

  @Override
  public void acceptRepresentation(Representation entity) {
    doPost(entity);
  }

  protected void doPost(Representation entity) {
  }

  protected void doPost(String id, Form form) {
  }
}
