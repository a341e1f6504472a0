/*
 * Chooses the portal and request flags for the full display of blogs and blog posts; other
 * publications go straight to the base filter. For a blog or post in a collaborative space, it
 * first stores the matching space portlet in the request. Then, unless the old full display is on,
 * it switches to the application portal when the context workspace is not a collaborative space,
 * and flags the request to skip the header and hide publication actions. The channel and
 * BlogManager are fetched on each call rather than held in fields.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.policy.BasicPortalPolicyFilter;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.workspace.Workspace;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * {@link BlogPortalPolicyFilter} manages the display portal of a blog or a
 * blogpost depending on the workspace It manages also the skipHeader
 */
public class BlogPortalPolicyFilter extends BasicPortalPolicyFilter {

  private static final Logger LOGGER             = Logger.getLogger(BlogPortalPolicyFilter.class);

  private static final String JCMS_SKIP_HEADER                = "skipHeader"; // STRINGOK
  private static final String JCMS_PUBLICATION_ACTIONS_HIDE   = "jcms.publication.actions.hide"; // STRINGOK

  static final String PORTLET_ABILITY_CSP_APPLICATION           = "portlet.ability.jcmsplugin.collaborativespace.application"; // STRINGOK
  /**
   * Request attribute under which the chosen collaborative space portlet is stored.
   */
  static final String COLLABORATIVE_SPACE_TAB_CURRENT_PORTLET   = "collaborativeSpace.tab.currentPortlet"; // STRINGOK

  /**
   * 
   * @see com.daldator.jcms.policy.BasicPortalPolicyFilter#checkDisplay(com.daldator.jcms.portlet.DisplayContext,
   *      com.daldator.jcms.Publication, com.daldator.jcms.Member)
   */
  @Override
  public void checkDisplay(DisplayContext dc, Publication data, Member loggedMember) {
    boolean isBlog     = data instanceof AbstractBlog;
    boolean isBlogPost = data instanceof AbstractBlogPost;
    
    if (!isBlog && !isBlogPost) {
      super.checkDisplay(dc, data, loggedMember);
      return;
    }

    // Runs before the portal choice, so the portlet attribute is set whichever portal is finally
    // used.
    checkCollaborativeSpaceDisplay(dc, data, loggedMember);

    // old full display still use pub action for like, follow...
    boolean isOldFullDisplay = BlogTemplatePolicyFilter.isBlogOldFullDisplay();
    if (!isOldFullDisplay) {
      PortalInterface appPortal = PortalManager.getAppPortal();
      if (appPortal != null) {
        PortalInterface portal = dc.getPortal();
        Workspace contextWS = (portal != null) ? portal.getWorkspace() : null;
        // The portal's own workspace wins over the publication's; example: a post in a
        // collaborative space shown through a portal whose workspace is not one still gets the
        // application portal.
        boolean forceAPPPortal = !(contextWS != null ? contextWS : data.getWorkspace()).isCollaborativeSpace();
        if (forceAPPPortal) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("checkDisplay: force use of APP Portal for\n\tpost: {0}\n\tworkspace: {1} (is not a CS)\n\tportal: {2}\n\tloggedMember: {3}", //STRINGOK
                JcmsUtil.dataToString(data),
                JcmsUtil.dataToString(contextWS),
                portal instanceof Data? JcmsUtil.dataToString((Data)portal):portal,
                JcmsUtil.dataToString(loggedMember)));
          }
          // Only the display context changes; without an application portal, the current portal
          // stays.
          dc.setPortal(appPortal);
        }
      }
    }

    HttpServletRequest request = channel().getCurrentServletRequest();
    // Without a current request no flags can be set, and the old full display keeps the header and
    // actions.
    if (request != null && !isOldFullDisplay) {
      request.setAttribute(JCMS_SKIP_HEADER, true);
      // New full display hides the publication actions
      request.setAttribute(JCMS_PUBLICATION_ACTIONS_HIDE, true);
    }
    // The base filter runs last, with the portal possibly replaced.
    super.checkDisplay(dc, data, loggedMember);
  }


  /**
   * Does nothing without a current request or outside a collaborative space; for a post, the blog
   * is resolved through the BlogManager for the logged member.
   */
  private void checkCollaborativeSpaceDisplay(DisplayContext dc, Publication data, Member loggedMember) {
    HttpServletRequest request = channel().getCurrentServletRequest();
    if (request == null) {
      return;
    }


    // Also see BlogManager#findPortletBlog(AbstractBlog blog, Member member)
    if (data.getWorkspace().isCollaborativeSpace()) {
      // The CS portlet needs the current portlet attribute
      AbstractBlog blog = (data instanceof AbstractBlogPost)
          ? blogMgr().findBlog((AbstractBlogPost) data, loggedMember)
          : (AbstractBlog) data;
      setCollaborativeSpaceCurrentPortlet(blog, request);
    }
  }

  protected void setCollaborativeSpaceCurrentPortlet(AbstractBlog blog, HttpServletRequest request) {
    if (request == null) {
      return;
    }

    // The portlet is looked up for the channel's current logged member, not the member passed to
    // checkDisplay; with no matching portlet, the attribute is left untouched.
    PortalElement portlet = blogMgr().findPortletBlog(blog, channel().getCurrentLoggedMember());
    if (portlet == null) {
      return;
    }
    // The context lookups run only when trace logging is enabled.
    if (LOGGER.isTraceEnabled()) {
      JcmsContext context = channel().getCurrentJcmsContext();
      Workspace ctxWS = context != null ? context.getWorkspace() : null;
      Member ctxLogged = (context != null) ? context.getLoggedMember() : null;
      LOGGER.trace(MessageFormat.format("Force use of CS portlet: {0}, portlet ws: {1}, context ws: {2}, loggedMember: {3}, for blog: {4}", //STRINGOK
          JcmsUtil.dataToString(portlet),
          JcmsUtil.dataToString(portlet.getWorkspace()),
          JcmsUtil.dataToString(ctxWS),
          JcmsUtil.dataToString(ctxLogged),
          JcmsUtil.dataToString(blog)));
    }
    request.setAttribute(COLLABORATIVE_SPACE_TAB_CURRENT_PORTLET, portlet);
  }


  private static BlogManager blogMgr() {
    return BlogManager.getInstance();
  }

  private static Channel channel() { return Channel.getChannel(); }

}
