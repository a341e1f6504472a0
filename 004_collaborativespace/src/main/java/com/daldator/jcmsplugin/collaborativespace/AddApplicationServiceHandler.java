/*
 * Lets a user add an application portlet as a service of a collaborative space. The application
 * components registered for the user's language supply both the choice values, which are portlet
 * class names, and their localized labels. After the parent handler adds the service, the portal
 * element is also registered with the space's manager. The abilities it reports include the
 * smartphone ability only when mobile activation is on.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.jportal.AddJPortalServiceHandler;
import com.daldator.jcms.jportal.application.ApplicationComponent;
import com.daldator.jcms.jportal.application.JPortalApplicationManager;
import com.daldator.jcms.portlet.PortalElement;

import generated.CollaborativeSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * This service handler lists all available application portlet, using the method
 * {@link JPortalApplicationManager#getApplicationComponents(String)}.
 * 
 */
public class AddApplicationServiceHandler extends AddJPortalServiceHandler {

  public boolean showLanguageChooser() {
    return true;
  }

  /**
   * Each entry is the fully qualified class name of a component's portlet, so the stored choice
   * identifies the portlet class.
   */
  public List<String> getApplicationEnumValues() {
    Set<ApplicationComponent> set = JPortalApplicationManager.getInstance().getApplicationComponents(userLang);
    List<String> result = new ArrayList<String>();
    for (ApplicationComponent comp : set) {
      result.add(comp.getPortletClass().getName());
    }
    return result;
  }

  /**
   * Labels are resolved in userLang, the same language used to fetch the component set.
   */
  public List<String> getApplicationEnumLabels() {
    Set<ApplicationComponent> set = JPortalApplicationManager.getInstance().getApplicationComponents(userLang);
    List<String> result = new ArrayList<String>();
    for (ApplicationComponent comp : set) {
      result.add(comp.getLabel(userLang));
    }
    return result;
  }

  @Override
  public void addService(Publication parent) {
    // The parent handler runs first, so the new element exists before the manager attaches it to
    // the workspace's space as the default admin.
    super.addService(parent);

    CSManager.getInstance().addService((CollaborativeSpace) workspace.getCollaborativeSpace(), (PortalElement) parent, Channel.getChannel().getDefaultAdmin());
  }

  public String[] getAbilities() {
    // With mobile activation, the application ability is joined by the smartphone portlet ability.
    if(isActivateOnJMobile()){
      return new String[]{CSConstants.APPLICATION_ABILITY, CSConstants.SMARTPHONE_PORTLET_ABILITY};
    }
    else {
      return new String[]{CSConstants.APPLICATION_ABILITY};
    }
  }

}
