package com.daldator.jcmsplugin.smartphone.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.shortcut.ApplicationMenuBadge;

import org.apache.log4j.Logger;

public class SmartPhoneLauncherActionsHandler extends JcmsFormHandler {

    private static final Logger logger = Logger.getLogger(SmartPhoneLauncherActionsHandler.class);

    /**
     * Builds badge and returns json in it
     *
     * @return the badge as json, or an empty string if it can not be serialized
     */
    public String getJsonResponse() {
        ApplicationMenuBadge appMenuBadge = SmartPhoneApplicationManager.getInstance()
                                                                        .getApplicationMenuBadge(getLoggedMember());
        ObjectMapper objectMapper = new ObjectMapper();
        String contentJson = "";

        try {
            // With no badge, Jackson writes the literal "null". The empty string is returned only
            // when serialization fails.
            contentJson = objectMapper.writeValueAsString(appMenuBadge);
        } catch (JsonProcessingException e) {
            logger.warn("Couldn't parse shortcutinfo", e);
        }

        return contentJson;
    }
}
