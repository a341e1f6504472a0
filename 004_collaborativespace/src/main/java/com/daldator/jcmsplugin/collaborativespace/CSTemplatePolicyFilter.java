/*
 * Changes how portlets are rendered inside collaborative spaces. getSkinTemplateUsage switches a
 * skinnable portlet to the "collaborativeSpace" usage when checkSkinTemplateUsage accepts the
 * current request; otherwise it keeps the inherited usage. getTemplateEntry only acts when the
 * current context's workspace is a collaborative space. It then asks CSPortletOverrideUtils for
 * that space's override values for the portal element. It swaps in the template named under "skin"
 * for skin entries, or under "templateBox" for the element's own type entry. Every case it does
 * not handle falls back to the superclass.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.policy.BasicTemplatePolicyFilter;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcmsplugin.collaborativespace.portal.override.CSPortletOverrideUtils;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;
import generated.CollaborativeSpace;
import generated.PortletSearch;

import java.util.Map;

/**
 * Template PolicyFilter to select CS template usage.
 */
public class CSTemplatePolicyFilter extends BasicTemplatePolicyFilter {

    @Override
    public String getSkinTemplateUsage(Data data, String usage) {
        if (!checkSkinTemplateUsage(data, usage)) {
            return super.getSkinTemplateUsage(data, usage);
        }
        return "collaborativeSpace";
    }

    @Override
    public TypeTemplateEntry getTemplateEntry(String templateId, Data data, TypeTemplateEntry entry) {
        // Check Current Context is in JPortal or not
        JcmsJspContext jcmsContext = (JcmsJspContext) Channel.getChannel().getCurrentJcmsContext();
        // Outside a JSP context there is no workspace to test, so the default lookup is used.
        if (jcmsContext == null) {
            return super.getTemplateEntry(templateId, data, entry);
        }

        // if TypeTemplateEntry is to be rendered in the COntext of a CollaborativeSpace
        if (jcmsContext != null && !jcmsContext.getWorkspace().isCollaborativeSpace()) {
            return super.getTemplateEntry(templateId, data, entry);
        }

        // Overrides are matched by entry class name, so entries without one take the default path.
        if (entry == null) {
            return super.getTemplateEntry(templateId, data, entry);
        }
        if (entry.getClassName() == null) {
            return super.getTemplateEntry(templateId, data, entry);
        }
        // Resolves the collaborative space of the context workspace; that space's stored overrides
        // are what may replace the entry.
        CollaborativeSpace space = CSManager.getInstance().getCollaborativeSpace(jcmsContext.getWorkspace());

        // Skin entries: the "skin" override names a template of the AbstractPortletSkinable type
        // entry. An override map without a skin value falls through to the superclass at the end.
        if (entry.getClassName().equals(AbstractPortletSkinable.class.getSimpleName())) {
            Map<String, String> tmpOverride = (Map) CSPortletOverrideUtils.getCSPortletOVerrideValues(space,
                    (PortalElement) data);
            if (Util.isEmpty(tmpOverride)) {
                return super.getTemplateEntry(templateId, data, entry);
            }
            if (Util.notEmpty(tmpOverride.get("skin"))) {
                return Channel.getChannel().getTypeEntry(AbstractPortletSkinable.class)
                        .getTemplateEntry(tmpOverride.get("skin"));
            }
        } else if (jcmsContext != null && entry.getClassName().equals(data.getClass().getSimpleName())
                && data instanceof PortalElement) {
            // Box entries apply when the entry belongs to the data's own class and the data is a
            // portal element; "templateBox" names the template in that class's type entry.
            Map<String, String> tmpOverride = (Map) CSPortletOverrideUtils.getCSPortletOVerrideValues(space,
                    (PortalElement) data);

            if (Util.isEmpty(tmpOverride)) {
                return super.getTemplateEntry(templateId, data, entry);
            }
            if (Util.notEmpty(tmpOverride.get("templateBox"))) {
                return Channel.getChannel().getTypeEntry(data.getClass())
                        .getTemplateEntry(tmpOverride.get("templateBox"));
            }
        }
        return super.getTemplateEntry(templateId, data, entry);
    }

    /**
     * Checks, in order, that the portlet is skinnable, is not rendered in "full" usage, has a JSP
     * context and is not the topbar search portlet.
     */
    private boolean checkSkinTemplateUsage(Data data, String usage) {
        if (!(data instanceof PortletSkinable)) {
            return false;
        }

        if ("full".equals(usage)) {
            return false;
        }

        final Channel channel = Channel.getChannel();
        JcmsJspContext jcmsContext = (JcmsJspContext) channel.getCurrentJcmsContext();
        if (jcmsContext == null) {
            return false;
        }

        if ((data instanceof PortletSearch)
                && (JcmsUtil.isSameId(data, PortalManager.getPortletSearchTopbar()))) {
            return false;
        }

        // While JPortal edition is flagged on the request and the portal belongs to a
        // collaborative space, the skin applies before any later check.
        if (Util.toBoolean(jcmsContext.getRequest().getAttribute("jportal-edition"), false)
                && jcmsContext.getPortal().getWorkspace().isCollaborativeSpace()) {
            return true;
        }

        final PortalInterface portal = jcmsContext.getPortal();
        if (portal == null) {
            return false;
        }
        // For a CollaborativeSpace portal, a first skin of "collaborativeSpace.noskin" opts out.
        // Otherwise the refreshJPortalPortlet parameter or the cs-jportal request attribute must
        // be true.
        if (portal instanceof CollaborativeSpace) {
            if ("collaborativeSpace.noskin".equals(Util.getFirst(((PortletSkinable) data).getSkins()))) {
                return false;
            }
            if (HttpUtil.getBooleanParameter(jcmsContext.getRequest(), "refreshJPortalPortlet", false)) {
                return true;
            }
            if (!Util.toBoolean(jcmsContext.getRequest().getAttribute("cs-jportal"), false)) {
                return false;
            }
            return true;
        }

        return false;
    }
}
