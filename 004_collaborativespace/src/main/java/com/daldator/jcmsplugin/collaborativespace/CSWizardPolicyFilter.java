/*
 * After a workspace wizard builds a collaborative space from a model, copies over the model's
 * portal elements that the wizard left out. afterWizard walks the model's PortalElement
 * publications and skips any that are neither copies nor workspace references. It also skips any
 * already present as keys in the context's portal or publication map, and duplicates the rest.
 * Each copy is recorded in one of those maps, which is how isDuplicated recognises finished
 * elements. Log lines inside the run carry the class name through the log4j NDC, which is popped
 * in the finally block.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.BasicWizardPolicyFilter;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.WizardContext;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceWizardContext;

import generated.CollaborativeSpace;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * PolicyFilter duplicating the shared portlets of the model missing after a collaborative space wizard
 * 
 */
public class CSWizardPolicyFilter extends BasicWizardPolicyFilter {

    private static final Logger LOGGER = Logger.getLogger(CSWizardPolicyFilter.class);

    @Override
    public void afterWizard(WizardContext context) {

        // Only workspace wizards carry the model and the duplication maps used below.
        if (!(context instanceof WorkspaceWizardContext)) {
            return;
        }
        Workspace ws = context.getWorkspace();
        // Abort if target workspace is not a collaborative space
        if (!ws.isCollaborativeSpace()) {
            return;
        }

        NDC.push("[" + CSWizardPolicyFilter.class.getSimpleName() + "]");

        CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(ws);

        WorkspaceWizardContext wsContext = (WorkspaceWizardContext) context;
        Set<PortalElement> ppSet = wsContext.getWSModel().getPublicationSet(PortalElement.class);

        // The try wraps the whole loop, so the first failing duplication stops the remaining ones;
        // the error is logged as a warning, not rethrown.
        try {
            for (PortalElement ppElem : ppSet) {
                // We want to duplicate only shared portlets.
                if (!shouldBeDuplicated(ppElem)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(MessageFormat.format("portlet should not be duplicated: ({0}) {1} ({2})",
                                ppElem.getClass().getSimpleName(), ppElem.getTitle(), ppElem.getId()));
                    }
                    continue;
                } else if (isDuplicated(wsContext, ppElem)) {
                    // portlet is already duplicated
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(MessageFormat.format("portlet already duplicated: ({0}) {1} ({2})", ppElem.getClass()
                                .getSimpleName(), ppElem.getTitle(), ppElem.getId()));
                    }
                    continue;
                }

                // duplicate missing portlet
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Duplicate missing portlet: " + ppElem + " in space: " + cs);
                }
                duplicate(wsContext, ppElem);
            }
        } catch (Exception e) {
            LOGGER.warn("Error while finalizing CS duplication: " + e.getMessage(), e);
        } finally {
            NDC.pop();
        }
    }

    private PortalElement duplicate(WorkspaceWizardContext wsContext, PortalElement pp) {
        // Portal copies go in the portal map and other publication copies in the publication map,
        // keyed by the original element.
        PortalElement ppCopy = pp.duplicate(wsContext, true);
        if (ppCopy instanceof PortalInterface) {
            wsContext.getPortalMap().put(pp, ppCopy);
        } else if (ppCopy instanceof Publication) {
            wsContext.getPublicationMap().put(pp, ppCopy);
        }
        return ppCopy;
    }

    private boolean isDuplicated(WorkspaceWizardContext wsContext, PortalElement pp) {
        Map<PortalElement, PortalElement> portalMap = wsContext.getPortalMap();
        // A missing map is treated as empty, so the element counts as not yet duplicated.
        if (portalMap == null) {
            portalMap = new HashMap<PortalElement, PortalElement>();
        }
        Map<Publication, Publication> publicationMap = wsContext.getPublicationMap();
        if (publicationMap == null) {
            publicationMap = new HashMap<Publication, Publication>();
        }

        return portalMap.containsKey(pp) || publicationMap.containsKey(pp);
    }

    /**
     * Check if a portlet should be duplicated. We want to duplicate only shared portlet.
     * 
     * @param ppElem
     *            The portal element.
     * 
     * @return true or false.
     */
    private boolean shouldBeDuplicated(PortalElement ppElem) {
        return ppElem != null && (ppElem.isCopy() || ppElem.isWorkspaceReference());
    }
}
