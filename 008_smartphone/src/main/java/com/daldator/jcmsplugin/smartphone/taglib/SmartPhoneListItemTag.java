/*
 * Renders a data item as a list entry by including a resource through the IncludeTag mechanism.
 * doStartTag skips rendering when no data is set, and resolves the resource from the data's class
 * unless one was given. setContext passes the attributes to the resource under fixed keys. The
 * setters for data and readable both combine readable with the publication's tracking status, so
 * the final value does not depend on the order the attributes are set.
 */
package com.daldator.jcmsplugin.smartphone.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.util.Util;

import java.util.Map;

import javax.servlet.jsp.JspException;

public class SmartPhoneListItemTag extends IncludeTag {

   private static final String JCMS_RESOURCE_INCLUDE_PREFIX_PROP        = "jcms.resource.include.";
   private static final String SMARTPHONE_LISTPUBLICATION_PREFIX_PROP   = "smartphone.listItem.";

   private Data data;
   private String css;
   boolean readable;
   boolean displayAbstract = true;
   /**
    * displayAbstract and displayDataIcon default to true, and clean() restores that default.
    * readable resets to false.
    */
   boolean displayDataIcon = true;

   @Override
   public void clean() {
      super.clean();
      data = null;
      css = null;
      readable = false;
      displayAbstract = true;
      displayDataIcon = true;
   }

   @Override
   public void setContext(Map<String, Object> context, String resource) {
      super.setContext(context, resource);
      context.put("data", data);
      context.put("css", css);
      context.put("readable", readable);
      context.put("displayAbstract", displayAbstract);
      context.put("displayDataIcon", displayDataIcon);
   }

   @Override
   public int doStartTag() throws JspException {
      if (data == null) {
         return SKIP_BODY;
      }

      // A caller-supplied resource wins over the class-based lookup.
      if (getResource() == null) {
         setResource(resolveResource(data));
      }

      return super.doStartTag();
   }
   
   // A resource named after the data's class is used when configured, otherwise a generic one
   private String resolveResource(Data data) {
      // The class-specific name, such as "smartphone.listItem.News", is used only when its
      // "jcms.resource.include." property is non-empty. Otherwise Publication and Member data get
      // their own generic resource, and anything else gets the Data resource.
      String resourceName = SMARTPHONE_LISTPUBLICATION_PREFIX_PROP + data.getClass().getSimpleName();
      if (Util.notEmpty(Channel.getChannel().getProperty(JCMS_RESOURCE_INCLUDE_PREFIX_PROP + resourceName, ""))) {
         return resourceName;
      }

      if (data instanceof Publication) {
         return SMARTPHONE_LISTPUBLICATION_PREFIX_PROP + "Publication";
      } else if (data instanceof Member) {
         return SMARTPHONE_LISTPUBLICATION_PREFIX_PROP + "Member";
      }

      return SMARTPHONE_LISTPUBLICATION_PREFIX_PROP + "Data";
   }

   public void setData(Data data) {
      this.data = data;
      if (this.data != null && this.data instanceof Publication) {
         // For publications, readable can stay true only if the publication is tracked. Other data
         // leaves readable as it was given.
         this.readable = readable && ((Publication) data).isTracked();
      }
   }

   public void setCss(String css) {
      this.css = css;
   }

   /**
    * This repeats the check in setData, so the result is the same in either order. With
    * readable=true and an untracked publication, setReadable then setData gives true, then false.
    * setData then setReadable gives false, then false.
    */
   public void setReadable(boolean readable) {
      this.readable = readable;
      if (this.data != null && this.data instanceof Publication) {
         this.readable = this.readable && ((Publication) data).isTracked();
      }
   }

   public void setDisplayAbstract(boolean displayAbstract) {
      this.displayAbstract = displayAbstract;
   }
   
   public void setDisplayDataIcon(boolean displayDataIcon) {
      this.displayDataIcon = displayDataIcon;
   }
}
