/*
 * Serves the mobile app's configuration as JSON on GET, with no login check. It joins the plugin
 * version and the JWT flag with every channel property returned for the
 * jcmsplugin.smartphone.mobileapp.info prefix, and strips that prefix from each key.
 */
package com.daldator.jcmsplugin.smartphone.rest;

import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.util.Util;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Variant;

/**
 * JCMS REST Resource for JMobile.
 * <p>
 * This resource produces the meta data informations.
 */
public class JMobileInfoResource extends JcmsRestResource {

    /** Class logger */
    private static final Logger LOG = Logger.getLogger(JMobileInfoResource.class);
    
    /**
     * Creates the resource.
     * @param context : org.restlet.Context : The context
     * @param request : org.restlet.data.Request : The request
     * @param response : org.restlet.data.Response : The response
     */
    public JMobileInfoResource(Context context, Request request, Response response) {
        super(context, request, response);
        this.setXmlUTF8Encoding();
        this.getVariants().add(new Variant(MediaType.APPLICATION_JSON));
    }

    public boolean allowGet() {
        return true;
    }

    @Override
    protected String getJSONRepresentation() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode result = mapper.createObjectNode();
        addPluginInfo(result);
        Map<String, String> jmbileProperties = channel.getProperties("jcmsplugin.smartphone.mobileapp.info");
        if (Util.notEmpty(jmbileProperties)) {
            // Properties are written after addPluginInfo, and ObjectNode.put overwrites, so a
            // property whose short name is version or isJwtEnabled replaces that entry.
            jmbileProperties.forEach((strKey, strValue) -> result.put(shortPropName(strKey), strValue));
        }
        return result.toString();
    }
    
    private void addPluginInfo(ObjectNode json) {
        // Reads the same channel flag that gates token issuing in AddJWTokenResource, defaulting
        // to false.
        boolean isJWTEnabled = channel.getBooleanProperty("auth.jwt-authentication.enabled", false);
        json.put("version", SmartPhoneManager.getInstance().getVersion());
        json.put("isJwtEnabled", isJWTEnabled);        
    }

    private String shortPropName(String propName) {
        // Pattern.quote makes the dots literal and ^ anchors the match at the start:
        // "jcmsplugin.smartphone.mobileapp.info.theme" becomes "theme", and a key without the
        // prefix comes back unchanged.
        return propName.replaceFirst("^" + Pattern.quote("jcmsplugin.smartphone.mobileapp.info."), "");
    }
}
