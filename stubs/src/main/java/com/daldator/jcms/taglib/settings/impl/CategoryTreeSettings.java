// Stand-in for the host's CategoryTreeSettings (not in the repo): options of a category chooser shown as a tree.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

import java.util.Map;

public class CategoryTreeSettings extends ControlSettings<CategoryTreeSettings> {

  public CategoryTreeSettings(Map<String, Object> options) {
    this.options.putAll(options);
    this.options.put("tree", Boolean.TRUE);
  }
}
