// Stand-in for the host's LanguageSettings (not in the repo): options of a form widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.BasicSettings;

public class LanguageSettings extends BasicSettings<LanguageSettings> {

  public LanguageSettings select() {
    return addOption("select", Boolean.TRUE);
  }

  public LanguageSettings enumValues(java.util.List<String> values) {
    return addOption("enumValues", values);
  }
}
