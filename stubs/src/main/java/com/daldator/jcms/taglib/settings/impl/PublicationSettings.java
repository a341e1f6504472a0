// Stand-in for the host's PublicationSettings (not in the repo): options of a publication chooser widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

public class PublicationSettings extends com.daldator.jcms.taglib.settings.AbstractChooserSettings<PublicationSettings> {

  /** Only publications of this type (or a subtype). */
  public PublicationSettings superType(Class<?> type) {
    return addOption("superType", type);
  }
}
