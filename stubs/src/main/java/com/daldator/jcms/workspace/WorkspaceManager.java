// Stand-in for the host's WorkspaceManager (not in the repo): the workspace wizard's copy of a model workspace:
// the new workspace (checked create by the wizard's author), then its groups, root categories and portal
// elements, each mapped model -> copy in the context; a refused step fails the context with its status.
package com.daldator.jcms.workspace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.policy.BasicWizardPolicyFilter;
import com.daldator.jcms.policy.PolicyManager;

import java.util.HashMap;
import java.util.Map;

public class WorkspaceManager {

  public static WorkspaceWizardContext deepDuplicate(WorkspaceWizardContext ctx) {
    Channel channel = Channel.getChannel();
    Workspace model = ctx.getWSModel();
    Member author = ctx.getAuthor();
    Map<String, Object> wizard = new HashMap<String, Object>();
    wizard.put("com.daldator.jcms.workspace.WizardContext.CONTEXT_WIZARD", ctx);
    Workspace ws = (Workspace) model.getUpdateInstance();
    ws.setId(null);
    ws.setModel(false);
    ws.setTitle(ctx.getWSTitle());
    ws.setTitleML(ctx.getWSTitleML());
    ws.setParent(ctx.getParent());
    ws.setAdministrators(ctx.getAdminList());
    ws.getGroupSet().clear();
    ws.getCatSet().clear();
    ControllerStatus status = ws.checkAndPerformCreate(author, wizard);
    if (status.hasFailed()) {
      ctx.setFailed(true, status);
      return ctx;
    }
    ctx.setWorkspace(ws);
    for (Group group : model.getGroupSet()) {
      Group copy = (Group) group.getUpdateInstance();
      copy.setId(null);
      copy.setWorkspace(ws);
      copy.setName(ctx.getPrefix() == null ? group.getName() : ctx.getPrefix() + group.getName());
      copy.performCreate(author, wizard);
      ws.getGroupSet().add(copy);
      ctx.getGroupMap().put(group, copy);
    }
    for (Category cat : model.getCatSet()) {
      Category copy = (Category) cat.getUpdateInstance();
      copy.setId(null);
      copy.performCreate(author, wizard);
      ws.getCatSet().add(copy);
      ctx.getCategoryMap().put(cat, copy);
    }
    for (Publication pub : model.getPublicationSet(PortalElement.class)) {
      PortalElement copy = ((PortalElement) pub).duplicate(ctx, true);
      ctx.getPortalMap().put((PortalElement) pub, copy);
      ctx.getPublicationMap().put(pub, copy);
    }
    for (BasicWizardPolicyFilter f : PolicyManager.getInstance().getPolicyFilters(BasicWizardPolicyFilter.class)) {
      f.afterWizard(ctx);
    }
    return ctx;
  }
}
