// Stand-in for the host's IncludeTag (not in the repo): includes the JSP a resource name stands for (property
// jcms.resource.include.<resource>), with a context map the tag fills (request attribute jcms.include.context).
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IncludeTag extends BodyTagSupport {

  public static final String CONTEXT_ATTRIBUTE = "jcms.include.context";

  private String resource;

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  /** Puts the tag's values in the context of the included JSP. */
  public void setContext(Map<String, Object> context, String resource) {
    context.put("resource", resource);
  }

  /** Resets the tag for its next use. */
  public void clean() {
    resource = null;
  }

  @Override
  public int doStartTag() throws JspException {
    Map<String, Object> context = new HashMap<String, Object>();
    setContext(context, resource);
    String path = Channel.getChannel().getProperty("jcms.resource.include." + resource);
    if (pageContext != null) {
      pageContext.getRequest().setAttribute(CONTEXT_ATTRIBUTE, context);
      if (path != null) {
        try {
          pageContext.include(path);
        } catch (Exception ex) {
          throw new JspException("Cannot include " + path, ex);
        }
      }
    }
    return SKIP_BODY;
  }

  @Override
  public int doAfterBody() throws JspException {
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() {
    clean();
    return EVAL_PAGE;
  }
}
