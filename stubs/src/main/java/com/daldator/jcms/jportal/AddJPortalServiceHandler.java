// Stand-in for the host's AddJPortalServiceHandler (not in the repo): the form adding a new service (portlet of
// the chosen class) under a portal: the portlet is created in the workspace with the abilities given.
package com.daldator.jcms.jportal;

import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalElement;

import java.io.IOException;

public class AddJPortalServiceHandler extends JcmsFormHandler {

  protected String portletClass;
  protected String title;
  protected boolean activateOnJMobile;
  protected PortalElement service;

  public void setPortletClass(String portletClass) {
    this.portletClass = portletClass;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setActivateOnJMobile(boolean activateOnJMobile) {
    this.activateOnJMobile = activateOnJMobile;
  }

  public boolean isActivateOnJMobile() {
    return activateOnJMobile;
  }

  /** The abilities of the new service. */
  public String[] getAbilities() {
    return new String[0];
  }

  public PortalElement getService() {
    return service;
  }

  @Override
  public boolean processAction() throws IOException {
    if (portletClass == null || loggedMember == null) {
      return false;
    }
    try {
      service = (PortalElement) channel.getClass(portletClass).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      return false;
    }
    service.setTitle(title);
    service.setWorkspace(workspace);
    service.setAuthor(loggedMember);
    service.setAbilities(getAbilities());
    if (!processStatus(service.checkAndPerformCreate(loggedMember))) {
      return false;
    }
    addService(service);
    return true;
  }

  /** Called once the service is created, with the new service. */
  public void addService(Publication parent) {
  }
}
