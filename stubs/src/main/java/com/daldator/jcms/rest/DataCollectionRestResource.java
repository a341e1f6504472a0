// Stand-in for the host's DataCollectionRestResource (not in the repo): a REST resource that answers one data
// (field data) or a collection (field pagerData), as XML or JSON (the first variant the resource lists): the
// data's id, type and text, each item likewise. DELETE goes to doDelete().
package com.daldator.jcms.rest;

import com.daldator.jcms.Data;
import com.daldator.util.XmlUtil;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class DataCollectionRestResource extends JcmsRestResource {

  protected Data data;
  protected PagerData pagerData = new PagerData();

  public DataCollectionRestResource(Context context, Request request, Response response) {
    super(context, request, response);
  }

  @Override
  public void removeRepresentations() {
    doDelete();
  }

  protected void doDelete() {
  }

  /** The data, else the collection, in the resource's first variant. */
  public Representation getPreferredRepresentation() {
    Variant variant = getVariants().isEmpty() ? new Variant(MediaType.APPLICATION_JSON) : getVariants().get(0);
    return represent(variant);
  }

  @Override
  public Representation represent(Variant variant) {
    boolean json = MediaType.APPLICATION_JSON.equals(variant.getMediaType(), true);
    StringBuilder sb = new StringBuilder();
    if (data != null) {
      append(sb, data, json, "data");
    } else {
      sb.append(json ? "[" : "<collection>");
      boolean first = true;
      for (Object item : pagerData.getCollection()) {
        sb.append(json && !first ? "," : "");
        append(sb, item, json, pagerData.getItemTagName().isEmpty() ? "item" : pagerData.getItemTagName());
        first = false;
      }
      sb.append(json ? "]" : "</collection>");
    }
    return new StringRepresentation(sb.toString(), json ? MediaType.APPLICATION_JSON : MediaType.TEXT_XML);
  }

  private static void append(StringBuilder sb, Object item, boolean json, String tag) {
    String id = item instanceof Data ? ((Data) item).getId() : null;
    String type = item.getClass().getSimpleName();
    String text = String.valueOf(item);
    if (json) {
      sb.append("{\"id\":").append(id == null ? "null" : "\"" + escape(id) + "\"").append(",\"type\":\"").append(type)
          .append("\",\"text\":\"").append(escape(text)).append("\"}");
    } else {
      sb.append('<').append(tag).append(" id=\"").append(XmlUtil.normalize(id)).append("\" type=\"").append(type).append("\">")
          .append(XmlUtil.normalize(text)).append("</").append(tag).append('>');
    }
  }

  /** The text as the inside of a JSON string (Jackson's quoting). */
  private static String escape(String s) {
    return new String(JsonStringEncoder.getInstance().quoteAsString(s));
  }
}
