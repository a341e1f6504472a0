/*
 * Removes one device registration for the logged-in member and then logs that member out,
 * answering GET with a JSON flag. The constructor reads deviceId, deviceOs and deviceModel from
 * the request attributes. It asks SmartPhoneManager to delete the matching entry and records the
 * outcome in isDeleted. getJSONRepresentation serializes isDeleted when the response is rendered.
 */
package com.daldator.jcmsplugin.smartphone.rest;

import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.noelios.restlet.ext.servlet.ServletCall;
import com.noelios.restlet.http.HttpRequest;
import com.noelios.restlet.http.HttpResponse;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class DeleteDeviceInfoResource extends JcmsRestResource {

    private static final Logger LOG        = Logger.getLogger(DeleteDeviceInfoResource.class);

    /**
     * False until SmartPhoneManager reports a deletion, and unchanged on every early return.
     */
    private boolean             isDeleted  = false;

    private String              deviceId;
    private String              deviceOs;
    private String              deviceModel;

    JSONObject                  result     = new JSONObject();

    public DeleteDeviceInfoResource(Context context, Request request, Response response) {
        super(context, request, response);
        if (getLoggedMember() == null) {
            LOG.info("The current user is not authenticated.");
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED, "The current user is not authenticated.");
            return;
        }
        this.deviceId = (String) request.getAttributes().get("deviceId");
        this.deviceOs = (String) request.getAttributes().get("deviceOs");
        this.deviceModel = (String) request.getAttributes().get("deviceModel");

        // Only deviceId is required; deviceOs and deviceModel are passed on exactly as the
        // attributes held them.
        if (this.deviceId.isEmpty()) {
            LOG.info("DeviceId id empty.");
            return;
        }
        try {
            this.isDeleted = SmartPhoneManager.getInstance().deleteDeviceId(this.getLoggedMember(), this.deviceId, this.deviceOs, this.deviceModel);
            // Logout needs the servlet request and response, so the Restlet request and response
            // are cast down to their servlet-backed call types; the casts assume the resource runs
            // behind the Restlet servlet adapter.
            HttpServletRequest servletRequest = ((ServletCall) ((HttpRequest) request).getHttpCall()).getRequest();
            HttpServletResponse servletResponse = ((ServletCall) ((HttpResponse) response).getHttpCall()).getResponse();
            // The session is ended even when deleteDeviceId returned false; an IOException from
            // logout is logged and isDeleted keeps the value already set.
            AuthenticationManager.getInstance().logout(servletRequest, servletResponse, Locale.FRENCH, getLoggedMember());
        } catch (IOException exception) {
            LOG.error("cannot logout " + exception.getMessage(), exception);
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
        try {
            // An empty deviceId also produces {"isDeleted":false}, because the field keeps its
            // initial value.
            this.result.put("isDeleted", this.isDeleted);
        } catch (JSONException exception) {
            exception.printStackTrace();
            LOG.error("JSONException in getJsonRepresentation " + exception);
        }
        return this.result.toString();
    }
}
