/*
 * Manages the applications (portal elements) of a collaborative space and the filterable list used
 * to pick them. setId loads the space, then init builds the candidate sets: portal elements the
 * logged member can see that carry the application ability and pass the space's availability
 * selector, those the space lists as installed, and the rest. getServiceSet narrows one of these
 * sets by the application filter, the selected portlet type and a search string, and caches the
 * result. processAction adds or removes the chosen service through CSManager and redirects.
 * validateMember also admits members who can manage the space's services.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.jportal.JPortalManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceJPortalResolver;
import com.daldator.util.Util;

import generated.CollaborativeSpace;
import generated.EditCollaborativeSpaceHandler;
import generated.JPortal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EditServiceHandler extends EditCollaborativeSpaceHandler {

  private static final Logger logger = Logger.getLogger(EditServiceHandler.class);

  /**
   * Class resolved from the submitted type name; null means no type filter.
   */
  private Class selectedPortletType;
  /**
   * Raw submitted type name, kept even when it cannot be resolved to a class.
   */
  private String currentSelectedPortletType = "";

  /**
   * Choices of the services filter; each constant holds the property key of its label, and its
   * name() is the submitted value.
   */
  public enum ApplicationFilter {
    ALL("jcmsplugin.collaborativespace.services.lbl.all-services"),
    INSTALLED("jcmsplugin.collaborativespace.services.lbl.installed-services"),
    NOTINSTALLED("jcmsplugin.collaborativespace.services.lbl.not-installed-services");

    private String filter;

    private ApplicationFilter(String labelKey) {
      filter = labelKey;
    }

    public String getFilter() {
      return filter;
    }
  }

  /**
   * Holds an ApplicationFilter name; any value other than INSTALLED or NOTINSTALLED shows every
   * service.
   */
  private String currentApplicationFilter = ApplicationFilter.ALL.name();
  private String search;

  public void addFrontEndDependencies() {
    addCSSHeader("plugins/CollaborativeSpacePlugin/css/cs-services.css");
    addJavaScript("js/daldator/core/daldator-field-autocomplete.js");
  }

  public boolean showCreateNewApplicationButton() {
    return AccessControlManager.getInstance().checkAccessIfAclExists(loggedMember, "portal/jportal-canCreatePortletInSimpleEdition", null);
  }

  /**
   * Selects portal elements carrying the collaborative space application ability; initServices
   * combines it with the space's availability test.
   */
  private static final PortalElement.AbilitySelector APPLICATION_SELECTOR = PortalElement.getAbilitySelector("portlet.ability.jcmsplugin.collaborativespace.application");

  boolean opAddService;
  boolean opRemoveService;
  protected PortalElement service;
  private CollaborativeSpace collaborativeSpace;

  // To make sure the workspace is set
  @Override
  protected void init() {
    super.init();
    // initServices reads collaborativeSpace, which setId sets, so the id must be set before init
    // runs.
    initServices();
  }

  protected Set<PortalElement> allServiceSet;
  /**
   * Cache for getServiceSet; null until its first call, after which that call's result is returned
   * as is.
   */
  protected Set<PortalElement> serviceSet = null;
  protected Set<PortalElement> installedServiceSet;
  protected Set<PortalElement> otherServiceSet;

  private void initServices() {
    AvailableServiceSelector servicePredicate = new AvailableServiceSelector(workspace);
    AndDataSelector selector = new AndDataSelector(APPLICATION_SELECTOR, servicePredicate);
    Set<PortalElement> allelements = channel.getPublicationSet(PortalElement.class, loggedMember);
    allServiceSet = JcmsUtil.select(allelements, selector, null);
    // A space with no applications gets an empty installed set, so isInstalled answers false for
    // every service.
    if (Util.isEmpty(collaborativeSpace.getApplications())) {
      installedServiceSet = Collections.emptySet();
    } else {
      installedServiceSet = new HashSet(Arrays.asList(collaborativeSpace.getApplications()));
    }
    // Feeds getNotInstalledServiceSet and the NOTINSTALLED filter.
    otherServiceSet = Util.subSet(JcmsUtil.select(allelements, selector, null), installedServiceSet);
  }

  public Set<PortalElement> getAllServiceSet() {
    return allServiceSet;
  }

  public Set<PortalElement> getInstalledServiceSet() {
    return installedServiceSet;
  }

  public Set<PortalElement> getNotInstalledServiceSet() {
    return otherServiceSet;
  }

  public Set<PortalElement> getServiceSet() {

    if(serviceSet != null) {
      return serviceSet;
    }

    // When no type was resolved every service passes; otherwise a service passes when its class is
    // the selected type or a subtype of it.
    Predicate<Data> portletTypePredicate = data -> {
      if (Util.isEmpty(selectedPortletType)) {
        return true;
      }

      return selectedPortletType.isAssignableFrom(data.getClass());
    };

    // Both the title and the search text are unaccentuated and lower-cased, so case never matters:
    // the search "Task" matches the title "My tasks".
    Predicate<Data> searchStringPredicate = data -> {
      if (Util.isEmpty(search)) {
        return true;
      }

      String title = Util.unaccentuate(data.getDataName(userLang)).toLowerCase();
      return StringUtils.contains(title, Util.unaccentuate(search).toLowerCase());
    };

    // The TreeSet orders services by title in the user's language and keeps only one of any two
    // services its comparator ranks equal.
    ServiceTitleComparator comparator = new ServiceTitleComparator<>(userLang);
    serviceSet = new TreeSet<>(comparator);
    
    // Picks the base set from the filter; unknown values fall to the ALL branch.
    if(currentApplicationFilter.equals(ApplicationFilter.INSTALLED.name())) {
      serviceSet.addAll(installedServiceSet);
    } else if(currentApplicationFilter.equals(ApplicationFilter.NOTINSTALLED.name())) {
      serviceSet.addAll(otherServiceSet);
    } else {
      serviceSet.addAll(allServiceSet);
    }
    
    // Filtering into a fresh TreeSet with the same comparator keeps the title order.
    serviceSet = serviceSet.stream()
        .filter(portletTypePredicate.and(searchStringPredicate))
        .collect(Collectors.toCollection(() -> new TreeSet<PortalElement>(comparator)));

    return serviceSet;
  }

  @Override
  public boolean processAction() throws IOException {

    // The parent's own operations come first; only when it processed nothing are add and then
    // remove tried.
    if (super.processAction()) {
      return true;
    }

    if (validateAddService()) {
      return performAddService();
    }

    if (validateRemoveService()) {
      return performRemoveService();
    }

    // Nothing processed
    return false;
  }

  /**
   * Passes only when the add operation was requested and the service id resolved to a portal
   * element.
   */
  public boolean validateAddService() throws IOException {
    if (!opAddService) {
      return false;
    }

    if (service == null) { // The widget was not found
      return false;
    }
    return true;
  }

  public boolean validateRemoveService() throws IOException {
    if (!opRemoveService) {
      return false;
    }

    if (service == null) { // The widget was not found
      return false;
    }

    return true;
  }

  /**
   * Perform remove (synchronized of the service on the space portal and
   * update the CollaborativeSpace data accordingly)
   */
  public boolean performRemoveService() throws IOException {
    CollaborativeSpace collaborativeSpace = (CollaborativeSpace) getPublication();

    // Remove the service + save the collaborative space data
    CSManager.getInstance().removeService(collaborativeSpace, service, author);

    sendRedirect();
    return true;
  }

  /**
   * Perform add (synchronized of the service on the space portal and
   * update the CollaborativeSpace data accordingly)
   */
  public boolean performAddService() throws IOException {
    // CSManager adds the service to the space, then the request is redirected; returning true
    // tells processAction the request was handled.
    CSManager.getInstance().addService(collaborativeSpace, service, loggedMember);

    sendRedirect();
    return true;
  }

  /*
   * ACCESSORS
   */

  public CollaborativeSpace getCollaborativeSpace() {
    return collaborativeSpace;
  }

  public void setCollaborativeSpace(CollaborativeSpace collaborativeSpace) {
    this.collaborativeSpace = collaborativeSpace;
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    // Loads the space as soon as the id arrives, since init and the add operation read this field.
    collaborativeSpace = (CollaborativeSpace) getPublication();
  }

  public void setOpAddService(String s) {
    // The submitted value is ignored; the parameter's presence marks both the generic operation
    // and the add operation.
    op = true;
    opAddService = true;
  }

  public void setOpRemoveService(String s) {
    op = true;
    opRemoveService = true;
  }

  /**
   * Both validate methods reject the request when this lookup leaves service null.
   */
  public void setService(String id) {
    this.service = (PortalElement) channel.getData(PortalElement.class, id);
  }

  public boolean isInstalled(PortalElement pel) {
    return installedServiceSet.contains(pel);
  }

  /*
   * SECURITY
   */

  @Override
  public boolean validateMember() throws IOException {
    Member member = getLoggedMember();
    // Requests with no logged member fall back to the parent rules.
    if (member == null) {
      return super.validateMember();
    }

    CSManager manager = CSManager.getInstance();
    Workspace space = getAvailableWorkspace();
    // MANAGE_SERVICES in the space grants access before the parent rules are consulted; without it
    // the parent decides.
    if (manager.canManageCSServices(member, space)) {
      if (logger.isDebugEnabled()) {
        logger.debug("The loggedMember [" + member + " (" + JcmsUtil.getId(member) + ")] has the MANAGE_SERVICES ACL in space [" + space + " (" + JcmsUtil.getId(space) + ")]. Thus, allow him to update CollaborativeSpace.");
      }
      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("The member [" + member + " (" + JcmsUtil.getId(member) + ")] do not have MANAGE_SERVICES ACL in space [" + space + " (" + JcmsUtil.getId(space) + ")]. Fallback on default rights.");
    }
    return super.validateMember();
  }

  public EnumerateSettings getApplicationFilterSettings() {
    List<String> filterList = new ArrayList<>();
    List<String> filterLabels = new ArrayList<>();
    // Labels come from each constant's property key in declaration order, and the values are the
    // constant names that setCurrentApplicationFilter receives.
    for(ApplicationFilter applicationFilter : ApplicationFilter.values()) {
      filterLabels.add(JcmsUtil.glp(userLang, applicationFilter.getFilter()));
      filterList.add(applicationFilter.name());
    }

    // The data attributes make a change reload the .cs-services-list element by ajax without a
    // history entry or scrolling.
    EnumerateSettings es = new EnumerateSettings()
        .select()
        .enumValues(filterList)
        .enumLabels(filterLabels)
        .dataAttribute("daldator-target", ".cs-services-list")
        .dataAttribute("daldator-action", "ajax-refresh")
        .dataAttribute("daldator-ajax-refresh", "nohistory isform noscroll")
        .required()
        .name("currentApplicationFilter")
        .value(currentApplicationFilter);

    return es;
  }

  public EnumerateSettings getPortalElementTypesSettings() {
    Set<Class<? extends PortalElement>> portalElementTypes = getPortalElementTypes();

    List<String> portalElementTypesList = new ArrayList<>();
    List<String> portalElementTypesLabels = new ArrayList<>();

    // Values are simple class names, paired in the same order with each type's label in the user's
    // language.
    for (Class<? extends PortalElement> portalElementType : portalElementTypes) {
      portalElementTypesList.add(portalElementType.getSimpleName());
      portalElementTypesLabels.add(channel.getTypeEntry(portalElementType).getLabel(getUserLang()));
    }

    // The empty choice is labelled as all portlets; the shown value is the simple name of the
    // resolved type, or empty when none is resolved.
    EnumerateSettings es = new EnumerateSettings()
        .select()
        .enumValues(portalElementTypesList)
        .enumLabels(portalElementTypesLabels)
        .emptyValueLabel(glp("ui.work.mn.ptl.all"))
        .name("selectedPortletType")
        .dataAttribute("daldator-target", ".cs-services-list")
        .dataAttribute("daldator-action", "ajax-refresh")
        .dataAttribute("daldator-ajax-refresh", "nohistory isform noscroll")
        .value(selectedPortletType != null ? selectedPortletType.getSimpleName() : "");

    return es;
  }

  public TextFieldSettings getSearchFieldSettings() {
    Map<String, Object> dataAttributes = new HashMap<>();
    // Typing in the search field sends the form's values to doServiceList.jsp and puts the answer
    // into the services list.
    dataAttributes.put("daldator-field-autocomplete", "plugins/CollaborativeSpacePlugin/jsp/doServiceList.jsp");
    dataAttributes.put("daldator-field-autocomplete-form", true);
    dataAttributes.put("daldator-target", ".cs-services-list");

    Map<String, String> htmlAttributes = new HashMap<>();
    htmlAttributes.put("autocomplete", "off");

    TextFieldSettings tfs = new TextFieldSettings()
        .placeholder("ui.com.placeholder.search")
        .htmlAttributes(htmlAttributes)
        .name("search")
        .value(getSearch())
        .dataAttributes(dataAttributes)
        .addOption("clearButton", true);

    return tfs;
  }

  /**
   * This method retrieves portal element types in order to be able to create
   * some as part of a collaborative space
   *
   * @return the set of {@link PortalElement} subclasses {@link Class} that
   *         can be used in a collaborative space context
   */
  public Set<Class<? extends PortalElement>> getPortalElementTypes() {
    // Resolves the portal of the space; without one no type can be offered.
    CollaborativeSpaceJPortalResolver spaceJPortalResolver = new CollaborativeSpaceJPortalResolver(collaborativeSpace);
    JPortal jportal = (JPortal) spaceJPortalResolver.resolve();

    if (jportal == null) {
      return Collections.emptySet();
    }

    // Keeps the portal workspace's portal element subtypes that JPortalManager accepts, sorted by
    // their label.
    return jportal
        .getWorkspace()
        .getSubTypeSet(PortalElement.class)
        .stream()
        .filter(klazz -> JPortalManager.getInstance().isCompatibleType(klazz))
        .collect(Collectors.toCollection(() -> new TreeSet<>(new PortalElementClassNameComparator())));
  }

  /**
   * Orders types by label in the user's language; two types with the same label compare equal, so
   * the TreeSet keeps only one of them.
   */
  private class PortalElementClassNameComparator implements Comparator<Class<? extends PortalElement>> {
    public PortalElementClassNameComparator() {
    }

    @Override
    public int compare(Class<? extends PortalElement> t1, Class<? extends PortalElement> t2) {
      return channel.getTypeEntry(t1).getLabel(userLang).compareTo(channel.getTypeEntry(t2).getLabel(userLang));
    }
  }

  public void setSelectedPortletType(String selectedPortletType) {
    try {
      this.currentSelectedPortletType = selectedPortletType;
      // If the name does not resolve, the class keeps its previous value while
      // currentSelectedPortletType still holds the raw name.
      this.selectedPortletType = channel.getClass(selectedPortletType);
    } catch (ClassNotFoundException e) {
      logger.debug(e.getMessage());
    }
  }

  public String getCurrentSelectedPortletType() {
    return currentSelectedPortletType;
  }

  public void setCurrentApplicationFilter(String currentApplicationFilter) {
    this.currentApplicationFilter = currentApplicationFilter;
  }

  public String getCurrentApplicationFilter() {
    return currentApplicationFilter;
  }
  
  public String getSearch() {
    // A null search reads back as an empty string for the search field.
    return Util.isEmpty(search) ? "" : search;
  }
  
  public void setSearch(String search) {
    this.search = search;
  }
}
