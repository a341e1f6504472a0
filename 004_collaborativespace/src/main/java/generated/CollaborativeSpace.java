/*
 * Holds the settings of one collaborative space as plain fields with getters and setters: access
 * and signup policies, the followers group, the model workspace and sync modes, the applications
 * and mobile portlets, a multilingual introduction, and the look of the space. Most accessors
 * store and return the value given. Three accessors add logic: setMobilePortlets keeps only the
 * Portlet elements, getIntroduction(lang) falls back to the single-language text, and
 * getHeader(imageEntry) ignores its argument. The copy constructor gives each copy its own
 * introduction map but shares every array and referenced object with the source.
 */
package generated;

import com.daldator.jcms.Group;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.AbstractCollaborativeSpace;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The collaborative space type (descriptor type CollaborativeSpace): a portal bound to one workspace,
 * with its policies, model, sync modes, applications, JPortal and look.
 */
public class CollaborativeSpace extends AbstractCollaborativeSpace {

  protected String accessPolicy;
  protected String signupPolicy;
  protected Group followersGroup;
  protected Workspace model;
  /**
   * Sync modes taken from the model workspace, kept apart from syncMode, which the parent type
   * reads through the overridden getter.
   */
  protected String[] modelSyncMode;
  protected String[] syncMode;
  protected JPortal jportal;
  protected PortalElement[] applications;
  protected Portlet[] mobilePortlets;
  protected String introduction;
  /**
   * Introduction by language code, read by getIntroduction(lang), where a missing or empty entry
   * falls back to introduction.
   */
  protected HashMap<String, String> introductionML;
  protected String theme;
  protected String layout;
  /**
   * Stored as given: no range is checked here, so zero or negative counts pass through.
   */
  protected int dashboardColumnCount;
  protected String header;
  protected String headerSettings;

  public CollaborativeSpace() {
  }

  /**
   * Arrays, the group, the model and the JPortal are shared by reference, so changing an element
   * of one copy's array also changes the other copy's array. Only introductionML is copied into a
   * new map, and a null map stays null.
   */
  public CollaborativeSpace(CollaborativeSpace other) {
    super(other);
    accessPolicy = other.accessPolicy;
    signupPolicy = other.signupPolicy;
    followersGroup = other.followersGroup;
    model = other.model;
    modelSyncMode = other.modelSyncMode;
    syncMode = other.syncMode;
    jportal = other.jportal;
    applications = other.applications;
    mobilePortlets = other.mobilePortlets;
    introduction = other.introduction;
    introductionML = other.introductionML == null ? null : new HashMap<String, String>(other.introductionML);
    theme = other.theme;
    layout = other.layout;
    dashboardColumnCount = other.dashboardColumnCount;
    header = other.header;
    headerSettings = other.headerSettings;
  }

  public String getAccessPolicy() {
    return accessPolicy;
  }

  public void setAccessPolicy(String accessPolicy) {
    this.accessPolicy = accessPolicy;
  }

  public String getSignupPolicy() {
    return signupPolicy;
  }

  public void setSignupPolicy(String signupPolicy) {
    this.signupPolicy = signupPolicy;
  }

  public Group getFollowersGroup() {
    return followersGroup;
  }

  public void setFollowersGroup(Group followersGroup) {
    this.followersGroup = followersGroup;
  }

  @Override
  public Workspace getModel() {
    return model;
  }

  public void setModel(Workspace model) {
    this.model = model;
  }

  public String[] getModelSyncMode() {
    return modelSyncMode;
  }

  public void setModelSyncMode(String[] modelSyncMode) {
    this.modelSyncMode = modelSyncMode;
  }

  @Override
  public String[] getSyncMode() {
    return syncMode;
  }

  public void setSyncMode(String[] syncMode) {
    this.syncMode = syncMode;
  }

  public JPortal getJportal() {
    return jportal;
  }

  public void setJportal(JPortal jportal) {
    this.jportal = jportal;
  }

  @Override
  public PortalElement[] getApplications() {
    return applications;
  }

  public void setApplications(PortalElement[] applications) {
    this.applications = applications;
  }

  public Portlet[] getMobilePortlets() {
    return mobilePortlets;
  }

  /** Keeps the portlets of the elements given. */
  public void setMobilePortlets(PortalElement[] mobilePortlets) {
    // Elements that are not Portlets are dropped and the rest keep their order: for example,
    // [portlet A, other element, portlet B] becomes [A, B]. An empty array gives an empty array,
    // and null stays null.
    this.mobilePortlets = mobilePortlets == null ? null
        : Arrays.stream(mobilePortlets).filter(Portlet.class::isInstance).map(Portlet.class::cast).toArray(Portlet[]::new);
  }

  public String getIntroduction() {
    return introduction;
  }

  public String getIntroduction(String lang) {
    // A null map, a missing language or an empty value (by Util.notEmpty) all fall back to the
    // single-language introduction. For example, with introductionML {fr=Bonjour}, fr gives
    // Bonjour and de gives introduction.
    String value = introductionML == null ? null : introductionML.get(lang);
    return Util.notEmpty(value) ? value : introduction;
  }

  public void setIntroduction(String introduction) {
    this.introduction = introduction;
  }

  public HashMap<String, String> getIntroductionML() {
    return introductionML;
  }

  public void setIntroductionML(HashMap<String, String> introductionML) {
    this.introductionML = introductionML;
  }

  public String getTheme() {
    return theme;
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }

  public String getLayout() {
    return layout;
  }

  public void setLayout(String layout) {
    this.layout = layout;
  }

  public int getDashboardColumnCount() {
    return dashboardColumnCount;
  }

  public void setDashboardColumnCount(int dashboardColumnCount) {
    this.dashboardColumnCount = dashboardColumnCount;
  }

  public String getHeader() {
    return header;
  }

  /** The header image; one image serves every entry (size) here. */
  public String getHeader(String imageEntry) {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public String getHeaderSettings() {
    return headerSettings;
  }

  public void setHeaderSettings(String headerSettings) {
    this.headerSettings = headerSettings;
  }
}
