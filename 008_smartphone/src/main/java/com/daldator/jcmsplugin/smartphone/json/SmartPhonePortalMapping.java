/*
 * Jackson-bound holder for a portal description read from JSON, made of a list of portlet mappings
 * plus one UI mapping, each filled through its setter.
 */
package com.daldator.jcmsplugin.smartphone.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * JSON keys that match no property here are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartPhonePortalMapping {
private List<SmartPhonePortletMapping> portlets;
  private SmartPhonePortalUIMapping ui;

  public List<SmartPhonePortletMapping> getPortlets() {
    return portlets;
  }

  public void setPortlets(List<SmartPhonePortletMapping> portlets) {
    this.portlets = portlets;
  }

  public SmartPhonePortalUIMapping getUi() {
    return ui;
  }

  public void setUi(SmartPhonePortalUIMapping ui) {
    this.ui = ui;
  }
}
