/*
 * Picks display templates for blogs and blog posts during JSP rendering. The full view may switch
 * to fullold, and edit views switch to editFront in the front office. Other classes, non-JSP
 * contexts and other usages get the parent's choice.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.policy.BasicTemplatePolicyFilter;

public class BlogTemplatePolicyFilter extends BasicTemplatePolicyFilter implements PluginComponent {

  public boolean init(Plugin p) {
    return true;
  }

  /**
   * Delegates using the runtime class, so pub must not be null.
   */
  public String getTemplateUsage(Data pub, String usage) {
    return getTemplateUsage(pub.getClass(), usage);
  }

  @Override
  public String getTemplateUsage(Class<?> c, String usage) {
    if (!BlogManager.getBlogClass().isAssignableFrom(c) && !BlogManager.getPostClass().isAssignableFrom(c)) {
      return super.getTemplateUsage(c, usage);
    }

    JcmsContext jctx = Channel.getChannel().getCurrentJcmsContext();
    if (!(jctx instanceof JcmsJspContext)) {
      return super.getTemplateUsage(c, usage);
    }

    if ("full".equals(usage)) {
      if (isBlogOldFullDisplay()) {
        return "fullold";
      }

      return super.getTemplateUsage(c, usage);
    }

    else if ("edit".equals(usage) || "editFront".equals(usage)) {
      // Force the front-office edit template when in front office
      if (jctx.isInFrontOffice()) {
        // Both edit and editFront map to editFront in the front office; elsewhere the parent
        // decides.
        return "editFront";
      }
      return super.getTemplateUsage(c, usage);
    }

    return super.getTemplateUsage(c, usage);
  }

  /**
   * The single | evaluates both sides. Either the channel property or a blogOldDisplay=true
   * request parameter turns the old display on, for example on one request only.
   */
  public static boolean isBlogOldFullDisplay() {
    return Channel.getChannel().getBooleanProperty("jcmsplugin.blog.old-full-display", false)
        | HttpUtil.getBooleanParameter(Channel.getChannel().getCurrentServletRequest(), "blogOldDisplay", false);
  }
}
