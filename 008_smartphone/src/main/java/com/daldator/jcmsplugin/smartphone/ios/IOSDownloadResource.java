/*
 * Answers GET requests with a JSON object holding a status and, on success, a downloadUrl obtained
 * from IOSDownloadCodeManager. It serves only on the main leader and only to an admin member.
 * Status is OK, OutOfDownloadCode or Error.
 */
package com.daldator.jcmsplugin.smartphone.ios;

import com.daldator.jcms.Member;
import com.daldator.jcms.rest.JcmsRestResource;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class IOSDownloadResource extends JcmsRestResource {

  public IOSDownloadResource(Context pContext, Request pRequest, Response pResponse) {
    super(pContext, pRequest, pResponse);

    // only leader can generate iOS download URL
    if (!channel.isMainLeader()) {
      // Returning early skips adding the JSON variant, so a refused request gets only this status.
      pResponse.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }

    Member loggedMember = getLoggedMember();
    if (loggedMember == null || !loggedMember.isAdmin()) {
      pResponse.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }
    
    setXmlUTF8Encoding();
    
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));

  }

  @Override
  public boolean allowGet() {
    return true;
  }

  @Override
  protected String getJSONRepresentation() {
    IOSDownloadCodeManager manager = IOSDownloadCodeManager.getInstance();
    ObjectNode root = (new ObjectMapper()).createObjectNode();
    try {
      // On the leader this claims a code; the URL is added before the status, so OK is written
      // only once a URL has been obtained.
      addDownloadUrl(root, manager.getDownloadUrl());
      addStatus(root, "OK");
    } catch (OutOfDownloadCodeException e) {
      addStatus(root, "OutOfDownloadCode");
    } catch (Exception e) {
      // Any other failure yields Error with no downloadUrl.
      addStatus(root, "Error");
    }
    return root.toString();
  }

  private void addStatus(ObjectNode root, String status) {
    root.put("status", status);
  }

  private void addDownloadUrl(ObjectNode root, String url) {
    root.put("downloadUrl", url);
  }

}
