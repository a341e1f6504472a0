/*
 * Handles the portal editor's save, load and revert requests, each chosen by its own boolean form
 * flag. processAction checks the flags in a fixed order, so one request runs at most one
 * operation. Save and load leave a SmartPhonePortalActionResult in result, and getResult
 * serialises it to JSON for the response. Revert does not set result. Portals are looked up
 * through channel.getData using portalId.
 */
package com.daldator.jcmsplugin.smartphone.portalEditor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcmsplugin.smartphone.json.SmartPhonePortalMapping;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalActionResult;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalManager;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalStructure;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalUtils;
import com.daldator.util.Util;

import generated.SmartPhonePortal;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SmartphonePortalActionsHandler extends JcmsFormHandler {

  private boolean                     opSavePortalStructure;
  private boolean                     opLoadPortalStructure;
  private boolean                     opRevertVersion;
  private String                      portalId;
  private String                      structureId;
  private String                      structure;
  /**
   * Stays null when load finds no portal or structure, and on revert; Jackson then writes the text
   * null.
   */
  private SmartPhonePortalActionResult result;
  private static final Logger         LOG = Logger.getLogger(SmartphonePortalActionsHandler.class);

  @Override
  public boolean processAction() throws IOException {
    // Save is checked before load, and load before revert, so if several flags are set only the
    // first one runs.
    if (validateOpSavePortalStructure()) {
      savePortalStructure();
      return true;
    } else if (validateOpLoadPortalStructure()) {
      loadPortalStructure();
      return true;
    } else if (validateOpRevertVersion()) {
      revertVersion();
      return true;
    }
    // Returns false when no flag is set, or when revert is requested without a structureId.
    return false;
  }

  private boolean validateOpRevertVersion() {
    if (opRevertVersion && Util.notEmpty(getStructureId())) {
      return true;
    }
    return false;
  }

  private boolean validateOpSavePortalStructure() {
    return opSavePortalStructure;
  }

  private boolean validateOpLoadPortalStructure() {
    return opLoadPortalStructure;
  }

  private void revertVersion() {
    // This local variable is the stored structure object; the field of the same name holds the
    // posted JSON text.
    SmartPhonePortalStructure structure = (SmartPhonePortalStructure) channel.getData(SmartPhonePortalStructure.class,
        getStructureId());
    SmartPhonePortal portal = (SmartPhonePortal) channel.getData(SmartPhonePortal.class, portalId);
    // If either id does not resolve, the null portal or structure is passed to the manager as is.
    SmartPhonePortalManager.getInstance().revertPortalStructure(portal, structure, loggedMember);
  }

  private void savePortalStructure() {
    SmartPhonePortal portal = (SmartPhonePortal) channel.getData(SmartPhonePortal.class, portalId);
    // A missing portal produces an ERROR result without calling the manager.
    if (portal == null) {
      result = new SmartPhonePortalActionResult();
      result.setActionStatus(SmartPhonePortalActionResult.SmartPhonePortalActionStatus.ERROR);
      return;
    }
    // Here structure is the field holding the raw JSON posted by the editor.
    result = SmartPhonePortalManager.getInstance().savePortalStructure(portal, structure, loggedMember);
  }

  private void loadPortalStructure() {
    SmartPhonePortal portal = (SmartPhonePortal) channel.getData(SmartPhonePortal.class, portalId);
    if (portal == null) {
      // When the portal is missing, result stays null rather than carrying an error status.
      return;
    }
    SmartPhonePortalStructure portalStructure = SmartPhonePortalManager.getInstance().getPortalStructure(portal, true);
    if (portalStructure != null) {
      // The mapping may be null if the stored JSON is empty or unparsable, yet the status is still
      // OK.
      SmartPhonePortalMapping mapping = SmartPhonePortalUtils.jsonToPortalMapping(portalStructure.getJsonStructure());
      result = new SmartPhonePortalActionResult();
      result.setActionStatus(SmartPhonePortalActionResult.SmartPhonePortalActionStatus.OK);
      result.setData(mapping);
    }
  }

  /**
   * Uses the same inclusion settings as SmartPhonePortalUtils.portalMappingToJson; a serialisation
   * error is swallowed and gives an empty string.
   */
  public String getResult() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    String res = "";
    try {
      res = mapper.writeValueAsString(result);
    } catch (JsonProcessingException e) {}
    return res;
  }

  public boolean isOpSavePortalStructure() {
    return opSavePortalStructure;
  }

  public void setOpSavePortalStructure(boolean opSavePortalStructure) {
    this.opSavePortalStructure = opSavePortalStructure;
  }

  public boolean isOpLoadPortalStructure() {
    return opLoadPortalStructure;
  }

  public void setOpLoadPortalStructure(boolean opLoadPortalStructure) {
    this.opLoadPortalStructure = opLoadPortalStructure;
  }

  public String getPortalId() {
    return portalId;
  }

  public void setPortalId(String portalId) {
    this.portalId = portalId;
  }

  public String getStructure() {
    return structure;
  }

  public void setStructure(String jsonStructure) {
    this.structure = jsonStructure;
  }

  public boolean isOpRevertVersion() {
    return opRevertVersion;
  }

  public void setOpRevertVersion(boolean opRevertVersion) {
    this.opRevertVersion = opRevertVersion;
  }

  public String getStructureId() {
    return structureId;
  }

  public void setStructureId(String structureId) {
    this.structureId = structureId;
  }

}
