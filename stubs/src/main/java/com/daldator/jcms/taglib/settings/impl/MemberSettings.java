// Stand-in for the host's MemberSettings (not in the repo): options of a member chooser widget.
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.ControlSettings;

public class MemberSettings extends ControlSettings<MemberSettings> {
}
