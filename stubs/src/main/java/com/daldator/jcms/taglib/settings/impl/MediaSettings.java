// Stand-in for the host's MediaSettings (not in the repo): options of a form widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.AbstractChooserSettings;

public class MediaSettings extends AbstractChooserSettings<MediaSettings> {
}
