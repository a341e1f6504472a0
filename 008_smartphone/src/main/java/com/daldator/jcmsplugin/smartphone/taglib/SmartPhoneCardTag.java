/*
 * Renders a data item as a card by including a resource through the IncludeTag mechanism.
 * doStartTag skips rendering when no data is set, adds a fixed CSS class in front of the caller's
 * class, and picks an include resource from the data's class unless one was given. setContext then
 * exposes the tag's attributes to that resource under fixed names.
 */
package com.daldator.jcmsplugin.smartphone.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Publication;
import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.util.Util;

import java.util.Map;

import javax.servlet.jsp.JspException;

public class SmartPhoneCardTag extends IncludeTag {

   private static final String JCMS_RESOURCE_INCLUDE_PREFIX_PROP        = "jcms.resource.include.";
   private static final String SMARTPHONE_LISTPUBLICATION_PREFIX_PROP   = "smartphone.card.";

   private Data data;
   private String css;
   boolean readable;
   /**
    * displayAbstract defaults to true, and clean() restores that default. readable and votable
    * reset to false.
    */
   boolean displayAbstract = true;
   boolean votable = false;

   @Override
   public void clean() {
      super.clean();
      data = null;
      css = null;
      readable = false;
      displayAbstract = true;
      votable = false;
   }

   @Override
   public void setContext(Map<String, Object> context, String resource) {
      super.setContext(context, resource);
      // The included resource reads these values by key name. Renaming a key here breaks any
      // resource that reads it.
      context.put("data", data);
      context.put("css", css);
      context.put("readable", readable);
      context.put("displayAbstract", displayAbstract);
      context.put("votable", votable);
   }

   @Override
   public int doStartTag() throws JspException {
      // If no data is set, nothing is included.
      if (data == null) {
         return SKIP_BODY;
      }
      // The caller's class is prefixed rather than replaced. For example, css "wide" becomes
      // "card-old wide", and a null css becomes "card-old ".
      setCss(css == null ? "card-old " : "card-old " + css);
      // A resource set explicitly by the caller takes precedence. The lookup below runs only when
      // no resource was set.
      if (getResource() == null) {
         setResource(resolveResource(data));
      }
      return super.doStartTag();
   }
   
   // A resource named after the data's class is used when configured, otherwise a generic one
   private String resolveResource(Data data) {
      // For a data item whose simple class name is "News", this builds "smartphone.card.News".
      // That name is chosen only if the channel property
      // "jcms.resource.include.smartphone.card.News" is non-empty. Otherwise the code falls back
      // to the Publication resource or the Data resource.
      String resourceName = SMARTPHONE_LISTPUBLICATION_PREFIX_PROP + data.getClass().getSimpleName();
      if (Util.notEmpty(Channel.getChannel().getProperty(JCMS_RESOURCE_INCLUDE_PREFIX_PROP + resourceName, ""))) {
         return resourceName;
      }

      if (data instanceof Publication) {
         return SMARTPHONE_LISTPUBLICATION_PREFIX_PROP + "Publication";
      }

      return SMARTPHONE_LISTPUBLICATION_PREFIX_PROP + "Data";
   }

   public void setData(Data data) {
      this.data = data;
   }

   public void setCss(String css) {
      this.css = css;
   }

   public void setReadable(boolean readable) {
      this.readable = readable;
   }

   public void setDisplayAbstract(boolean displayAbstract) {
      this.displayAbstract = displayAbstract;
   }

   public void setVotable(boolean votable) {
      this.votable = votable;
   }

}
