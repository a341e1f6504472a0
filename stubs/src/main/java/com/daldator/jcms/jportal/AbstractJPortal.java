// Stand-in for the host's AbstractJPortal (not in the repo): a portal whose layout is a JSON structure of
// blocks, each block showing one portlet (JPortalMapping).
package com.daldator.jcms.jportal;

import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;

import java.util.ArrayList;
import java.util.List;

public class AbstractJPortal extends PortalElement implements PortalInterface {

  protected String structure;

  public AbstractJPortal() {
  }

  public AbstractJPortal(AbstractJPortal other) {
    super(other);
    structure = other.structure;
  }

  public String getStructure() {
    return structure;
  }

  public void setStructure(String structure) {
    this.structure = structure;
  }

  /** The stored portal elements the structure's blocks show, in block order. */
  public PortalElement[] getPortlets() {
    List<PortalElement> list = new ArrayList<PortalElement>();
    JPortalMapping mapping = JPortalUtils.jsonToJPortalMapping(structure);
    if (mapping != null) {
      addPortlets(mapping.getjBlocks(), list);
    }
    return list.toArray(new PortalElement[0]);
  }

  private void addPortlets(List<JBlockMapping> blocks, List<PortalElement> list) {
    for (JBlockMapping block : blocks == null ? new ArrayList<JBlockMapping>() : blocks) {
      Object portlet = block.getJportlet() == null ? null : channel.getData(block.getJportlet().getId());
      if (portlet instanceof PortalElement) {
        list.add((PortalElement) portlet);
      }
      addPortlets(block.getJBlocks(), list);
    }
  }
}
