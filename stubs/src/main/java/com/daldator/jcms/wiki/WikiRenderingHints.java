// Stand-in for the host's WikiRenderingHints (not in the repo): the options of one wiki rendering (base URL of
// the links, attributes the caller sets).
package com.daldator.jcms.wiki;

import java.util.HashMap;
import java.util.Map;

public class WikiRenderingHints {

  private String baseUrl;
  private final Map<Object, Object> attributes = new HashMap<Object, Object>();

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public Object getAttribute(Object name) {
    return attributes.get(name);
  }

  public void setAttribute(Object name, Object value) {
    attributes.put(name, value);
  }

  /** Sets every attribute of the map. */
  public void setAttributes(Map<?, ?> map) {
    attributes.putAll(map);
  }
}
