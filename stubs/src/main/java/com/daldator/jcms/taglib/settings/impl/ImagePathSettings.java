// Stand-in for the host's ImagePathSettings (not in the repo): options of a form widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.AbstractChooserSettings;

public class ImagePathSettings extends AbstractChooserSettings<ImagePathSettings> {
}
