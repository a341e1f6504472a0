// Stand-in for the host's MemberSettings (not in the repo): options of a member chooser widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

public class MemberSettings extends com.daldator.jcms.taglib.settings.AbstractChooserSettings<MemberSettings> {

  /** Which members the chooser offers. */
  public enum MemberFilter {
    ACCOUNT
  }

  public MemberSettings filter(MemberFilter filter) {
    return addOption("filter", filter);
  }

  /** Shown as a select list of the enumerated values. */
  public MemberSettings select() {
    return addOption("display", "select");
  }

  /** The members offered (a null value for none). */
  public MemberSettings enumValues(java.util.Collection<?> values) {
    return addOption("enumValues", values);
  }

  public MemberSettings enumLabels(java.util.Collection<?> labels) {
    return addOption("enumLabels", labels);
  }
}
