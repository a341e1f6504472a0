package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

/**
 * Define the history of the smartphone portal structure.
 */
public class SmartPhonePortalStructure extends Data implements DBData {

  /** The serial uid. */
  private static final long serialVersionUID = 1L;

  /** The smart phone portal id. */
  private String smartPhonePortalId;

  /** The json structure. */
  private String jsonStructure;

  /** The published. */
  private Boolean published;

  /**
   * Title stored when this structure is published.
   */
  private String customTitle;

  /**
   * Instantiates a new smart phone portal structure.
   */
  public SmartPhonePortalStructure() {}

  /**
   * Instantiates a new smart phone portal structure.
   * 
   * @param portalId the portal id
   * @param json the json
   */
  public SmartPhonePortalStructure(String portalId, String json) {
    // Used to wrap a portal's published structure field; this instance has no author and is not
    // stored.
    jsonStructure = json;
    smartPhonePortalId = portalId;
  }

  /**
   * Gets the smart phone portal id.
   * 
   * @return the smart phone portal id
   */
  public String getSmartPhonePortalId() {
    return smartPhonePortalId;
  }

  /**
   * Sets the smart phone portal id.
   * 
   * @param smartPhonePortalId the new smart phone portal id
   */
  public void setSmartPhonePortalId(String smartPhonePortalId) {
    this.smartPhonePortalId = smartPhonePortalId;
  }

  /**
   * Gets the json structure.
   * 
   * @return the json structure
   */
  public String getJsonStructure() {
    return jsonStructure;
  }

  /**
   * Sets the json structure.
   * 
   * @param jsonStructure the new json structure
   */
  public void setJsonStructure(String jsonStructure) {
    this.jsonStructure = jsonStructure;
  }

  /**
   * Gets the published.
   * 
   * @return the published
   */
  public Boolean getPublished() {
    // A null published flag is reported as false, so rows never published read as unpublished.
    return published == null ? false : published;
  }

  /**
   * Sets the published.
   * 
   * @param published the new published
   */
  public void setPublished(Boolean published) {
    this.published = published;
  }

  public String getCustomTitle() {
    return customTitle;
  }

  public void setCustomTitle(String customTitle) {
    this.customTitle = customTitle;
  }
}
