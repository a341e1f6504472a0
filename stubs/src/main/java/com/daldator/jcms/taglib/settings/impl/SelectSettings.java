// Stand-in for the host's SelectSettings (not in the repo): options of a form widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.BasicSettings;

public class SelectSettings extends BasicSettings<SelectSettings> {

  public SelectSettings enumItems(java.util.List<SelectOption> items) {
    return addOption("enumItems", items);
  }
}
