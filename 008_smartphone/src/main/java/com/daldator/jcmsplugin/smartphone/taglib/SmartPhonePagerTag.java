/*
 * Includes a pager through the IncludeTag mechanism, using the "jmobile-pager" resource unless
 * another is given. The paging attributes (page size, total size, start offset, mode, and the
 * parameters to carry along) are stored by setters and exposed to the included resource by
 * setContext. The defaults are set in both the constructor and clean(), so a new handler and a
 * reused one start from the same paging values. A static helper converts a query portlet's pager
 * setting into a PagerMode.
 */
package com.daldator.jcmsplugin.smartphone.taglib;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;

import generated.PortletQueryForeach;

import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

public class SmartPhonePagerTag extends IncludeTag {

   /**
    * PAGES and SHOW_MORE are the two pager styles passed to the included resource as "pagerMode".
    */
   public enum PagerMode {
      PAGES, SHOW_MORE
   }
   
   private static final String PQF_PAGER_LINK = "Link";
   private static final String PQF_PAGER_PAGES = "Yes";
   private static final String PQF_PAGER_SHOW_MORE = "ShowMore";

   private String css;
   private int pageSize;
   private int totalSize;
   private int start;
   private PagerMode pagerMode;
   private Map<String, Object> parametersMap;
   private String parametersPrefix;
   
   private static final Logger LOGGER = Logger.getLogger(SmartPhonePagerTag.class);

   /**
    * Maps the portlet's setting: "Yes" gives PAGES, "ShowMore" gives SHOW_MORE, and any other
    * value, including "Link" or null, gives null. Calling equals on the constant means a null
    * setting returns null instead of throwing. A null foreach argument, however, throws a
    * NullPointerException.
    */
   public static PagerMode getPortletPublicationListPagerMode(PortletQueryForeach foreach) {
      if (PQF_PAGER_PAGES.equals(foreach.getShowPager())) {
         return PagerMode.PAGES;
      } else if (PQF_PAGER_SHOW_MORE.equals(foreach.getShowPager())) {
         return PagerMode.SHOW_MORE;
      }
      
      return null;
   }
   
   public SmartPhonePagerTag() {
      super();
      // The page size starts from SmartPhoneManager's default, and setPageSize can override it per
      // use.
      this.pageSize = SmartPhoneManager.getInstance().getDefaultPageSize();
      // -1 marks a total size that was never set, so the resource can tell it apart from a real
      // total of 0.
      totalSize = -1;
      start = 0;
      pagerMode = PagerMode.SHOW_MORE;
   }

   @Override
   public void clean() {
      super.clean();
      // css and parametersPrefix become empty strings here, but they are left null by the
      // constructor. A new handler and a reused one therefore differ in these two values.
      this.css = "";
      this.pageSize = SmartPhoneManager.getInstance().getDefaultPageSize();
      totalSize = -1;
      start = 0;
      pagerMode = PagerMode.SHOW_MORE;
      parametersMap = null;
      parametersPrefix = "";
   }

   @Override
   public void setContext(Map<String, Object> context, String resource) {
      super.setContext(context, resource);
      context.put("css", css);
      context.put("pageSize", pageSize);
      context.put("totalSize", totalSize);
      context.put("start", start);
      context.put("pagerMode", pagerMode);
      context.put("parametersMap", parametersMap);
      context.put("parametersPrefix", parametersPrefix);
   }

   @Override
   public int doStartTag() throws JspException {
      // An explicitly set resource is kept. Only an unset one falls back to "jmobile-pager".
      if (this.getResource() == null) {
         this.setResource("jmobile-pager");
      }
      return super.doStartTag();
   }
   @Override
   public int doAfterBody() throws JspException {
      return super.doAfterBody();
   }

   @Override
   public int doEndTag() {
      return super.doEndTag();
   }
   
   public void setCss(String css) {
      this.css = css;
   }

   public void setPageSize(int pageSize) {
      this.pageSize = pageSize;
   }
   
   public void setTotalSize(int totalSize) {
      this.totalSize = totalSize;
   }
   
   public void setStart(int start) {
      this.start = start;
   }
   
   public void setPagerMode(PagerMode pagerMode) {
      this.pagerMode = pagerMode;
   }

   public void setParametersMap(Map<String, Object> parametersMap) {
      this.parametersMap = parametersMap;
   }

   public void setParametersPrefix(String parametersPrefix) {
      this.parametersPrefix = parametersPrefix;
   }
   
}
