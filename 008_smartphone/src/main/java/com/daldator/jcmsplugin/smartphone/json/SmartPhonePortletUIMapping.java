package com.daldator.jcmsplugin.smartphone.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The display settings of one portlet in a mobile portal's JSON structure, kept as the editor writes them
 * (key -> value).
 */
public class SmartPhonePortletUIMapping {

  private Map<String, Object> settings = new LinkedHashMap<String, Object>();

  @JsonAnyGetter
  public Map<String, Object> getSettings() {
    return settings;
  }

  @JsonAnySetter
  public void setSetting(String key, Object value) {
    settings.put(key, value);
  }
}
