package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;

/**
 * Selects the available collaborative space services for a given workspace. 
 * <p>
 * It accepts the services of the related workspace as well as the reference services of model workspaces. 
 */
public class AvailableServiceSelector implements DataSelector {
  
  private Workspace workspace;
  
  /**
   * Constructs a new {@link AvailableServiceSelector}
   * @param workspace the workspace associated to this selector
   */
  public AvailableServiceSelector(Workspace workspace){
    this.workspace = workspace;
  }
  
  @Override
  public boolean isSelected(Data data) {
    // Precondition: every data passed in is a PortalElement. Any other type throws
    // ClassCastException.
    PortalElement selectedService = (PortalElement) data;
    Workspace client = selectedService.getWorkspace();
    // Keep available services attached to the workspace
    if(client == workspace){
      return true;
    }
    else if(client.isModel() && selectedService.isReference()){
      return true;
    }
    return false;
  }
}
