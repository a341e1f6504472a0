package com.daldator.jcmsplugin.collaborativespace;

import static org.junit.Assert.*;

import com.daldator.jcms.*;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcmsplugin.collaborativespace.portal.*;
import com.daldator.jcmsplugin.collaborativespace.portal.override.*;
import com.daldator.jcmsplugin.collaborativespace.migration.*;
import com.daldator.jcmsplugin.collaborativespace.jmobile.*;
import com.daldator.jcms.policy.*;
import com.daldator.jcms.workspace.*;

import generated.*;

import java.util.*;

import org.junit.Test;

public class CSSubJobsBTest extends CSTestBase {

  PortletSearch app(Workspace w, String... abilities) {
    PortletSearch app = new PortletSearch();
    app.setTitle("Search");
    app.setWorkspace(w);
    for (String a : abilities) app.addAbility(a);
    channel.load(app);
    return app;
  }

  CollaborativeSpace model() {
    Workspace model = new Workspace();
    model.setTitle("Model " + System.nanoTime());
    model.setModel(true);
    channel.load(model);
    Category r = new Category(); r.setParent(channel.getRootCategory()); channel.load(r);
    return space(model, r, "public", "free");
  }

  @Test
  public void explore() throws Exception {
    CollaborativeSpace m = model();
    cs.setModel(m.getWorkspace());
    cs.setSyncMode(new String[] { "dashboard", "tabs" });
    System.out.println("synced " + cs.isDashboardSynced() + cs.isAppSynced() + cs.isDataSynced());
    page(admin, ws, "collaborativeSpaceId", cs.getId(), "opDesynchronize", "true");
    CSJPortalActionsHandler h = new CSJPortalActionsHandler();
    System.out.println("desync " + submit(h) + " " + channel.getCurrentServletRequest().getAttribute("modal.redirect") + " " + Arrays.toString(cs.getSyncMode()) + " buttons " + h.showDesynchroniseModelButton() + h.showModelEditButton() + " " + h.getModelEditUrl());
    System.out.println("warn " + com.daldator.jcms.context.JcmsContext.getMsgList(channel.getCurrentServletRequest()));
    // wizard
    PortletSearch a1 = app(ws), a2 = app(ws);
    cs.setApplications(new PortalElement[] { a1 });
    WorkspaceWizardContext ctx = new WorkspaceWizardContext();
    System.out.println("ctx " + ctx);
  }

  @Test
  public void overrides() throws Exception {
    Workspace other = new Workspace(); other.setTitle("Other"); channel.load(other);
    PortletQueryForeach shared = new PortletQueryForeach();
    shared.setTitle("Shared"); shared.setWorkspace(other); shared.setDisplayTitle("Shared news");
    channel.load(shared);
    page(admin, ws, "editedPortlet", shared.getId(), "opUpdateUI", "true", "displayTitle", "Team news");
    EditCSPortletHandler h = new EditCSPortletHandler();
    try { System.out.println("edit " + submit(h) + " " + channel.getCurrentServletRequest().getSession().getAttribute("warningMsg") + " " + cs.getExtraDataMap()); } catch (Throwable t) { t.printStackTrace(System.out); }
    // read back
    cs.setExtraData("portletOverride_" + shared.getId(), "{\"displayTitle\":{\"en\":\"Team news\"},\"maxResults\":3}");
    System.out.println("readback " + CSPortletOverrideUtils.getCSPortletOVerrideValues(cs, shared) + " cache " + cs.getExtraInfoMap());
    // inline
    page(admin, ws, "csOverride", "true", "collaborativeSpace", cs.getId(), "field", "displayTitle", "displayTitle", "Inline news");
    PortletQueryForeach upd = (PortletQueryForeach) shared.getUpdateInstance();
    upd.setDisplayTitle("Inline news");
    try { System.out.println("inline " + upd.checkAndPerformUpdate(admin).getMessage("en") + " " + shared.getDisplayTitle()); } catch (Throwable t) { t.printStackTrace(System.out); }
    // app handler, same ws
    PortletQueryForeach own = new PortletQueryForeach(); own.setTitle("Own"); own.setWorkspace(ws); channel.load(own);
    page(admin, ws, "editedPortlet", own.getId(), "opUpdateApplication", "true", "title", "Renamed");
    EditCSApplicationHandler ah = new EditCSApplicationHandler();
    try { System.out.println("app " + submit(ah) + " " + own.getTitle()); } catch (Throwable t) { t.printStackTrace(System.out); }
    // mobile
    System.out.println("mobile " + CSMobileDashboardUtils.getCSPortletList(cs, admin));
    // apps resolver
    PortletSearch x = app(ws, "portlet.ability.jcmsplugin.collaborativespace.application"); x.setTitle("Zeta");
    PortletSearch y = app(ws, "portlet.ability.jcmsplugin.collaborativespace.application"); y.setTitle("Alpha");
    PortletSearch z = app(ws);
    cs.setChildren(new PortalElement[] { x, y, z });
    System.out.println("apps " + Arrays.toString(new CollaborativeSpaceApplicationsResolver(cs).resolve()) + Arrays.toString(cs.getApplications()));
    // wizard
    PortletSearch copy = app(ws);
    WorkspaceWizardContext wctx = new WorkspaceWizardContext();
    wctx.setWorkspace(ws); wctx.setAuthor(admin); wctx.getPublicationMap().put(x, copy);
    for (BasicWizardPolicyFilter f : com.daldator.jcms.policy.PolicyManager.getInstance().getPolicyFilters(BasicWizardPolicyFilter.class)) f.afterWizard(wctx);
    System.out.println("wizard " + Arrays.toString(cs.getApplications()) + " copy " + copy);
  }

  @Test
  public void migrate() throws Exception {
    props("jcmsplugin.collaborativespace.migrate.auto-migrate", "true");
    for (CSMigrationChannelListener l : PluginManager.getPluginManager().getComponents("channellistener", CSMigrationChannelListener.class)) {
      l.initAfterStoreLoad();
    }
    System.out.println("after migrate " + cs.getModel() + " " + channel.getProperty("jcmsplugin.collaborativespace.migrate.auto-migrate"));
    page(channel.getDefaultAdmin(), null, "opMigrate", "true", "workspacesToUpdate", ws.getId(), "model", channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws").getId());
    CSMigrationHandler h = new CSMigrationHandler();
    System.out.println("modal " + submit(h) + " " + cs.getModel());
  }

  @Test
  public void services() throws Exception {
    PortletSearch p = app(ws);
    p.setTitle("Title");
    page(admin, ws, "id", p.getId());
    CollaborativeSpaceServicesHandler h = new CollaborativeSpaceServicesHandler();
    h.setId(p.getId());
    System.out.println("svc " + h.getAvailableDisplayTitle("fr") + " / " + h.getAvailableDisplayTitle());
  }
}
