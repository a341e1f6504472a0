// Stand-in for the host's WorkspaceWizardContext (not in the repo): what the workspace wizard copies from a
// model workspace (title, language, admins, prefix, parent) and the maps of what it copied (model -> copy),
// with the result of the run.
package com.daldator.jcms.workspace;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorkspaceWizardContext extends WizardContext {

  private Workspace wsModel;
  private String wsTitle;
  private HashMap<String, String> wsTitleML;
  private String wsEmail;
  private String prefix;
  private Workspace parent;
  private boolean collaborativeSpace;
  private ArrayList<Member> adminList = new ArrayList<Member>();
  private Map<Group, Group> groupMap = new LinkedHashMap<Group, Group>();
  private final Map<Category, Category> categoryMap = new LinkedHashMap<Category, Category>();
  private final Map<PortalElement, PortalElement> portalMap = new LinkedHashMap<PortalElement, PortalElement>();
  private java.util.Collection<Class<?>> typeCollection;
  private boolean failed;
  private ControllerStatus failStatus;

  public Workspace getWSModel() {
    return wsModel;
  }

  public void setWSModel(Workspace wsModel) {
    this.wsModel = wsModel;
  }

  public String getWSTitle() {
    return wsTitle;
  }

  public void setWSTitle(String wsTitle) {
    this.wsTitle = wsTitle;
  }

  public HashMap<String, String> getWSTitleML() {
    return wsTitleML;
  }

  public void setWSTitleML(HashMap<String, String> wsTitleML) {
    this.wsTitleML = wsTitleML;
  }

  public String getWSEmail() {
    return wsEmail;
  }

  public void setWSEmail(String wsEmail) {
    this.wsEmail = wsEmail;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public Workspace getParent() {
    return parent;
  }

  public void setParent(Workspace parent) {
    this.parent = parent;
  }

  public boolean isCollaborativeSpace() {
    return collaborativeSpace;
  }

  public void setCollaborativeSpace(boolean collaborativeSpace) {
    this.collaborativeSpace = collaborativeSpace;
  }

  public ArrayList<Member> getAdminList() {
    return adminList;
  }

  public void setAdminList(ArrayList<Member> adminList) {
    this.adminList = adminList;
  }

  /** Model group -> copied group. */
  public Map<Group, Group> getGroupMap() {
    return groupMap;
  }

  public void setGroupMap(Map<Group, Group> groupMap) {
    this.groupMap = groupMap;
  }

  /** Model category -> copied category. */
  public Map<Category, Category> getCategoryMap() {
    return categoryMap;
  }

  /** Model portal element -> copied element. */
  public Map<PortalElement, PortalElement> getPortalMap() {
    return portalMap;
  }

  /** The types the copy takes. */
  public java.util.Collection<Class<?>> getTypeCollection() {
    return typeCollection;
  }

  public void setTypeCollection(java.util.Collection<Class<?>> typeCollection) {
    this.typeCollection = typeCollection;
  }

  public boolean hasFailed() {
    return failed;
  }

  public ControllerStatus getFailStatus() {
    return failStatus;
  }

  public void setFailed(boolean failed, ControllerStatus failStatus) {
    this.failed = failed;
    this.failStatus = failStatus;
  }
}
