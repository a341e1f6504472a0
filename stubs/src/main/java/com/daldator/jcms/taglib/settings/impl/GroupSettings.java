// Stand-in for the host's GroupSettings (not in the repo): options of a form widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.AbstractChooserSettings;

public class GroupSettings extends AbstractChooserSettings<GroupSettings> {
}
