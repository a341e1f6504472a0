// Stand-in for the host's EditPortalElementHandler (not in the repo): the form of a portal element (title by language).
package com.daldator.jcms.portlet;

import com.daldator.jcms.handler.EditPublicationHandler;

import java.util.HashMap;

public class EditPortalElementHandler extends EditPublicationHandler {

  protected boolean noRedirect;

  @Override
  public Class getDataClass() {
    return PortalElement.class;
  }

  public void setNoRedirect(boolean noRedirect) {
    this.noRedirect = noRedirect;
  }

  /** The title in every language: the edited element's, with the posted main title. */
  public HashMap<String, String> getAllAvailableTitleML() {
    HashMap<String, String> map = publication == null || publication.getTitleML() == null ? new HashMap<String, String>() : new HashMap<String, String>(publication.getTitleML());
    if (getAvailableTitle() != null) {
      map.put(channel.getLanguage(), getAvailableTitle());
    }
    return map;
  }
}
