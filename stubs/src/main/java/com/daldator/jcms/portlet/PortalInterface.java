// Stand-in for the host's PortalInterface (not in the repo): a portal (a page made of portal elements).
package com.daldator.jcms.portlet;

import com.daldator.jcms.workspace.Workspace;

public interface PortalInterface {

  public String getId();

  public Workspace getWorkspace();
}
