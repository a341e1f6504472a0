// Stand-in for the host's policy filter registry (not in the repo): the policy filters the descriptors
// declare, and the rights chain that hands a decision through every rights policy filter in order.
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PolicyManager {

  private static final PolicyManager instance = new PolicyManager();

  private final List<Object> filters = new CopyOnWriteArrayList<Object>();

  public static PolicyManager getInstance() {
    return instance;
  }

  public void addPolicyFilter(Object filter) {
    filters.add(filter);
  }

  /** The filters of a kind (rights, data icon...), rights filters by their order. */
  public <T> List<T> getPolicyFilters(Class<T> kind) {
    List<T> list = new ArrayList<T>();
    for (Object f : filters) {
      if (kind.isInstance(f)) {
        list.add(kind.cast(f));
      }
    }
    if (BasicRightPolicyFilter.class.isAssignableFrom(kind)) {
      list.sort(Comparator.comparingInt(f -> ((BasicRightPolicyFilter) f).getOrder()));
    }
    return list;
  }

  public List<BasicRightPolicyFilter> getRightPolicyFilters() {
    return getPolicyFilters(BasicRightPolicyFilter.class);
  }

  public boolean canBeReadBy(boolean authorize, Publication pub, Member member, boolean checkParent) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      if (f.callCanBeReadBy(pub.getClass())) {
        authorize = f.canBeReadBy(authorize, pub, member, checkParent);
      }
    }
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Publication pub, Group group) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      if (f.callCanBeReadBy(pub.getClass())) {
        authorize = f.canBeReadBy(authorize, pub, group);
      }
    }
    return authorize;
  }

  /** A member's read of another member, of a category, a group or a workspace, and its right to create contacts: the plain answer through every rights policy filter in order. */
  public boolean canBeReadBy(boolean authorize, Member memberToRead, Member member) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canBeReadBy(authorize, memberToRead, member);
    }
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Category category, Member member, boolean read, boolean recurse) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canBeReadBy(authorize, category, member, read, recurse);
    }
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Group group, Member member) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canBeReadBy(authorize, group, member);
    }
    return authorize;
  }

  public boolean canBeReadBy(boolean authorize, Workspace workspace, Member member) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canBeReadBy(authorize, workspace, member);
    }
    return authorize;
  }

  public boolean canCreateContact(boolean authorize, Member member) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canCreateContact(authorize, member);
    }
    return authorize;
  }

  /** The answer to a member's write (op) on a member, handed through every rights policy filter in order. */
  public com.daldator.jcms.ControllerStatus canWorkOn(com.daldator.jcms.ControllerStatus status, int op, Member data, Member member) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      status = f.canWorkOn(status, op, data, member);
    }
    return status;
  }

  public boolean canWorkOn(boolean authorize, Publication pub, Member member) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canWorkOn(authorize, pub, member);
    }
    return authorize;
  }

  public boolean canPublish(boolean authorize, Member member, Class pubClass, Set<Workspace> workspaceSet) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canPublish(authorize, member, pubClass, workspaceSet);
    }
    return authorize;
  }

  public boolean canUseCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canUseCategory(authorize, member, category, checkParent, allowExpired);
    }
    return authorize;
  }

  public boolean canManageCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canManageCategory(authorize, member, category, checkParent, allowExpired);
    }
    return authorize;
  }

  public boolean isWorker(boolean authorize, Member member, Workspace workspace) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.isWorker(authorize, member, workspace);
    }
    return authorize;
  }

  /** Run with the current RightInfo set (RightPolicyManager.setCurrent) by the caller. */
  public boolean canUpdateOther(boolean authorize, Member member, Data data) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canUpdateOther(authorize, member, data);
    }
    return authorize;
  }

  public boolean canDeleteOther(boolean authorize, Member member, Data data) {
    for (BasicRightPolicyFilter f : getRightPolicyFilters()) {
      authorize = f.canDeleteOther(authorize, member, data);
    }
    return authorize;
  }

  /** The icon of the first data icon policy filter that gives one, else null (the type's icon). */
  public String getDataIcon(Data data, String attrSpec) {
    for (BasicDataIconPolicyFilter f : getPolicyFilters(BasicDataIconPolicyFilter.class)) {
      String icon = f.getDataIcon(data, attrSpec);
      if (icon != null) {
        return icon;
      }
    }
    return null;
  }

  // ---- Portal, channel, wiki and shortcut filters

  /** The declared filters of each named kind (the shortcut policy filters, under shortcut-policy-filter). */
  @SuppressWarnings("rawtypes")
  public static java.util.Map<String, Set> getPolicyFiltersMap() {
    java.util.Map<String, Set> map = new java.util.LinkedHashMap<String, Set>();
    map.put("shortcut-policy-filter", new java.util.LinkedHashSet<Object>(instance.getPolicyFilters(com.daldator.jcms.shortcut.ShortcutPolicyFilter.class)));
    return map;
  }

  /** The display of a publication: each portal filter's checkDisplayContext, then checkDisplay; the context tells a redirect. */
  public com.daldator.jcms.portlet.DisplayContext checkDisplay(Publication pub, Member loggedMember) {
    return checkDisplay((f, dc) -> f.checkDisplay(dc, pub, loggedMember));
  }

  /** The display of a member's page in a category of the channel, as checkDisplay(Publication, Member). */
  public com.daldator.jcms.portlet.DisplayContext checkDisplay(Member member, Category category, Member loggedMember) {
    return checkDisplay((f, dc) -> f.checkDisplay(dc, member, category, loggedMember));
  }

  /** A display in the default portal, through each portal filter's checkDisplayContext, then its check. */
  private com.daldator.jcms.portlet.DisplayContext checkDisplay(
      java.util.function.BiConsumer<BasicPortalPolicyFilter, com.daldator.jcms.portlet.DisplayContext> check) {
    com.daldator.jcms.portlet.DisplayContext dc = new com.daldator.jcms.portlet.DisplayContext(com.daldator.jcms.portlet.PortalManager.getDefaultPortal());
    for (BasicPortalPolicyFilter f : getPolicyFilters(BasicPortalPolicyFilter.class)) {
      f.checkDisplayContext(dc);
      check.accept(f, dc);
    }
    return dc;
  }

  /** The template usage of the type, as every template policy filter in turn makes it. */
  public String getTemplateUsage(Class<?> clazz, String usage) {
    for (BasicTemplatePolicyFilter f : getPolicyFilters(BasicTemplatePolicyFilter.class)) {
      usage = f.getTemplateUsage(clazz, usage);
    }
    return usage;
  }

  /** The portal a member's home is shown in, through every portal filter. */
  public com.daldator.jcms.portlet.PortalInterface getDefaultPortal(com.daldator.jcms.portlet.PortalInterface portal, Member loggedMember) {
    for (BasicPortalPolicyFilter f : getPolicyFilters(BasicPortalPolicyFilter.class)) {
      portal = f.getDefaultPortal(portal, loggedMember);
    }
    return portal;
  }

  /** The category a member's home shows (the site's home category to begin with), through every portal filter. */
  public Category getHomeCategory(Category category, Member loggedMember) {
    for (BasicPortalPolicyFilter f : getPolicyFilters(BasicPortalPolicyFilter.class)) {
      category = f.getHomeCategory(category, loggedMember);
    }
    return category;
  }

  /** Whether a link menu shows the entry in the context: the entry's own accept(), then every link items filter in order. */
  public boolean accept(com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext ctx, com.daldator.jcms.uicomponent.linkitems.UILinkItem item) {
    boolean status = item.accept();
    for (BasicUILinkItemsPolicyFilter f : getPolicyFilters(BasicUILinkItemsPolicyFilter.class)) {
      status = f.accept(ctx, item, status);
    }
    return status;
  }

  /** The entries a link menu shows in the context: each entry class the descriptors declare for the menu (uilinkitem), made for the context, that accept keeps. */
  public List<com.daldator.jcms.uicomponent.linkitems.UILinkItem> getLinkItems(String menu, com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext ctx) {
    List<com.daldator.jcms.uicomponent.linkitems.UILinkItem> items = new ArrayList<com.daldator.jcms.uicomponent.linkitems.UILinkItem>();
    for (Object clazz : com.daldator.jcms.plugin.PluginManager.getPluginManager().getComponents("uilinkitem:" + menu)) {
      try {
        com.daldator.jcms.uicomponent.linkitems.UILinkItem item = (com.daldator.jcms.uicomponent.linkitems.UILinkItem) ((Class<?>) clazz)
            .getConstructor(com.daldator.jcms.uicomponent.linkitems.UILinkItemsContext.class).newInstance(ctx);
        if (accept(ctx, item)) {
          items.add(item);
        }
      } catch (ReflectiveOperationException ex) {
        throw new IllegalStateException("Cannot make the link item " + clazz, ex);
      }
    }
    return items;
  }

  /** The JSP templates generated for a type: what each channel filter adds (file name -> template). */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public java.util.Map checkJSPMetaTemplates(String className, org.jdom.Element typeElem, boolean isExtends) {
    java.util.Map templates = new java.util.LinkedHashMap();
    for (BasicChannelPolicyFilter f : getPolicyFilters(BasicChannelPolicyFilter.class)) {
      f.checkJSPMetaTemplates(templates, className, typeElem, isExtends);
    }
    return templates;
  }

  /** The wiki text through every wiki filter's beforeRendering, and the rendered HTML through their afterRendering. */
  public String beforeWikiRendering(String content, java.util.Locale locale, com.daldator.jcms.wiki.WikiRenderingHints hints) {
    for (BasicWikiPolicyFilter f : getPolicyFilters(BasicWikiPolicyFilter.class)) {
      content = f.beforeRendering(content, locale, hints);
    }
    return content;
  }

  public String afterWikiRendering(String content, java.util.Locale locale, com.daldator.jcms.wiki.WikiRenderingHints hints) {
    for (BasicWikiPolicyFilter f : getPolicyFilters(BasicWikiPolicyFilter.class)) {
      content = f.afterRendering(content, locale, hints);
    }
    return content;
  }
}
