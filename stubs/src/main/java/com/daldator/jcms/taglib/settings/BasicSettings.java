// Stand-in for the host's BasicSettings (not in the repo): the base of the typed widget settings.
package com.daldator.jcms.taglib.settings;

public abstract class BasicSettings<T extends BasicSettings<T>> extends ControlSettings<T> {
}
