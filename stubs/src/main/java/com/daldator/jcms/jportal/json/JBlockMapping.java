// Stand-in for the host's JBlockMapping (not in the repo): a block of a JPortal structure: nested blocks or one portlet.
package com.daldator.jcms.jportal.json;

import java.util.ArrayList;

public class JBlockMapping {

  private String id;
  private ArrayList<JBlockMapping> jBlocks;
  private JBlockUIMapping ui;
  private JBlockOptionsMapping options;
  private JPortletMapping jportlet;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @com.fasterxml.jackson.annotation.JsonProperty("jBlocks")
  public ArrayList<JBlockMapping> getJBlocks() {
    return jBlocks;
  }

  @com.fasterxml.jackson.annotation.JsonProperty("jBlocks")
  @com.fasterxml.jackson.databind.annotation.JsonDeserialize(contentAs = JBlockMapping.class)
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setJBlocks(ArrayList jBlocks) {
    this.jBlocks = jBlocks;
  }

  public JBlockUIMapping getUi() {
    return ui;
  }

  public void setUi(JBlockUIMapping ui) {
    this.ui = ui;
  }

  public JBlockOptionsMapping getOptions() {
    return options;
  }

  public void setOptions(JBlockOptionsMapping options) {
    this.options = options;
  }

  public JPortletMapping getJportlet() {
    return jportlet;
  }

  public void setJportlet(JPortletMapping jportlet) {
    this.jportlet = jportlet;
  }
}
