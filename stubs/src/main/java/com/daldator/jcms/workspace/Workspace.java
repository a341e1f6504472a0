// Stand-in for the host's Workspace (not in the repo): a space with admins and member groups.
package com.daldator.jcms.workspace;
import com.daldator.jcms.Channel;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortletCollection;

import com.daldator.jcms.Publication;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Workspace extends Data {

  protected String title;
  protected boolean model;
  protected Set<Member> adminSet = new LinkedHashSet<Member>();
  protected java.util.TreeSet<Group> groupSet = new java.util.TreeSet<Group>(new com.daldator.jcms.JcmsUtil.DataIdComparator<Group>());
  protected Set<Category> catSet = new LinkedHashSet<Category>();
  protected Set<Class<?>> refusedTypeSet = new LinkedHashSet<Class<?>>();
  protected HashMap<String, String> titleML;
  protected boolean closed;
  protected HashMap<String, WKRole> roleMap = new HashMap<String, WKRole>();
  protected HashMap<Class<?>, WSTypeEntry> typeMap = new HashMap<Class<?>, WSTypeEntry>();

  public Workspace() {
  }

  public Workspace(Workspace other) {
    super(other);
    this.title = other.title;
    this.model = other.model;
    this.adminSet = new LinkedHashSet<Member>(other.adminSet);
    this.groupSet = new java.util.TreeSet<Group>(other.groupSet);
    this.catSet = new LinkedHashSet<Category>(other.catSet);
    this.refusedTypeSet = new LinkedHashSet<Class<?>>(other.refusedTypeSet);
    this.titleML = other.titleML == null ? null : new HashMap<String, String>(other.titleML);
    this.closed = other.closed;
    this.roleMap = new HashMap<String, WKRole>(other.roleMap);
    this.typeMap = new HashMap<Class<?>, WSTypeEntry>(other.typeMap);
    this.language = other.language;
    this.parent = other.parent;
    this.defaultGroup = other.defaultGroup;
    this.homePortal = other.homePortal;
    this.incomingMailEnabled = other.incomingMailEnabled;
  }

  /** A model workspace is a template new workspaces are made from. */
  public boolean isModel() {
    return model;
  }

  public void setModel(boolean model) {
    this.model = model;
  }

  public String getTitle() {
    return title;
  }

  /** The workspace's name is its title (the "name" comparator of workspaces sorts by it). */
  public String getName() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /** The title in the language, else the main title. */
  public String getTitle(String lang) {
    return getTitle(lang, true);
  }

  /** The title in the language; without useDefault, null when the language has none. */
  public String getTitle(String lang, boolean useDefault) {
    String value = titleML == null ? null : titleML.get(lang);
    return useDefault && Util.isEmpty(value) ? title : value;
  }

  /** The title in a language (the main title for the channel's language). */
  public void setTitle(String lang, String title) {
    if (lang == null || lang.equals(channel.getLanguage())) {
      this.title = title;
    }
    if (titleML == null) {
      titleML = new HashMap<String, String>();
    }
    titleML.put(lang, title);
  }

  public String getLanguage() {
    return language == null ? channel.getLanguage() : language;
  }

  /** A closed workspace takes no new content. */
  public boolean isClosed() {
    return closed;
  }

  public void setClosed(boolean closed) {
    this.closed = closed;
  }

  public String getHomeUrl(Locale locale) {
    return "workspace.jsp?wsId=" + getId();
  }

  /** Admins and the workspace's admins and members read it, then the rights policy filters decide. */
  public boolean canBeReadBy(Member member) {
    boolean authorize = member != null && (member.isAdmin() || member.belongsToWorkspace(this));
    return com.daldator.jcms.policy.PolicyManager.getInstance().canBeReadBy(authorize, this, member);
  }

  public boolean isAdmin(Member member) {
    return member != null && adminSet.contains(member);
  }

  public void addAdmin(Member member) {
    adminSet.add(member);
  }

  public void setAdministrators(List<Member> admins) {
    adminSet = new LinkedHashSet<Member>(admins);
  }

  /** Whether publications of the type may be put in this workspace: all but the refused types and their subtypes. */
  public boolean canPublish(Class clazz) {
    if (clazz == null) {
      return false;
    }
    for (Class<?> refused : refusedTypeSet) {
      if (refused.isAssignableFrom(clazz)) {
        return false;
      }
    }
    return true;
  }

  public Set<Class<?>> getRefusedTypeSet() {
    return refusedTypeSet;
  }

  /** The workflow roles of the workspace for the type. */
  public Set<WKRole> getWKRoleSet(Class<?> clazz) {
    Set<WKRole> set = new LinkedHashSet<WKRole>();
    for (WKRole role : roleMap.values()) {
      if (role.getType() != null && role.getType().isAssignableFrom(clazz)) {
        set.add(role);
      }
    }
    return set;
  }

  public void addWKRole(WKRole role) {
    roleMap.put(role.getId() != null ? role.getId() : "wkrole" + roleMap.size(), role);
  }

  /** The workspace's roles by the id of the workflow role they fill. */
  public HashMap<String, WKRole> getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(HashMap<String, WKRole> roleMap) {
    this.roleMap = roleMap;
  }

  public void setRole(WFRole wfRole, WKRole role) {
    roleMap.put(wfRole.getId(), role);
  }

  /** The types the workspace takes, with their entry (workflow, categories). */
  @SuppressWarnings("rawtypes")
  public HashMap getTypeMap() {
    return typeMap;
  }

  public WSTypeEntry getWSTypeEntry(Class<?> clazz) {
    return typeMap.get(clazz);
  }

  public void setTypeWorkflow(Class<?> clazz, Workflow workflow) {
    WSTypeEntry entry = typeMap.get(clazz);
    typeMap.put(clazz, new WSTypeEntry(workflow, entry == null ? new String[0] : entry.getAvailableCategories()));
  }

  /** The workflow of the type here, the default one when the workspace sets none. */
  public Workflow getWorkflow(Class<?> clazz) {
    WSTypeEntry entry = typeMap.get(clazz);
    return entry != null && entry.getWorkflow() != null ? entry.getWorkflow() : WorkflowManager.DEFAULT_WORKFLOW;
  }

  public java.util.TreeSet<Group> getGroupSet() {
    return groupSet;
  }

  /** The root categories of the workspace. */
  public Set<Category> getCatSet() {
    return catSet;
  }

  public void setCatSet(Set<Category> catSet) {
    this.catSet = new LinkedHashSet<Category>(catSet);
  }

  /** The stored and database publications of the class (or interface) in this workspace. */
  public <T> Set<T> getPublicationSet(Class<T> clazz) {
    Set<T> set = new LinkedHashSet<T>();
    for (T o : channel.getAllDataSet(clazz)) {
      if (o instanceof Publication && this.equals(((Publication) o).getWorkspace())) {
        set.add(o);
      }
    }
    return set;
  }

  /** The stored and database publications of this workspace. */
  public Set<Publication> getPubSet() {
    return getPublicationSet(Publication.class);
  }

  /** True for a root category of the workspace or one of their descendants. */
  public boolean isWorkspaceCat(Category cat) {
    for (Category c = cat; c != null; c = c.getParent()) {
      if (catSet.contains(c)) {
        return true;
      }
    }
    return false;
  }

  public boolean isCollaborativeSpace() {
    return getCollaborativeSpace() != null;
  }

  /** The first stored portlet collection of this workspace, or null. */
  public PortletCollection getCollaborativeSpace() {
    for (PortletCollection pc : channel.getDataSet(PortletCollection.class)) {
      if (this.equals(pc.getWorkspace())) {
        return pc;
      }
    }
    return null;
  }

  // ---- Lists, sorting and selectors (used by the smartphone plug-in)

  /** The request attribute holding the workspace a page works in. */
  public static final String REQUEST_WORKSPACE_ATTRIBUTE = "jcms.workspace";

  /** The workspace the page works in (set by setRequestWorkspace), or null. */
  public static Workspace getRequestWorkspace(javax.servlet.http.HttpServletRequest request) {
    Object ws = request == null ? null : request.getAttribute(REQUEST_WORKSPACE_ATTRIBUTE);
    return ws instanceof Workspace ? (Workspace) ws : null;
  }

  public static void setRequestWorkspace(javax.servlet.http.HttpServletRequest request, Workspace workspace) {
    if (request != null) {
      request.setAttribute(REQUEST_WORKSPACE_ATTRIBUTE, workspace);
    }
  }

  /** Every stored workspace. */
  public static Set<Workspace> getAllWorkspaceSet() {
    return Channel.getChannel().getDataSet(Workspace.class);
  }

  /** The stored workspaces the member can read. */
  public static Set<Workspace> getAllWorkspaceSet(Member member) {
    Set<Workspace> set = new LinkedHashSet<Workspace>();
    for (Workspace ws : getAllWorkspaceSet()) {
      if (ws.canBeReadBy(member)) {
        set.add(ws);
      }
    }
    return set;
  }

  /** The workspace's root categories the member can read. */
  public Set<Category> getCatSet(Member member) {
    Set<Category> set = new LinkedHashSet<Category>();
    for (Category cat : catSet) {
      if (cat.canBeReadBy(member)) {
        set.add(cat);
      }
    }
    return set;
  }

  /** By title in the language (accents and case ignored), then by id. */
  public static java.util.Comparator<Workspace> getNameComparator(String lang) {
    return java.util.Comparator.comparing((Workspace w) -> Util.unaccentuate(String.valueOf(w.getTitle(lang))).toLowerCase())
        .thenComparing(w -> String.valueOf(w.getId()));
  }

  /** Selects the model workspaces. */
  public static class ModelWorkspaceSelector implements com.daldator.jcms.DataSelector {
    public boolean isSelected(com.daldator.jcms.Data data) {
      return data instanceof Workspace && ((Workspace) data).isModel();
    }
  }

  /** Selects the workspaces that are not closed. */
  public static class OpenWorkspaceSelector implements com.daldator.jcms.DataSelector {
    public boolean isSelected(com.daldator.jcms.Data data) {
      return data instanceof Workspace && !((Workspace) data).isClosed();
    }
  }

  /** Selects the collaborative spaces. */
  public static class CollaborativeSpaceSelector implements com.daldator.jcms.DataSelector {
    private final boolean includeModel;

    public CollaborativeSpaceSelector() {
      this(true);
    }

    /** Without includeModel, model workspaces are left out. */
    public CollaborativeSpaceSelector(boolean includeModel) {
      this.includeModel = includeModel;
    }

    public boolean isSelected(com.daldator.jcms.Data data) {
      return data instanceof Workspace && ((Workspace) data).isCollaborativeSpace() && (includeModel || !((Workspace) data).isModel());
    }
  }

  /** Selects the workspaces whose title in the language contains the text (accents and case ignored). */
  public static class TitleSelector implements com.daldator.jcms.DataSelector {
    private final String text;
    private final String lang;

    private boolean exact;

    public TitleSelector(String text, String lang) {
      this.text = text;
      this.lang = lang;
    }

    /** With exact, the title must be the text (case ignored), else contain it. */
    public TitleSelector(String text, String lang, boolean exact) {
      this(text, lang);
      this.exact = exact;
    }

    public TitleSelector(String text, boolean exact) {
      this(text, null, exact);
    }

    public TitleSelector(String text) {
      this(text, null);
    }

    public boolean isSelected(com.daldator.jcms.Data data) {
      if (!(data instanceof Workspace) || text == null) {
        return false;
      }
      String title = ((Workspace) data).getTitle(lang);
      if (exact) {
        return title != null && title.equalsIgnoreCase(text);
      }
      return Util.unaccentuate(String.valueOf(title)).toLowerCase().contains(Util.unaccentuate(text).toLowerCase());
    }
  }

  @SuppressWarnings("unchecked")
  public void setTypeMap(HashMap typeMap) {
    this.typeMap = typeMap;
  }

  /** The types the workspace takes. */
  public Set<Class<?>> getTypeSet() {
    return new LinkedHashSet<Class<?>>(typeMap.keySet());
  }

  /** The types the workspace takes that extend the class. */
  @SuppressWarnings("unchecked")
  public <T> Set<Class<? extends T>> getSubTypeSet(Class<T> clazz) {
    Set<Class<? extends T>> set = new LinkedHashSet<Class<? extends T>>();
    for (Class<?> c : typeMap.keySet()) {
      if (clazz.isAssignableFrom(c)) {
        set.add((Class<? extends T>) c);
      }
    }
    return set;
  }

  protected String language;
  protected Workspace parent;
  protected Group defaultGroup;
  protected com.daldator.jcms.portlet.PortalInterface homePortal;
  protected boolean incomingMailEnabled;

  public void setLanguage(String language) {
    this.language = language;
  }

  public Workspace getParent() {
    return parent;
  }

  public void setParent(Workspace parent) {
    this.parent = parent;
  }

  /** The workspaces whose parent is this one. */
  public Set<Workspace> getSubWorkspaces() {
    Set<Workspace> set = new LinkedHashSet<Workspace>();
    for (Workspace ws : getAllWorkspaceSet()) {
      if (this.equals(ws.getParent())) {
        set.add(ws);
      }
    }
    return set;
  }

  /** The sub-workspaces, theirs, and so on. */
  public Set<Workspace> getAllSubWorkspaces() {
    Set<Workspace> set = new LinkedHashSet<Workspace>();
    for (Workspace ws : getSubWorkspaces()) {
      set.add(ws);
      set.addAll(ws.getAllSubWorkspaces());
    }
    return set;
  }

  public java.util.ArrayList<Member> getAdministrators() {
    return new java.util.ArrayList<Member>(adminSet);
  }

  public HashMap<String, String> getTitleML() {
    return titleML;
  }

  public void setTitleML(HashMap<String, String> titleML) {
    this.titleML = titleML;
  }

  public Group getDefaultGroup() {
    return getDefaultGroup(false);
  }

  /** The group new members join; with create, a group named as the workspace is made when there is none. */
  public Group getDefaultGroup(boolean create) {
    if (defaultGroup == null && create) {
      Group group = new Group();
      group.setName(title);
      group.setWorkspace(this);
      group.performCreate(channel.getDefaultAdmin());
      groupSet.add(group);
      defaultGroup = group;
    }
    return defaultGroup;
  }

  public void setDefaultGroup(Group defaultGroup) {
    this.defaultGroup = defaultGroup;
  }

  public com.daldator.jcms.portlet.PortalInterface getHomePortal() {
    return homePortal;
  }

  public void setHomePortal(com.daldator.jcms.portlet.PortalInterface homePortal) {
    this.homePortal = homePortal;
  }

  public boolean isIncomingMailEnabled() {
    return incomingMailEnabled;
  }

  public void setIncomingMailEnabled(boolean incomingMailEnabled) {
    this.incomingMailEnabled = incomingMailEnabled;
  }

  /** The members of the workspace's groups (with the admins when includeAdmins). */
  public Set<Member> getMemberSet(boolean includeAdmins) {
    Set<Member> set = new LinkedHashSet<Member>();
    for (Member m : channel.getAllDataSet(Member.class)) {
      if (!java.util.Collections.disjoint(java.util.Arrays.asList(m.getGroups()), groupSet) || (includeAdmins && adminSet.contains(m))) {
        set.add(m);
      }
    }
    return set;
  }

  public Set<Member> getMemberSet() {
    return getMemberSet(true);
  }

  public int getMemberCount(boolean includeAdmins) {
    return getMemberSet(includeAdmins).size();
  }

  /** The extra data a new workspace starts with (the channel properties extra.Workspace.<name>), with the empty ones if withEmpty. */
  public HashMap<String, String> getNewDefaultExtraDataMap(boolean withEmpty) {
    HashMap<String, String> map = new HashMap<String, String>();
    for (java.util.Map.Entry<String, String> e : channel.getSubProperties("extra.Workspace.").entrySet()) {
      if (withEmpty || Util.notEmpty(e.getValue())) {
        map.put("extra.Workspace." + e.getKey(), e.getValue());
      }
    }
    return map;
  }

  @Override
  public String getDataIcon() {
    return isCollaborativeSpace() ? "collaborative-space" : "workspace";
  }

  /** The member's favourite workspaces first (in their order), then by title in the language. */
  public static class FavoriteComparator implements java.util.Comparator<Workspace> {
    private final java.util.List<Workspace> favorites;
    private final java.util.Comparator<Workspace> byName;

    public FavoriteComparator(Member member, String lang) {
      favorites = FavoriteWorkspaceManager.getInstance().get(member);
      byName = getNameComparator(lang);
    }

    public int compare(Workspace a, Workspace b) {
      int ia = favorites.indexOf(a);
      int ib = favorites.indexOf(b);
      if (ia != ib) {
        return ia < 0 ? 1 : ib < 0 ? -1 : Integer.compare(ia, ib);
      }
      return byName.compare(a, b);
    }
  }

  /** Whether members kept in the database belong to the workspace. */
  public boolean hasDBMember() {
    for (Object o : HibernateUtil.queryAll(com.daldator.jcms.dbmember.DBMember.class)) {
      if (((Member) o).belongsToWorkspace(this)) {
        return true;
      }
    }
    return false;
  }

  /** Whether the workspace takes the type with a workflow. */
  public boolean hasWorkflow(Class<?> clazz) {
    return getTypeSet().contains(clazz) && getWorkflow(clazz) != null;
  }
}
