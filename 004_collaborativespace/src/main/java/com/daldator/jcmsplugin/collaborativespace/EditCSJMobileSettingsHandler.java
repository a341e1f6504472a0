/*
 * Edits the mobile dashboard settings of a collaborative space and feeds the form that picks
 * portlets for it. The user picks a portlet type from getSmartPhonePortletTypeSettings, and its
 * ajax refresh lets getMobilePortletsForType list portlets of that type. The chosen portlet id
 * then reaches setSelectedPortlet. An add-portlet request stops in processAction, with a warning
 * if no portlet was resolved; every other request goes to the parent handler's processing.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcmsplugin.collaborativespace.jmobile.CSMobileDashboardUtils;
import com.daldator.jcmsplugin.smartphone.portal.SmartPhonePortalManager;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.EditCollaborativeSpaceHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class EditCSJMobileSettingsHandler extends EditCollaborativeSpaceHandler {
  
  private String selectedPortletType;
  private Portlet selectedPortlet;
  private boolean opAddPortlet;
  
  @Override
  public boolean processAction() throws IOException {
    
    // An add-portlet request whose portlet id resolved to nothing stops here with a warning and
    // returns false.
    if (isOpAddPortlet() && Util.isEmpty(getAvailableSelectedPortlet())) {
      setWarningMsg(glp("jcmsplugin.collaborativespace.settings.lbl.jmobile-missing-portlet"));
      return false;
    }
    
    // A valid add-portlet request returns true without running the parent processing.
    if (isOpAddPortlet()) {
      return true;
    } else {
      return super.processAction();
    }
  }
  
  public PortalElement[] getMobileDashboardPortlets() {
    // When the request carries mobilePortlets, the inherited accessor's list is used instead of
    // the list rebuilt from the space for the logged member.
    if(HttpUtil.hasParameter(request, "mobilePortlets")) {
      return getAvailableMobilePortlets();
    }
    
    return CSMobileDashboardUtils.getCSPortletList((CollaborativeSpace) getPublication(), loggedMember).stream()
        .toArray(size -> new PortalElement[size]);
  }
  
  public EnumerateSettings getSmartPhonePortletTypeSettings() {
    List<String> values = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    
    // Values are portlet class simple names and labels are in the user's language, added in the
    // same order so each label matches its value.
    SmartPhonePortalManager.getInstance().getPortletTypeEntries(userLang).stream().forEach(entry -> {
      values.add(entry.getPortletClass().getSimpleName());
      labels.add(entry.getLabel(userLang));
    });
    
    EnumerateSettings settings = new EnumerateSettings()
        .enumValues(values)
        .enumLabels(labels)
        .select();
    // Changing the selected type triggers an ajax refresh, which is how the portlet list picks up
    // the new type.
    settings.dataAttribute("daldator-action", "ajax-refresh");
    
    return settings;
  }
  
  public EnumerateSettings getSmartPhonePortletSettings() {
    return new EnumerateSettings()
        .enumValues(getMobilePortletsForType())
        .select();
  }
  
  public Set<Portlet> getMobilePortletsForType() {
    if(Util.isEmpty(getAvailableSelectedPortletType())) {
      return Collections.emptySet();
    }
    
    // Queries publications of the selected type for the logged member, then keeps those that are
    // visible, readable and workable by that member; the LinkedHashSet keeps the query's sorted
    // order.
    QueryHandler handler = new QueryHandler();
    handler.setTypes(new String[]{getAvailableSelectedPortletType()});
    handler.setLoggedMember(getLoggedMember());
    SortedSet<Portlet> portlets = (SortedSet<Portlet>) (SortedSet) handler.getResultSet().getAsSortedSet();
    
    Set<Portlet> finalPortlets = new LinkedHashSet<>();
    for (Portlet portlet : portlets) {
      if(!portlet.isInVisibleState()) {
        continue;
      }
      
      if(!portlet.canBeReadBy(getLoggedMember())) {
        continue;
      }

      if(!getLoggedMember().canWorkOn(portlet)) {
        continue;
      }
      finalPortlets.add(portlet);
    }
    return finalPortlets;
  }
  
  /*
   * ACCESSORS
   */

  public String getAvailableSelectedPortletType() {
    return selectedPortletType;
  }
  
  public void setSelectedPortletType(String selectedPortletType) {
    this.selectedPortletType = selectedPortletType;
  }
  
  public boolean isOpAddPortlet() {
    return opAddPortlet;
  }
  
  public void setOpAddPortlet(boolean opAddPortlet) {
    this.opAddPortlet = opAddPortlet;
  }
  
  public Portlet getAvailableSelectedPortlet() {
    return selectedPortlet;
  }
  
  public void setSelectedPortlet(String id) {
    // The cast fails with ClassCastException if the id names a publication that is not a Portlet.
    this.selectedPortlet = (Portlet) channel.getPublication(id);
  }
}
