// Stand-in for the host's SelectOption (not in the repo): a label and value of a select widget.
package com.daldator.jcms.taglib.settings.impl;

public class SelectOption {

  private final String label;
  private final String value;

  public SelectOption(String label, String value) {
    this.label = label;
    this.value = value;
  }

  public String getLabel() {
    return label;
  }

  public String getValue() {
    return value;
  }
}
