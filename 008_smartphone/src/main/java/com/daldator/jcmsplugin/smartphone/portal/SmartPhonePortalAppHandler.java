/*
 * Form handler behind the mobile portal administration pages. init sorts the portals the logged
 * member can see into those filed under the mobile navigation root and all the others.
 * processAction can run a department-to-portal update, which returns straight away. Otherwise it
 * can run a top-bar settings update and then continue into the parent handler. Both operations
 * require canAccessAdministration at submission time. The JSPs call getters here that pick the
 * admin page, list departments lazily from the organization tree, and build breadcrumb HTML from a
 * portal's category path.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.taglib.settings.impl.PublicationSettings;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import generated.SmartPhonePortal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SmartPhonePortalAppHandler extends JcmsFormHandler {
private static final Logger LOGGER   = Logger.getLogger(SmartPhonePortalAppHandler.class);
  /**
   * Allows letters, digits, '#', parentheses, '-', '+', '%', '/', ',', '.' and whitespace. Because
   * of '*', the empty string also matches.
   */
  private static final String CSS_COLOR_REGEX = "^[0-9a-zA-Z#\\(\\)\\-\\+%/,\\.\\s]*$";
  
  private Set<SmartPhonePortal> mainNavigationPortals = new HashSet<>();
  private Set<SmartPhonePortal> collaborativeSpacePortals = new HashSet<>();
  
  /**
   * Null until getDepartments or initDepartments builds it, then reused for the handler's
   * lifetime.
   */
  private List<Group> departments = null;
  private Set<SmartPhonePortal> otherPortals = new HashSet<>();
  private String adminPage = null;
  
  // One group associated to one mobile portal.
  private boolean opUpdateDepartments;

  /**
   * Parallel to mobileGroupPortals: entry i here is the portal saved for the group at index i
   * there, so mobileGroupPortals must be at least as long as this array.
   */
  private String[] mobileDepartmentPortals;
  private String[] mobileGroupPortals;
  private String mobileDefaultPortal;

  // Main admin
  private boolean opUpdateSettings;
  private String jmobileTopbarColor;
  private String jmobileTopbarLogo;
  private String jmobileTopbarFontColor;
  
  @Override
  protected void init() {
    // Each visible portal lands in exactly one of the two sets; when no navigation root is
    // configured, all of them go to otherPortals.
    for (SmartPhonePortal portal : (TreeSet<SmartPhonePortal>) channel.getPublicationSet(SmartPhonePortal.class, getLoggedMember())) {
      if (isInMobileNavigation(portal)) {
        mainNavigationPortals.add(portal);
      }
      else {
        otherPortals.add(portal);
      }
    }
    
    super.init();
  }

  @Override
  public boolean processAction() throws IOException {
    // The department update commits the current Hibernate transaction and opens a new one so the
    // saved preferences are persisted. It then returns without running the settings update or
    // super.processAction.
    if (validateUpdateDepartments()) {
      ControllerStatus status = performUpdateDepartments();
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
      return status.isOK();
    }
    
    // Reached only when no department update ran; unlike that branch, it continues into the
    // parent's processing afterwards.
    if (validateUpdateSettings()) {
      processUpdateSettings();
    }
    
    return super.processAction();
  }
  
  private void processUpdateSettings() {
    JProperties properties = new JProperties();
    String cleanTopbarColor = escapeColorString(getJmobileTopbarColor());
    // An empty cleaned value falls back to the default top-bar colour #00adb8.
    String topbarColor = Util.isEmpty(cleanTopbarColor) ? "#00adb8" : cleanTopbarColor;
    properties.put("jcmsplugin.smartphone.settings.topbar-color", topbarColor);
    // The logo value skips colour cleaning; only emptiness is normalised to "".
    String cleanTopbarLogo = getJmobileTopbarLogo();
    String topbarLogo = Util.isEmpty(cleanTopbarLogo) ? "" : cleanTopbarLogo;
    properties.put("jcmsplugin.smartphone.settings.topbar-logo", topbarLogo);  
    String fontColor = escapeColorString(getJmobileTopbarFontColor());
    String topbarFontColor = Util.isEmpty(fontColor) ? "#000000" : fontColor;
    properties.put("jcmsplugin.smartphone.settings.topbar-font-color", topbarFontColor);
    // All three keys are written in one call, after each has been computed.
    channel.updateAndSaveProperties(properties);
    
    setInfoMsg(glp("jcmsplugin.smartphone.portal.administration.msg.settings-updated")); 
  }

  /**
   * Permission is checked before the posted flag, so a member without admin rights never triggers
   * the update, whatever the form sends.
   */
  private boolean validateUpdateSettings() {
    if (!canAccessAdministration()) {
      return false;
    }
    return isOpUpdateSettings();
  }

  private boolean validateUpdateDepartments() {
    if (!canAccessAdministration()) {
      return false;
    }
    return isOpUpdateDepartments();
  }

  private ControllerStatus performUpdateDepartments() {
    SmartPhonePortalManager smartPhonePortalManager = SmartPhonePortalManager.getInstance();
    // When no department portals were posted, only the default portal is updated.
    if (Util.notEmpty(mobileDepartmentPortals)) {
      for (int i = 0; i < mobileDepartmentPortals.length; i++) {
        smartPhonePortalManager.saveSmartphonePortalInPreference(mobileGroupPortals[i], mobileDepartmentPortals[i]);
      }
    }
    
    // Called even when mobileDefaultPortal was not posted; the value is passed on as it stands.
    smartPhonePortalManager.updateDefaultPortal(mobileDefaultPortal);
    // Always OK, whatever the manager calls did.
    return ControllerStatus.OK;
  }

  public String getAdminPageJsp() {
    // An empty name or "main" maps to the main page; any unknown name yields null.
    if (Util.isEmpty(adminPage) || adminPage.equals("main")) {
      return "plugins/SmartPhonePlugin/jsp/portalApp/mobileApp_main.jsp";
    }
    else if (adminPage.equals("settings")) {
      return "plugins/SmartPhonePlugin/jsp/portalApp/mobileApp_settings.jsp";
    }
    else if (adminPage.equals("defaultPortals")) {
      return "plugins/SmartPhonePlugin/jsp/portalApp/mobileApp_defaultPortals.jsp";
    }
    else {
      return null;
    }
  }
  
  public void initDepartments() {
    departments = new ArrayList<Group>();
    Group organizationRootGroup = channel.getOrganizationRootGroup();
    // With no organization root group, departments stays an empty list.
    if (Util.notEmpty(organizationRootGroup)) {
      populateDepartments(organizationRootGroup.getChildrenSet(), departments);
    }
  }
  
  /**
   * Depth-first and pre-order: each group is added before its descendants, so a parent always
   * precedes its children. The root passed to initDepartments is not itself included.
   */
  private void populateDepartments(Set<Group> groups, List<Group> result) {
    for (Group group : groups) {
      result.add(group);
      populateDepartments(group.getChildrenSet(), result);
    }
  }
  
  /**
   * Looks up the portal stored in preferences under the group's id, the same key that
   * performUpdateDepartments saves under.
   */
  public SmartPhonePortal getDepartmentPortal(Group department) {
    return SmartPhonePortalManager.getInstance().getSmartphonePortalFromPreference(department.getId());
  }

  public PublicationSettings getSmartphonePortalSettings() {
    return new PublicationSettings().superType(SmartPhonePortal.class);
  }
  
  public SmartPhonePortal getDefaultSmartPhonePortal() {
    return SmartPhonePortalManager.getInstance().getDefaultPortal();
  }
  
  public List<Group> getDepartments() {
    if (departments == null) {
      initDepartments();
    }
    return departments;
  }
  
  /**
   * With no admin page chosen, only an empty name or "main" is active, matching the default in
   * getAdminPageJsp; otherwise the name must equal adminPage exactly.
   */
  public boolean isPageActive(String pageName) {
    if (Util.isEmpty(adminPage)) {
      return Util.isEmpty(pageName) || pageName.equals("main");
    }
    else if (pageName.equals(adminPage)) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * A portal counts as in mobile navigation when any of its categories is in the root's descendant
   * set.
   */
  private boolean isInMobileNavigation(SmartPhonePortal portal) {
    Category mobileRoot = SmartPhonePortalManager.getInstance().getNavigationRoot();
    if (mobileRoot == null) {
      return false;
    }
    Set<Category> portalCategories = Util.interSet(mobileRoot.getDescendantSet(), portal.getCategorySet());
    return Util.notEmpty(portalCategories);
  }
  
  public Set<SmartPhonePortal> getMainNavigationPortals() {
    return mainNavigationPortals;
  }

  public Set<SmartPhonePortal> getCollaborativeSpacePortals() {
    return collaborativeSpacePortals;
  }

  public Set<SmartPhonePortal> getOtherPortals() {
    return otherPortals;
  }
  
  public boolean canAccessAdministration() {
    return SmartPhonePortalManager.getInstance().canAdministrateMobilePortals(getLoggedMember());
  }
  
  public String getPortalCategoryPathHtml(SmartPhonePortal portal) {
    StringBuilder html = new StringBuilder();
    Category root = SmartPhonePortalManager.getInstance().getNavigationRoot();
    // Empty HTML is returned when the portal has no categories, or none of them is in the
    // navigation root's descendant set.
    if (Util.notEmpty(portal.getCategorySet()) && Util.notEmpty(Util.interSet(root.getDescendantSet(), portal.getCategorySet()))) {
      Set<Category> portalCategories = new HashSet<>();
      // Maybe don't need to calculate each time with a specific method on Portal.
      if (portal.getCategorySet().size() == 1) {
        // If the portal has only one category, use it.
        portalCategories.add(Util.getFirst(portal.getCategorySet()));
      }
      else {
        // If the portal has many categories, calculate the one that is in the
        // mobile portal navigation.
        portalCategories = Util.interSet(portal.getCategorySet(), root.getDescendantSet());
      }
      
      // With several matching categories, whichever one the set yields first is used.
      Category category = Util.getFirst(portalCategories);
      // Walks up from the chosen category and stops at the root's parent, comparing by identity.
      // Each step inserts at position 0, so the output reads root-first: a category C under B
      // under the root yields Home, then B, then C.
      while (category != root.getParent()) {
        if (category == root) {
          html.insert(0, "<span class='portal-breadcrumb-item portal-breadcrumb-home'>Home</span>");
        }
        else {
          // Category names are shown in the user's language and HTML-escaped.
          html.insert(0, "<span class='portal-breadcrumb-item'>" + JcmsUtil.escapeHtml(category.getName(getUserLang())) + "</span>");
        }
        category = category.getParent();
      }
    }
    return html.toString();
  }
  
  /**
   * Simple method to remove potentially dangerous characters in strings that
   * are then printed without escaping in css contexts. It should not be used
   * abundantly.
   * 
   * This must not be used as an escapeHtml/escapeJS method.
   */
  private String escapeColorString(String s) {
    // The value is first checked against CSS_COLOR_REGEX, and the result is then HTML-escaped as a
    // second step.
    String tentativeClean = HttpUtil.validateString(s, CSS_COLOR_REGEX);
    return JcmsUtil.escapeHtml(tentativeClean);
  }

  public String getAdminPage() {
    return adminPage;
  }

  public void setAdminPage(String adminPage) {
    this.adminPage = adminPage;
  }

  public boolean isOpUpdateDepartments() {
    return opUpdateDepartments;
  }

  public void setOpUpdateDepartments(boolean opUpdateDepartments) {
    this.opUpdateDepartments = opUpdateDepartments;
  }
  
  public String[] getMobileDepartmentPortals() {
    return mobileDepartmentPortals;
  }

  public void setMobileDepartmentPortals(String[] mobileDepartmentPortals) {
    this.mobileDepartmentPortals = mobileDepartmentPortals;
  }

  public String[] getMobileGroupPortals() {
    return mobileGroupPortals;
  }

  public void setMobileGroupPortals(String[] mobileGroupPortals) {
    this.mobileGroupPortals = mobileGroupPortals;
  }

  public String getMobileDefaultPortal() {
    return mobileDefaultPortal;
  }

  public void setMobileDefaultPortal(String mobileDefaultPortal) {
    this.mobileDefaultPortal = mobileDefaultPortal;
  }

  public boolean isOpUpdateSettings() {
    return opUpdateSettings;
  }

  public void setOpUpdateSettings(boolean opUpdateSettings) {
    this.opUpdateSettings = opUpdateSettings;
  }

  public String getJmobileTopbarColor() {
    // When the request lacks this parameter, the stored setting from SmartPhoneManager is returned
    // instead of the field. processUpdateSettings reads through this getter, so a form that omits
    // the field re-saves the current colour.
    if (!HttpUtil.hasParameter(getRequest(), "jmobileTopbarColor")) {
      return SmartPhoneManager.getInstance().getTopbarColor();
    }
    return jmobileTopbarColor;
  }

  public void setJmobileTopbarColor(String jmobileTopbarColor) {
    this.jmobileTopbarColor = jmobileTopbarColor;
  }

  public String getJmobileTopbarLogo() {
    if (!HttpUtil.hasParameter(getRequest(), "jmobileTopbarLogo")) {
      // Same fallback as the colour getter: without the parameter, the current logo from
      // SmartPhoneManager is kept.
      return SmartPhoneManager.getInstance().getCleanTopbarLogo();
    }
    return jmobileTopbarLogo;
  }

  public void setJmobileTopbarLogo(String jmobileTopbarLogo) {
    this.jmobileTopbarLogo = jmobileTopbarLogo;
  }
  
  public String getJmobileTopbarFontColor() {
    // Same fallback again: without the parameter, the stored font colour is returned and re-saved.
    if (!HttpUtil.hasParameter(getRequest(), "jmobileTopbarFontColor")) {
      return SmartPhoneManager.getInstance().getTopbarFontColor();
    }
    return jmobileTopbarFontColor;
  }
  
  public void setJmobileTopbarFontColor(String jmobileTopbarFontColor) {
    this.jmobileTopbarFontColor = jmobileTopbarFontColor;
  }
}
