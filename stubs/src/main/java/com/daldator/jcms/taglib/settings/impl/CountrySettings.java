// Stand-in for the host's CountrySettings (not in the repo): options of a form widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.BasicSettings;

public class CountrySettings extends BasicSettings<CountrySettings> {
}
