/*
 * Registers a device for the logged-in member's mobile notifications through SmartPhoneManager on
 * GET and echoes the result as JSON. The constructor reads deviceId, deviceOs and deviceModel from
 * the request attributes. It registers the device when the first two are non-empty and stores the
 * outcome. getJSONRepresentation later returns that outcome together with the device id.
 */
package com.daldator.jcmsplugin.smartphone.rest;

import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class RegisterJMobileTokenResource extends JcmsRestResource {
    
    private static final Logger LOG          = Logger.getLogger(RegisterJMobileTokenResource.class);

    private JSONObject            result       = new JSONObject();

    private boolean               isRegistered = false;

    private String                deviceId;
    private String                deviceOs;
    private String                deviceModel;
    
    public RegisterJMobileTokenResource(Context context, Request request, Response response) {
        super(context, request, response);
        if (this.getLoggedMember() == null) {
            LOG.info("The current user is not authenticated.");
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED, "The current user is not authenticated.");
            return;
        }
      
        this.deviceId = (String) request.getAttributes().get("deviceId");
        this.deviceOs = (String) request.getAttributes().get("deviceOs");
        this.deviceModel = (String) request.getAttributes().get("deviceModel");

        // deviceModel may be empty and is passed through as is. When deviceId or deviceOs is
        // empty, isRegistered stays false, but unlike the other device resources the JSON variant
        // is still added.
        if (!this.deviceId.isEmpty() && !this.deviceOs.isEmpty()) {
            this.isRegistered = SmartPhoneManager.getInstance().registerJMobileToken(this.getLoggedMember(), this.deviceId, this.deviceOs, this.deviceModel);
        } else {
            LOG.error("deviceID or deviceOS is empty");
        }
        this.setXmlUTF8Encoding();
        this.getVariants().add(new Variant(MediaType.APPLICATION_JSON));
    }

    @Override
    public boolean allowGet() {
        return true;
    }

    @Override
    protected String getJSONRepresentation() {
        try {
            // Echoes the deviceId attribute as received, so a failed registration still shows
            // which id was tried.
            this.result.put("deviceID", this.deviceId);
            this.result.put("isRegistered", this.isRegistered);
        } catch (JSONException exception) {
            exception.printStackTrace();
            LOG.error("JSONException in getJsonRepresentation " + exception);
        }
        return this.result.toString();
    }

}
