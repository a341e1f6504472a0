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

  /** The values (texts, or data given by id). */
  public EnumerateSettings enumValues(java.util.Collection<?> values) {
    return addOption("enumValues", values);
  }

  public EnumerateSettings enumLabels(java.util.Collection<?> labels) {
    return addOption("enumLabels", labels);
  }

  /** Shown as a select list. */
  public EnumerateSettings select() {
    return addOption("display", "select");
  }

  /** A single value may be chosen. */
  public EnumerateSettings single() {
    return addOption("multiple", Boolean.FALSE);
  }

  /** Shown as radio buttons. */
  public EnumerateSettings radio() {
    return addOption("display", "radio");
  }

  /** The label of the empty choice. */
  public EnumerateSettings emptyValueLabel(String label) {
    return addOption("emptyValueLabel", label);
  }
}
