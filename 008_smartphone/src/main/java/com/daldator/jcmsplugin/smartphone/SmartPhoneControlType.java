package com.daldator.jcmsplugin.smartphone;

/**
 * Form control types, each tied to the resource key of its rendering.
 */
public enum SmartPhoneControlType {

  /** a textarea */
  TEXTAREA("smartphone.control-textarea"),

  /** a wysiwyg */
  WYSIWYG("smartphone.control-wysiwyg"),

  /** a wikiarea */
  WIKIAREA("smartphone.control-wikiarea"),

  /** a date */
  DATE("smartphone.control-date"),

  /** a field */
  TEXTFIELD("smartphone.control-textfield"),

  /** a select field */
  ENUMERATE("smartphone.control-enumerate"),

  /** a number field */
  NUMBER("smartphone.control-number"),

  /** a dynamic select field */
  CHOOSER("smartphone.control-chooser"),

  /** a flipswitch field */
  FLIPSWITCH("smartphone.control-flipswitch");

  private String resource;

  /**
   * @param resource the resource of the control
   */
  private SmartPhoneControlType(String resource) {
    // The resource key is fixed per constant and exposed through getResource.
    this.resource = resource;
  }

  /**
   * @return the resource
   */
  public String getResource() {
    return resource;
  }

}
