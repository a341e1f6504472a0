/*
 * Guards writes of JPortal data; other data types go straight to the parent controller. For writes
 * with status 0, checkWrite gives every layout block in the portal's JSON structure an id. It then
 * refuses the write when the portal's workspace is a collaborative space that already holds a
 * JPortal, and any exception during these steps also yields FORBIDDEN. After a write with status
 * 2, afterWrite clears the collaborative space's portal reference if it pointed at this JPortal,
 * saving that change as the default administrator.
 */
package com.daldator.jcmsplugin.collaborativespace.portal;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.jportal.JPortalUtils;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.JPortal;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class JPortalDataController extends BasicDataController {

  private static final Logger LOG = Logger.getLogger(JPortalDataController.class);

  @Override
  public ControllerStatus checkWrite(Data data, int status, Member loggedMember, boolean checkOnly, Map customInfos) {
    if (data == null || !(data instanceof JPortal)) {
      return super.checkWrite(data, status, loggedMember, checkOnly, customInfos);
    }
    try {
      if (status == 0) {
        JPortal jportal = (JPortal) data;
        // Runs before the one-per-space check and regardless of checkOnly, so the structure on the
        // data is rewritten in either case.
        createIdsOnBlock(jportal);
        Workspace portalWS = jportal.getWorkspace();
        if (portalWS.isCollaborativeSpace()) {
          Publication.WorkspaceSelector selector = Publication.getWorkspaceSelector(portalWS);
          Set<JPortal> jportalSet = channel.getDataSet(JPortal.class);
          // With no JPortal in the channel there can be none in this space, so the parent decides.
          if (Util.isEmpty(jportalSet)) {
            return super.checkWrite(data, status, loggedMember, checkOnly, customInfos);
          }
          // The workspace selector serves as the filter predicate; any portal found in this
          // workspace blocks the write.
          Set<JPortal> jportalsFromWS = jportalSet.stream().filter((Predicate<JPortal>) selector).collect(Collectors.toSet());
          if (Util.notEmpty(jportalsFromWS)) {
            LOG.debug("Cannot create more than 1 JPortal per CollaborativeSpace");
            return ControllerStatus.FORBIDDEN;
          }
        }
      }
    } catch (Exception e) {
      // Only the exception message is logged, and the write is refused.
      LOG.error(e.getMessage());
      return ControllerStatus.FORBIDDEN;
    }
    return super.checkWrite(data, status, loggedMember, checkOnly, customInfos);
  }

  private void createIdsOnBlock(JPortal jportal) {
    // An empty structure, or one that cannot be parsed into a mapping, is left unchanged.
    if (Util.isEmpty(jportal.getStructure())) {
      return;
    }
    JPortalMapping jPortalMapping = JPortalUtils.jsonToJPortalMapping(jportal.getStructure());
    if (jPortalMapping == null) {
      return;
    }
    addIdsOnBlocks(jPortalMapping.getjBlocks());
    // Serialized back onto the portal so that the new ids are stored with it.
    jportal.setStructure(JPortalUtils.jPortalMappingToJson(jPortalMapping));
  }

  private void addIdsOnBlocks(List<JBlockMapping> blocks) {
    // Walks depth-first, children before their parent, and keeps existing ids. A block without an
    // id whose child has id "a" keeps "a" on the child and gives only the parent a random id.
    for (JBlockMapping jbMapping : blocks) {
      if (Util.notEmpty(jbMapping.getJBlocks())) {
        addIdsOnBlocks(jbMapping.getJBlocks());
      }
      if (jbMapping.getId() == null) {
        jbMapping.setId(JPortalUtils.generateRandomBlockID());
      }
    }
  }

  @Override
  public void afterWrite(Data data, int status, Member loggedMember, Map customInfos) {
    if (data == null || !(data instanceof JPortal)) {
      return;
    }
    JPortal jportal = (JPortal) data;
    if (status == 2 && jportal.getWorkspace() != null) {
      CollaborativeSpace cs = CSManager.getInstance().getCollaborativeSpace(jportal.getWorkspace());
      if (cs != null) {
        CollaborativeSpace csInstance = (CollaborativeSpace) cs.getUpdateInstance();
        // The same-id check ensures only a reference to this exact portal is cleared.
        if (csInstance != null && csInstance.getJportal() != null && JcmsUtil.isSameId(jportal, csInstance.getJportal())) {
          csInstance.setJportal(null);
          csInstance.performUpdate(channel.getDefaultAdmin());
        }
      }
    }
  }

}
