/*
 * Includes a portlet through the IncludeTag mechanism. doStartTag does nothing when no portlet is
 * set, and it uses "smartphone.portlet" unless another resource was given. setContext hands the
 * portlet to the included resource under the key "portlet".
 */
package com.daldator.jcmsplugin.smartphone.taglib;

import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.IncludeTag;

import java.util.Map;

import javax.servlet.jsp.JspException;

public class SmartPhoneIncludePortletTag extends IncludeTag {

   private static final long serialVersionUID = 1L;

   private PortalElement portlet;

   @Override
   public int doStartTag() throws JspException {
      if (portlet == null) {
         return SKIP_BODY;
      }
      // An explicitly set resource is kept. The default applies only when none was given.
      if (getResource() == null) {
         setResource("smartphone.portlet");
      }
      return super.doStartTag();
   }

   @Override
   public void clean() {
      super.clean();
      // Clearing the portlet keeps a reused handler from showing the previous portlet.
      portlet = null;
   }

   @Override
   public void setContext(Map<String, Object> context, String resource) {
      super.setContext(context, resource);
      context.put("portlet", portlet);
   }

   /////////////////////////////////////////////////////////
   //   ACCESSORS
   //////////////////////////////////////////////////////// 

   public PortalElement getPortlet() {
      return portlet;
   }

   /**
    * @param portlet the portlet to display
    */
   public void setPortlet(PortalElement portlet) {
      this.portlet = portlet;
   }
}
