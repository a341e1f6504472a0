// Stand-in for the host's DataAttribute (not in the repo): data-* attributes of a markup element.
package com.daldator.jcms.uicomponent;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataAttribute {

  private final Map<String, String> data = new LinkedHashMap<String, String>();

  public DataAttribute addData(String name, String value) {
    data.put(name, value);
    return this;
  }

  /** The action the page's scripts run on the element. */
  public DataAttribute addDaldatorActionData(String action) {
    return addData("daldator-action", action);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : data.entrySet()) {
      sb.append(" data-").append(e.getKey()).append("=\"").append(e.getValue()).append('"');
    }
    return sb.toString();
  }

  /** The data-* attributes, by full attribute name. */
  public Map<String, Object> getDataAttributeMap() {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, String> e : data.entrySet()) {
      map.put("data-" + e.getKey(), e.getValue());
    }
    return map;
  }
}
