// Stand-in for the host's EnumerateSettings (not in the repo): options of a choice-list widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

public class EnumerateSettings extends ControlSettings<EnumerateSettings> {

  public EnumerateSettings enumLabels(String... labels) {
    return addOption("enumLabels", labels);
  }

  public EnumerateSettings enumValues(String... values) {
    return addOption("enumValues", values);
  }
}
