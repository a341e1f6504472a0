/*
 * Gathers what a smartphone user sees for a collaborative space: the portlets of its dashboard and
 * the workspace applications wrapped as smartphone services. getCSPortletList prefers the space's
 * own mobile portlet list and otherwise draws portlets from the portal resolved for the space.
 * getCSApps reads the application slots of a portlet collection published in the workspace. The
 * two nested selectors test portal elements against channel properties and workspace membership.
 */
package com.daldator.jcmsplugin.collaborativespace.jmobile;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceJPortalResolver;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalEditorHandler;
import com.daldator.jcmsplugin.smartphone.service.DefaultSmartPhoneWSService;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneService;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneServiceManager;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.JPortal;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class CSMobileDashboardUtils {

  /**
   * For a Collaborative Space, get the list of Portlets that a Smartphone User should see.
   */
  public static Set<Portlet> getCSPortletList(CollaborativeSpace cs, Member mbr) {

    // Portlet list overridden by the space's mobile portlets
    Portlet[] ret = cs.getMobilePortlets();
    // A configured mobile list wins outright, and the LinkedHashSet keeps its order.
    if (ret != null) {
      return Arrays.stream(cs.getMobilePortlets()).map(Portlet.class::cast)
          .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    TreeSet<Portlet> set = Channel.getChannel().getPublicationSet(Portlet.class, mbr);
    AvailableSelector availableSel = new AvailableSelector(cs.getWorkspace());
    AndDataSelector sel = new AndDataSelector(new AndDataSelector(
        PortalElement.getAbilitySelector("portlet.ability.jcmsplugin-smartphone.application"),
        availableSel), new SmartPhoneWorkspaceServiceSelector());
    JcmsUtil.select(set, new AndDataSelector(sel), null);

    CollaborativeSpaceJPortalResolver resolver = new CollaborativeSpaceJPortalResolver(cs);
    JPortal portal = (JPortal) resolver.resolve();

    // Nulls are dropped, and a portlet is kept only if its class has a mobile template and it
    // carries the smartphone application ability. Collectors.toSet gives no order.
    return Arrays.stream(portal.getPortlets()).filter(Objects::nonNull)
        .filter(jp -> SmartPhonePortalEditorHandler.hasMobileTemplate(jp.getClass()))
        .filter(jp -> PortalElement.getAbilitySelector("portlet.ability.jcmsplugin-smartphone.application")
            .isSelected(jp))
        .map(Portlet.class::cast).collect(Collectors.toSet());
  }

  /**
   * Apps are ordered by the comparator the service manager returns for the sort key, so two apps
   * it ranks equal collapse into one.
   */
  public static Set<SmartPhoneService> getCSApps(Member mbr, String sort, Workspace ws) {
    Channel channel = Channel.getChannel();

    Set<SmartPhoneService> apps = (Set<SmartPhoneService>) new TreeSet<SmartPhoneService>(
        SmartPhoneServiceManager.getInstance().getSmartPhoneServiceComparator(sort));
    // channel.getClass may throw ClassNotFoundException before anything is added, so the empty
    // sorted set is then returned.
    try {
      PortletCollection apppc = (PortletCollection) Util
          .getFirst(ws.getPublicationSet(channel.getClass("generated.CollaborativeSpace")));
      if (Util.notEmpty(apppc)) {
        // Only the six slots named here are read, and empty slots come back as null.
        for (PortalElement app1 : apppc.getChildren("apps", "apps1", "apps2", "apps3", "apps4",
            "apps5")) {
          // In a workspace that is not a collaborative space, any non-null child qualifies.
          // Otherwise it needs both abilities and must be readable by mbr.
          if (app1 != null && (!ws.isCollaborativeSpace()
              || (app1.hasAbility("portlet.ability.jcmsplugin.collaborativespace.application")
                  && app1.hasAbility("portlet.ability.jcmsplugin-smartphone.application")
                  && (app1.canBeReadBy(mbr))))) {
            // The property key ends with the child's simple class name. The empty default means
            // unconfigured classes are skipped.
            String appConf = channel.getProperty(
                "jcmsplugin.smartphone.workspace-application." + app1.getClass().getSimpleName(),
                "");
            if (Util.notEmpty(appConf)) {
              DefaultSmartPhoneWSService app;
              // A value with the workspace-service prefix uses the two-argument constructor. Any
              // other value is passed on as the app's configuration.
              if (appConf.startsWith("jcmsplugin.smartphone.workspace-service")) {
                app = new DefaultSmartPhoneWSService((Portlet) app1, ws);
              } else {
                app = new DefaultSmartPhoneWSService((Portlet) app1, ws, appConf);
              }
              apps.add(app);
            }
          }
        }
      }
    } catch (ClassNotFoundException e) {
      // nothing to do
    }

    return apps;
  }

  /**
   * Selects portal elements whose short class name has a non-empty
   * "jcmsplugin.smartphone.workspace-service." property.
   */
  private static class SmartPhoneWorkspaceServiceSelector implements DataSelector {

    @Override
    public boolean isSelected(Data d) {
      PortalElement pe = (PortalElement) d;
      String appConf = Channel.getChannel()
          .getProperty("jcmsplugin.smartphone.workspace-service."
              + com.daldator.util.Util.getClassShortName(pe.getClass()), "");
      return com.daldator.util.Util.notEmpty(appConf);
    }

  }

  private static class AvailableSelector implements DataSelector {
    private Workspace workspace;

    public AvailableSelector(Workspace ws) {
      workspace = ws;
    }

    @Override
    public boolean isSelected(Data data) {
      PortalElement pe = (PortalElement) data;
      Workspace pws = pe.getWorkspace();

      // Selects elements of the given workspace, compared by reference, or references whose own
      // workspace is a model.
      if (pws == workspace) {
        return true;
      } else if (pws.isModel() && pe.isReference()) {
        return true;
      }

      return false;
    }
  }

}
