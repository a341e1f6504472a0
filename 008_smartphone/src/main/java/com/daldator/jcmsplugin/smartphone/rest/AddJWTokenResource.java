/*
 * Issues a signed JWT for the logged-in member on GET and returns it as JSON. The constructor does
 * all the checking and signing. It reads the channel flags and rejects the request when JWT
 * authentication is off or no member is logged in. It then stores the token in a field.
 * getJSONRepresentation only serializes that stored token together with the member's login, so it
 * depends on the constructor having run to its end.
 */
package com.daldator.jcmsplugin.smartphone.rest;

import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcms.security.JwtManager;
import com.daldator.jcms.security.KeyStoreManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.time.Duration;

import org.apache.log4j.Logger;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;

public class AddJWTokenResource extends JcmsRestResource {

    private static final Logger LOG = Logger.getLogger(AddJWTokenResource.class);
    
    /**
     * Stays null whenever the constructor returns early, so getJSONRepresentation then answers
     * with an empty JSON object.
     */
    private String               token           = null;
    private boolean              enabled         = false;
    private long                 tokenExpiration = Duration.ZERO.toMillis();
    
    private JSONObject           jwtData         = new JSONObject();

    
    public AddJWTokenResource(Context context, Request request, Response response)
            throws OperatorCreationException, JoseException, PKCSException, IOException {
        super(context, request, response);
        
        this.enabled = channel.getBooleanProperty("auth.jwt-authentication.enabled", false);
        // Read before the enabled check so both fields are set on every path; the default is 365
        // days expressed in minutes, i.e. 525600, and that number is what generateToken receives.
        this.tokenExpiration = channel.getLongProperty("jcmsplugin.smartphone.mobileapp.token-expiration", Duration.ofDays(365).toMinutes());
        
        // With the flag off the request gets 501 and no JSON variant is registered.
        if (!enabled) {
            response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED, "JWT authentication is disabled");
            return;
        }

        if (this.getLoggedMember() == null) {
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            return;
        }

        // memberId is an optional path attribute that is URL-decoded and compared to the login
        // ignoring case, so "a%20b" matches login "A B"; a mismatch returns with the token still
        // null and no status set.
        String memberId = (String) request.getAttributes().get("memberId");
        if (Util.notEmpty(memberId) && !this.getLoggedMember().getLogin().equalsIgnoreCase(ServletUtil.decodeURL(memberId))) {
            return;
        }
        
        // Signs with the private key held by KeyStoreManager; the member, the channel name and the
        // expiration are the only non-null arguments.
        this.token = JwtManager.getInstance()
                               .generateToken(KeyStoreManager.getInstance().getPrivateKey(), 
                                              this.getLoggedMember(), 
                                              channel.getName(),
                                              this.tokenExpiration,
                                              null, null, null, null);
        
        // The JSON variant is added only once a token exists, so every early return leaves the
        // resource without this representation.
        this.setXmlUTF8Encoding();
        this.getVariants().add(new Variant(MediaType.APPLICATION_JSON));
    }
    
    @Override
    public boolean allowGet() {
        return true;
    }
    
    @Override
    protected String getJSONRepresentation() {
        // The login is taken from the logged member, not from the memberId attribute, so the reply
        // names the authenticated account.
        if (this.token != null) {
            try {
                this.jwtData.put("token", this.token);
                this.jwtData.put("memberId", this.getLoggedMember().getLogin());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return this.jwtData.toString();
    }

}
