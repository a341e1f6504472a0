// Stand-in for the host's form-control settings (not in the repo): a fluent map of a widget's options.
package com.daldator.jcms.taglib.settings;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class ControlSettings<T extends ControlSettings<T>> {

  protected final Map<String, Object> options = new LinkedHashMap<String, Object>();

  public T name(String name) {
    return addOption("name", name);
  }

  public T value(Object value) {
    return addOption("value", value);
  }

  public T placeholder(String placeholder) {
    return addOption("placeholder", placeholder);
  }

  public T aria(String name, String value) {
    return addOption("aria-" + name, value);
  }

  public T onChange(String action) {
    return addOption("onChange", action);
  }

  public T dataAttribute(String name, String value) {
    return addOption("data-" + name, value);
  }

  public T required() {
    return addOption("required", Boolean.TRUE);
  }

  /** CSS classes of the widget. */
  public T css(String css) {
    return addOption("css", css);
  }

  /** Extra HTML attributes of the widget, as written in the tag. */
  public T htmlAttributes(String attributes) {
    return addOption("htmlAttributes", attributes);
  }

  public T addOption(String name, Object value) {
    options.put(name, value);
    return (T) this;
  }
}
