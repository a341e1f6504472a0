/*
 * Adds a smartphone full-display JSP to the generated templates of each content type that does not
 * extend another type. Every such type is mapped to one shared plugin template.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.policy.BasicChannelPolicyFilter;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class SmartPhoneTemplateChannelPolicyFilter extends BasicChannelPolicyFilter {

  /** Logger */
  private static final Logger logger = Logger.getLogger(SmartPhoneTemplateChannelPolicyFilter.class);


  @Override
  public void checkJSPMetaTemplates(Map templates, String className, Element typeElem, boolean isExtends) {
    if(isExtends) {
      logger.trace(className+" is an extension, not generating SmartPhone full display template");
      return;
    }

    logger.debug("Generating SmartPhone Templates for class "+className);

    // For example, class Article yields doSmartPhoneArticleFullDisplay.jsp.
    templates.put("doSmartPhone"+className+"FullDisplay.jsp","../plugins/SmartPhonePlugin/templates/doSmartPhone_Type_FullDisplay.jsp");
  }
  
}
