// Stand-in for the Restlet 1.1 API (org.restlet.data, served by no registry): the fields of a posted form,
// read from a URL-encoded entity (name=value&...) as a URL's query is (URLUtils), each name's values in order.
package org.restlet.data;

import com.daldator.util.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.resource.Representation;

public class Form {

  private final List<Parameter> parameters = new ArrayList<Parameter>();

  public Form() {
  }

  /** The fields of the entity's text (none for a null entity). */
  public Form(Representation entity) {
    String text;
    try {
      text = entity == null ? null : entity.getText();
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException(ex);
    }
    for (Map.Entry<String, String[]> e : URLUtils.parseUrlQueryString(text == null ? null : "?" + text).entrySet()) {
      for (String value : e.getValue()) {
        parameters.add(new Parameter(e.getKey(), value));
      }
    }
  }

  public void add(String name, String value) {
    parameters.add(new Parameter(name, value));
  }

  /** The first field of the name, or null. */
  public Parameter getFirst(String name) {
    for (Parameter p : parameters) {
      if (p.getName().equals(name)) {
        return p;
      }
    }
    return null;
  }

  public String getFirstValue(String name) {
    Parameter p = getFirst(name);
    return p == null ? null : p.getValue();
  }

  public Set<String> getNames() {
    Set<String> names = new LinkedHashSet<String>();
    for (Parameter p : parameters) {
      names.add(p.getName());
    }
    return names;
  }

  /** The values of the fields of the name joined with the separator, or null when there is none. */
  public String getValues(String name, String separator, boolean ignoreCase) {
    StringBuilder sb = null;
    for (Parameter p : parameters) {
      if (ignoreCase ? p.getName().equalsIgnoreCase(name) : p.getName().equals(name)) {
        sb = sb == null ? new StringBuilder(p.getValue()) : sb.append(separator).append(p.getValue());
      }
    }
    return sb == null ? null : sb.toString();
  }
}
