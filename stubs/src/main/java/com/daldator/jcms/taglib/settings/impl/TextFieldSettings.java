// Stand-in for the host's TextFieldSettings (not in the repo): options of a text field widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

import java.util.Map;

public class TextFieldSettings extends ControlSettings<TextFieldSettings> {

  /** Extra HTML attributes of the field. */
  public TextFieldSettings htmlAttributes(Map<String, String> attributes) {
    return addOption("htmlAttributes", attributes);
  }

  public TextFieldSettings dataAttributes(Map<String, Object> attributes) {
    return addOption("dataAttributes", attributes);
  }
}
