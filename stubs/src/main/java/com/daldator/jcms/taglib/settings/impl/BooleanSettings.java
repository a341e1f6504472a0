// Stand-in for the host's BooleanSettings (not in the repo): options of a form widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.BasicSettings;

public class BooleanSettings extends BasicSettings<BooleanSettings> {
}
