// Stand-in for the host's CategorySettings (not in the repo): options of a category chooser widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.Category;
import com.daldator.jcms.taglib.CategoryFilter;
import com.daldator.jcms.taglib.settings.ControlSettings;

public class CategorySettings extends ControlSettings<CategorySettings> {

  public CategorySettings root(Category root) {
    return addOption("root", root);
  }

  public CategorySettings filter(CategoryFilter filter) {
    return addOption("filter", filter);
  }

  public CategorySettings disableLiveCreation() {
    return addOption("liveCreation", Boolean.FALSE);
  }

  /** The same chooser shown as a tree. */
  public CategoryTreeSettings tree() {
    return new CategoryTreeSettings(options);
  }
}
