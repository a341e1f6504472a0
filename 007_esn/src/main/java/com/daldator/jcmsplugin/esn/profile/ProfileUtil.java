package com.daldator.jcmsplugin.esn.profile;

import com.daldator.util.Util;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ProfileUtil {
    public static final String REVISION = "$Revision$";
    
    private static final Logger LOGGER = Logger.getLogger(ProfileUtil.class);

    @SuppressWarnings("nls")
    public static String getSortKey(String rawUrl) {
        // Empty input yields an empty key, which sorts before any non-empty one.
        if (Util.isEmpty(rawUrl)) {
            return "";
        }
        
        String cleanedUrl;

        // Step 1: lower case
        cleanedUrl = rawUrl.toLowerCase().trim();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(MessageFormat.format("clean url: 1. to lower case: {0} -> {1}", rawUrl, cleanedUrl));
        }

        // Step 2: remove protocol
        cleanedUrl = cleanedUrl.replaceAll("^http[s]{0,1}://", "");
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(MessageFormat.format("clean url: 2. remove protocol -> {0}", cleanedUrl));
        }
        
        // Remove "www." prefix
        cleanedUrl = cleanedUrl.replaceAll("^www\\.", "");
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(MessageFormat.format("clean url: 3. remove 'www.' -> {0}", cleanedUrl));
        }

        return cleanedUrl;
    }
}
