/*
 * Converts a portal mapping between JSON text and objects with Jackson, and builds the portal's
 * CSS and custom JavaScript from that mapping. The structure-based methods parse the JSON stored
 * on a portal structure. The portal-based methods get the mapping from SmartPhonePortalManager and
 * pass the readSchedule flag on unchanged. Both CSS paths share getSmartPhoneMappingCss, which
 * builds its rule from getCssStyle. JSON failures are logged and turned into an empty string or
 * null, so callers must handle both rather than catch exceptions.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcmsplugin.smartphone.json.SmartPhonePortalMapping;
import com.daldator.jcmsplugin.smartphone.json.SmartPhonePortalUIMapping;
import com.daldator.util.Util;

import generated.SmartPhonePortal;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public final class SmartPhonePortalUtils {

  private final static Logger LOGGER = Logger.getLogger(SmartPhonePortalUtils.class);

  public static String portalMappingToJson(SmartPhonePortalMapping portalMapping) {
    ObjectMapper mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    // The later NON_EMPTY setting is the one in effect; it drops null fields as well as empty
    // strings, collections and maps.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    // If serialisation fails, the empty string is returned, not null.
    String ret = "";
    try {
      ret = mapper.writeValueAsString(portalMapping);
    } catch (JsonProcessingException e) {
      LOGGER.warn("Couldn't parse portal", e);
    }
    return ret;
  }

  public static SmartPhonePortalMapping jsonToPortalMapping(String json) {
    // Null or empty input returns null without calling Jackson, the same result as unparsable
    // JSON.
    if (Util.isEmpty(json)) {
      return null;
    }
    ObjectMapper mapper = new ObjectMapper();
    SmartPhonePortalMapping ret = null;
    try {
      ret = mapper.readValue(json, SmartPhonePortalMapping.class);
    } catch (JsonProcessingException e) {
      LOGGER.warn("Couldn't transform json to SmartPhonePortalMapping", e);
    } catch (IOException e) {
      LOGGER.warn("Couldn't transform json to SmartPhonePortalMapping", e);
    }
    return ret;
  }

  public static String getSmartPhonePortalStructureCss(SmartPhonePortalStructure portalStructure) {
    if (portalStructure == null) {
      return null;
    }
    SmartPhonePortalMapping mapping = jsonToPortalMapping(portalStructure.getJsonStructure());
    return getSmartPhoneMappingCss(mapping);
  }

  /**
   * Returns null only for a null mapping; a mapping without ui, or with no usable css and no
   * custom CSS, gives an empty string.
   */
  private static String getSmartPhoneMappingCss(SmartPhonePortalMapping mapping) {
    if (mapping == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    SmartPhonePortalUIMapping uiInfo = mapping.getUi();
    if (uiInfo != null) {
      // A null result from getCssStyle (no declarations) skips the whole .index-portal block, so
      // no empty rule is written.
      String portalCss =  getCssStyle(uiInfo.getCss());
      if (Util.notEmpty(portalCss)) {
        sb.append(".index-portal {\r");
        sb.append(portalCss);
        sb.append("}\n\r");
      }
      if (Util.notEmpty(uiInfo.getCustomCss())) {
        sb.append(uiInfo.getCustomCss());
        sb.append("\n\r");
      }
    }
    return sb.toString();
  }

  /**
   * Turns each non-empty map entry into one declaration. For key marginTop and value 10, the regex
   * inserts a hyphen before the capital run and lowercases the result, so the output is
   * margin-top:10px; followed by a carriage return. This assumes the HTML encoding leaves plain
   * letters unchanged.
   */
  private static String getCssStyle(Map<String, String> data) {
    if (Util.isEmpty(data)) {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    Set<Entry<String, String>> entries = data.entrySet();
    for (Entry<String, String> entry : entries) {
      String val = entry.getValue();
      String key = entry.getKey();
      if (Util.isEmpty(val)) {
        continue;
      }
      // camelCase property names become hyphenated css names
      sb.append(HttpUtil.encodeForHTMLAttribute(key).replaceAll("([a-z])([A-Z]+)", "$1-$2").toLowerCase());
      sb.append(":");
      // The raw key is compared here, so only the exact spelling backgroundImage gets its value
      // wrapped as url(value).
      if (key.equals("backgroundImage")) {
        sb.append("url(");
      }
      sb.append(HttpUtil.encodeForHTMLAttribute(val));
      // Only a purely numeric value gains px; a value such as 10px or 50% is written unchanged.
      if (NumberUtils.isNumber(val)) {
        sb.append("px");
      }
      if (key.equals("backgroundImage")) {
        sb.append(")");
      }
      sb.append(";\r");
    }

    return sb.toString();
  }

  public static String getSmartPhonePortalCss(SmartPhonePortal portal, boolean readSchedule) {
    if (portal == null) {
      return null;
    }
    SmartPhonePortalMapping mapping = SmartPhonePortalManager.getInstance().getPortalMapping(portal, readSchedule);
    return getSmartPhoneMappingCss(mapping);
  }

  public static String getSmartPhonePortalStructureJS(SmartPhonePortalStructure portalStructure) {
    if (portalStructure == null) {
      return null;
    }
    SmartPhonePortalMapping mapping = jsonToPortalMapping(portalStructure.getJsonStructure());
    // Returns the custom JS only when the JSON parses and has a non-empty customJS; otherwise it
    // returns null, never an empty string.
    if (mapping != null && mapping.getUi() != null && !Util.isEmpty(mapping.getUi().getCustomJS())) {
      return mapping.getUi().getCustomJS();
    }
    return null;
  }
  
  public static String getSmartPhonePortalJs(SmartPhonePortal portal, boolean readSchedule) {
    if (portal == null) {
      return null;
    }
    SmartPhonePortalMapping mapping = SmartPhonePortalManager.getInstance().getPortalMapping(portal, readSchedule);
    if (mapping != null && mapping.getUi() != null && !Util.isEmpty(mapping.getUi().getCustomJS())) {
      return mapping.getUi().getCustomJS();
    }
    return null;
  }

}
