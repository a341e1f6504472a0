// Stand-in for the host's JPortalManager (not in the repo): saves and publishes JPortal structures.
package com.daldator.jcms.jportal;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.Portlet;

import java.util.Date;
import java.util.Map;

public class JPortalManager {

  private static final JPortalManager instance = new JPortalManager();

  public static JPortalManager getInstance() {
    return instance;
  }

  /** The structure of the JPortal (the bool asks for the published version; this stand-in keeps one version). */
  public JPortalMapping getJPortalMapping(AbstractJPortal jportal, boolean published) {
    return jportal == null ? null : JPortalUtils.jsonToJPortalMapping(jportal.getStructure());
  }

  /** Writes the structure in the JPortal (checked update by the member). */
  public ControllerStatus saveJPortalStructure(AbstractJPortal jportal, JPortalMapping mapping, Member member) {
    AbstractJPortal copy = (AbstractJPortal) jportal.getUpdateInstance();
    copy.setStructure(JPortalUtils.jPortalMappingToJson(mapping));
    ControllerStatus status = copy.checkAndPerformUpdate(member);
    if (status.isOK()) {
      jportal.setStructure(copy.getStructure());
    }
    return status;
  }

  /** Publishes the JPortal's current structure under the title (a published pstatus and date). */
  public ControllerStatus publishJPortal(AbstractJPortal jportal, String title, Member member, Map<String, Object> params, int version,
      String comment, Date date, String versionTitle, Object extra) {
    AbstractJPortal copy = (AbstractJPortal) jportal.getUpdateInstance();
    copy.setPstatus(0);
    copy.setPdate(date);
    return copy.checkAndPerformUpdate(member);
  }

  /** A portlet can go in a JPortal unless it is itself a portal. */
  public boolean isCompatibleType(Portlet portlet) {
    return portlet != null && !(portlet instanceof PortalInterface);
  }

  /** A portlet type can go in a JPortal unless it is itself a portal. */
  public boolean isCompatibleType(Class<?> clazz) {
    return clazz != null && Portlet.class.isAssignableFrom(clazz) && !PortalInterface.class.isAssignableFrom(clazz);
  }
}
