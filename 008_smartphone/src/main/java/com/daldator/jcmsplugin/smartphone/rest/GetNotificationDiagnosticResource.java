/*
 * Reports, for the logged-in member, whether a given device is registered and how many of the
 * member's alert rules use the jmobile alert channel. The constructor checks authentication and
 * reads the three device attributes. It then asks SmartPhoneManager whether that device exists.
 * getJSONRepresentation computes the rule count when the response is rendered and returns both
 * values.
 */
package com.daldator.jcmsplugin.smartphone.rest;

import com.daldator.jcms.alert.AlertChannel;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.alert.AlertRule;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.util.Util;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class GetNotificationDiagnosticResource extends JcmsRestResource {

    private static final Logger LOG            = Logger.getLogger(GetNotificationDiagnosticResource.class);

    private String              deviceId;
    private String              deviceOs;
    private String              deviceModel;
    private boolean             existDeviceID  = false;

    private JSONObject          result         = new JSONObject();

    public GetNotificationDiagnosticResource(Context context, Request request, Response response) {
        super(context, request, response);
        if (this.getLoggedMember() == null) {
            LOG.info("The current user is not authenticated.");
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED, "The current user is not authenticated.");
            return;
        }
        this.deviceId = (String) request.getAttributes().get("deviceId");
        this.deviceOs = (String) request.getAttributes().get("deviceOs");
        this.deviceModel = (String) request.getAttributes().get("deviceModel");
        
        // All three attributes must be non-empty; otherwise existDeviceID stays false and no JSON
        // variant is added.
        if (this.deviceId.isEmpty() || this.deviceOs.isEmpty() || this.deviceModel.isEmpty()) {
            LOG.error("Empty parameter");
            return;
        }

        this.existDeviceID = SmartPhoneManager.getInstance().existDeviceId(this.getLoggedMember(), this.deviceId, this.deviceOs, this.deviceModel);
        this.setXmlUTF8Encoding();
        this.getVariants().add(new Variant(MediaType.APPLICATION_JSON));
    }

    @Override
    public boolean allowGet() {
        return true;
    }

    @Override
    protected String getJSONRepresentation() {
        int alertNumber = 0;
        // This local set shadows the result field, so this.result below still refers to the JSON
        // object.
        Set<AlertRule> result = this.getLoggedMember().getAlertRuleSet();
        AlertChannel jmobileac = AlertManager.getInstance().getAlertChannel("jmobile");
        if (Util.notEmpty(result) && Util.notEmpty(jmobileac)) {
            // Keeps the rules that include the jmobile channel and drops any entry that fails
            // Util.notEmpty.
            Set<AlertRule> jmobileRules = result.stream().filter(ar -> Util.notEmpty(ar) ? ar.containsAlertChannel(jmobileac) : false).collect(Collectors.toSet());
            // The count is used only when AlertRule.toJSON returns non-null for the filtered set;
            // for example three matching rules give alertRule 3, otherwise the value is 0.
            alertNumber = AlertRule.toJSON(jmobileRules) != null ? jmobileRules.size() : 0;
        }
        try {
            this.result.put("alertRule", alertNumber);
            this.result.put("existDeviceID", this.existDeviceID);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return this.result.toString();
    }

}
