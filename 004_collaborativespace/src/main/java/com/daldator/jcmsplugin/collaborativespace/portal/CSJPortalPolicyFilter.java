package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.jportal.JPortalManager;
import com.daldator.jcms.policy.JPortalPolicyFilter;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.ReferencePortletSelector;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the set of portlets offered for a collaborative space's own JPortal. Any other portal
 * gets the incoming set back unchanged.
 */
public class CSJPortalPolicyFilter implements JPortalPolicyFilter {

  private static final String ADDITIONAL_WORKSPACES_PROP = "jcmsplugin.collaborativespace.portlets.additional-workspaces";

  @Override
  public int compareTo(Object o) {
    // Every instance compares equal, so this filter imposes no ordering.
    return 0;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Set<PortalElement> getPortalPortletSet(Set<PortalElement> portletSet, AbstractJPortal jPortal) {
    // Ici, on construit une sélection des portlets dans le contexte de
    // l'espace collaboratif.
    final Workspace workspace = jPortal.getWorkspace();
    // Checks si le workspace est un espace collaboratif
    if (!workspace.isCollaborativeSpace()) {
      return portletSet;
    }
    // Récupère l'espace collaboratif
    CollaborativeSpace cs = (CollaborativeSpace) workspace.getCollaborativeSpace();
    // Check si c'est le JPortal de l'espace collaboratif et pas celui du model
    if (!JcmsUtil.isSameId(jPortal, cs.getJportal())) {
      // The model's JPortal passes the workspace check but not this id check, so it keeps the
      // original set.
      return portletSet;
    }
    // Définit le critère de portlet d'espace collaboratif possible pour la
    // sélection
    final PortalElement.AbilitySelector abilitySelector = PortalElement.getAbilitySelector("portlet.ability.jcmsplugin.collaborativespace.dashboard");
    final ReferencePortletSelector referencePortletSelector = new ReferencePortletSelector(jPortal.getWorkspace());
    final AndDataSelector dataSelector = new AndDataSelector(abilitySelector, referencePortletSelector);
    // Initialise la liste des portlets possibles avec celles disponibles dans
    // le dashboard de bureau de l'espace collaboratif
    Set<Portlet> standardPortletSet = workspace.getPublicationSet(Portlet.class);
    // The incoming set is replaced, not extended. The result starts from the portlets published in
    // the space's workspace.
    portletSet = new HashSet<>();
    portletSet.addAll(standardPortletSet);

    final JPortalManager jportalManager = JPortalManager.getInstance();

    final Channel channel = Channel.getChannel();
    final Workspace csModelWS = channel.getWorkspace("$id.jcmsplugin.collaborativespace.data.model.ws");
    // Ajoute les portlet du workspace des Collaborative model
    portletSet.addAll(csModelWS.getPublicationSet(PortalElement.class));
    // Ajoute les portlet trouvé dans le workspace du model
    Workspace model = cs.getModel();
    // The space's own model is added only when it is a different workspace from the shared model
    // workspace already added above.
    if (null != model && !JcmsUtil.isSameId(csModelWS, model)) {
      portletSet.addAll(model.getPublicationSet(PortalElement.class));
    }
    // Ajoute les portlets issue des espaces collaboratifs parents
    CSManager csmgr = CSManager.getInstance();
    if (csmgr.isSubCollaborativeSpace(cs)) {
      addParentsCSPortletSet(csmgr.getCollaborativeSpace(cs.getWorkspace().getParent()), portletSet);
    }
    // PROP JCMSPLUGIN.COLLABORATIVESPACE.PORTLETS.ADDITIONAL-WORKSPACES
    // On ajoute les portlets trouvé dans les workspaces additionel
    final String[] additionalWsIds = Util.split(channel.getProperty(ADDITIONAL_WORKSPACES_PROP, ""), " ");
    if (Util.notEmpty(additionalWsIds)) {
      for (String wsid : additionalWsIds) {
        final Workspace adWs = channel.getWorkspace(wsid);
        if (adWs != null) {
          final Set<PortalElement> wsAdditionalPortletSet = adWs.getPublicationSet(PortalElement.class);
          if (Util.notEmpty(wsAdditionalPortletSet)) {
            portletSet.addAll(wsAdditionalPortletSet);
          }
        }
      }
    }
    // On récupère les portlet des espaces collaboratifs parent
    if (csmgr.isSubCollaborativeSpace(cs)) {
      addParentsCSPortletSet(csmgr.getCollaborativeSpace(cs.getWorkspace().getParent()), portletSet);
    }
    // Applying the personnalized DataSelector
    JcmsUtil.applyDataSelector(portletSet, dataSelector);
    // On garde seulement les portlet compatible à JPortal
    portletSet = portletSet.stream() //
        .filter((p) -> p instanceof Portlet && jportalManager.isCompatibleType(((Portlet) p))) //
        .collect(Collectors.toSet());
    return portletSet;
  }

  /**
   * Adds the portlets published in cs's workspace, then recurses into the parent space found by
   * CSManager for as long as cs is itself a sub collaborative space.
   */
  private void addParentsCSPortletSet(CollaborativeSpace cs, Set<PortalElement> destCSPortletSet) {
    // Recursive method adding the portlets of the parent collaborative spaces
    CSManager csmgr = CSManager.getInstance();
    destCSPortletSet.addAll(cs.getWorkspace().getPublicationSet(PortalElement.class));
    CollaborativeSpace parentCS = csmgr.getCollaborativeSpace(cs.getWorkspace().getParent());
    if (csmgr.isSubCollaborativeSpace(cs)) {
      addParentsCSPortletSet(parentCS, destCSPortletSet);
    }
  }
}
