// Stand-in for the host's BasicChannelPolicyFilter (not in the repo): a channel policy filter; when the host
// generates the JSP templates of a type, each filter may add template files (name -> template to copy).
package com.daldator.jcms.policy;

import java.util.Map;

import org.jdom.Element;

public class BasicChannelPolicyFilter {

  public void checkJSPMetaTemplates(Map templates, String className, Element typeElem, boolean isExtends) {
  }
}
