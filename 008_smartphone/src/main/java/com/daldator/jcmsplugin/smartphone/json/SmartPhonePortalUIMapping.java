package com.daldator.jcmsplugin.smartphone.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The look of a mobile portal in its JSON structure: css properties (camelCase name -> value), custom CSS
 * and custom JavaScript. Other keys the editor writes are kept as they are.
 */
public class SmartPhonePortalUIMapping {

  private Map<String, String> css;
  private String customCss;
  private String customJS;
  private Map<String, Object> other = new LinkedHashMap<String, Object>();

  public Map<String, String> getCss() {
    return css;
  }

  public void setCss(Map<String, String> css) {
    this.css = css;
  }

  public String getCustomCss() {
    return customCss;
  }

  public void setCustomCss(String customCss) {
    this.customCss = customCss;
  }

  public String getCustomJS() {
    return customJS;
  }

  public void setCustomJS(String customJS) {
    this.customJS = customJS;
  }

  @JsonAnyGetter
  public Map<String, Object> getOther() {
    return other;
  }

  @JsonAnySetter
  public void setOther(String key, Object value) {
    other.put(key, value);
  }
}
