/*
 * Renders a breadcrumb through a JSP tag. The attributes collected by the setters are passed in
 * one call to SmartPhoneManager.getBreadCrumb, together with the current user's language, and the
 * returned markup is printed directly into the page. The tag never evaluates its body, and it
 * resets its own attributes after each render.
 */
package com.daldator.jcmsplugin.smartphone.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneService;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

public class SmartPhoneBreadCrumbTag extends BodyTagSupport {

   private Data              data;
   private SmartPhoneService service;
   private Workspace         workspace;
   private String            css;
   private String[]          addedItems;

   private String            icon;

   private static final Logger LOGGER             = Logger.getLogger(SmartPhoneBreadCrumbTag.class);

   /**
    * Resets the state after a render. css and icon go back to empty strings rather than null,
    * while the object references go back to null.
    */
   protected void clean() {
      data = null;
      service = null;
      workspace = null;
      css = "";
      addedItems = null;
      icon = "";
   }

   @Override
   public int doStartTag() throws JspException {
      // If writing fails with an IOException, the error is only logged. The page continues, and
      // clean() still runs below.
      try {
         pageContext.getOut().print(SmartPhoneManager.getInstance().getBreadCrumb(
               workspace, icon, service, data,
               Channel.getChannel().getCurrentUserLang(), css, addedItems));
      } catch (IOException e) {
         LOGGER.warn("Cannot display SmartPhoneBreadcrumbTag", e);
      }
      // Clearing here, before returning, stops attributes from one use of the tag leaking into the
      // next use of the same handler instance.
      clean();
      return SKIP_BODY;
   }

   @Override
   public int doEndTag() {
      return EVAL_PAGE;
   }

   public void setData(Data data) {
      this.data = data;
   }

   public void setService(SmartPhoneService service) {
      this.service = service;
   }

   public void setWorkspace(Workspace workspace) {
      this.workspace = workspace;
   }

   public void setCss(String css) {
      this.css = css;
   }

   /**
    * Because this is varargs, a call with no arguments stores an empty array, not null.
    */
   public void setAddedItems(String... addedItems) {
      this.addedItems = addedItems;
   }

   public String getIcon() {
      return icon;
   }

   public void setIcon(String icon) {
      this.icon = icon;
   }

}
