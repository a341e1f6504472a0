// Stand-in for the host's JPortalPolicyFilter (not in the repo): gives the portlets a JPortal editor offers.
package com.daldator.jcms.policy;

import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.portlet.PortalElement;

import java.util.Set;

public interface JPortalPolicyFilter extends Comparable<Object> {

  public Set<PortalElement> getPortalPortletSet(Set<PortalElement> portletSet, AbstractJPortal jPortal);
}
