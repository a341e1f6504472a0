// Stand-in for the host's JPortalUtils (not in the repo): JPortal structure (JSON, by Jackson) and URL helpers.
package com.daldator.jcms.jportal;

import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.UUID;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;

public class JPortalUtils {

  private static final Logger logger = Logger.getLogger(JPortalUtils.class);
  private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public static String generateRandomBlockID() {
    return "jb_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
  }

  /** The structure read from its JSON, or null for an empty or bad text. */
  public static JPortalMapping jsonToJPortalMapping(String json) {
    if (Util.isEmpty(json)) {
      return null;
    }
    try {
      return MAPPER.readValue(json, JPortalMapping.class);
    } catch (IOException ex) {
      logger.warn("Bad JPortal structure: " + ex.getMessage());
      return null;
    }
  }

  public static String jPortalMappingToJson(JPortalMapping mapping) {
    try {
      return MAPPER.writeValueAsString(mapping);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The page editing the JPortal. */
  public static String getJPortalEditionUrl(AbstractJPortal jportal) {
    return "jcore/jportal/editJPortal.jsp?id=" + (jportal == null ? "" : jportal.getId());
  }

  /** The page editing the JPortal as shown in the portal (a collaborative space). */
  public static String getJPortalEditionUrl(AbstractJPortal jportal, PortalElement portal) {
    return getJPortalEditionUrl(jportal) + (portal == null ? "" : "&portal=" + portal.getId());
  }
}
