// Stand-in for the host's DateSettings (not in the repo): options of a date chooser widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

public class DateSettings extends ControlSettings<DateSettings> {
}
