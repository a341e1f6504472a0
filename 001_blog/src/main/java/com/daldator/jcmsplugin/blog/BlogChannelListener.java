/*
 * On startup, once the store is loaded, this listener sets up the blog plugin's data. It only runs
 * on the main leader. It creates the Blogosphere workspace with its root category and two groups,
 * one JSP portlet for each id in BlogConstants.PORTLET_VIDS, and blank values for obsolete
 * properties. Every create step first looks for an existing object under a property key and
 * creates nothing when one is found, so later startups leave existing data alone. New ids are put
 * into one JProperties instance passed through the create methods, and all of them are saved in a
 * single updateAndSaveProperties call at the end. The workspace must exist before the groups,
 * because both groups are bound to it and take the first entry of its category set.
 */
package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.LimitController;
import com.daldator.jcms.Member;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import generated.PortletJsp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BlogChannelListener extends ChannelListener {

  private static final Logger logger = Logger.getLogger(BlogChannelListener.class);

  /**
   * Channel singleton that every method here uses to read properties, look up existing data, get
   * the default admin and save properties.
   */
  Channel            channel                = Channel.getChannel();

  /**
   * OLD property that will be deleted after the blog creation from the properties when run within a main context as it is unused anymore.
   */
  private static final String[] BLOG_OLD_PROPERTIES = {
    "$id.BlogPost.tags",
    "portlet.ability.blog.sidebar",
    "$id.Blog.model"
  };

  @Override
  public void handleFinalize() {/* Not implement */}

  @Override
  public void initAfterStoreLoad() throws Exception {
    // Nodes that are not the main leader return at once, so only the leader creates the data and
    // writes the properties.
    if(!channel.isMainLeader()) {
      return;
    }
    // Shared collector for every property to save: new workspace, category, group and portlet ids,
    // plus blanked old keys.
    JProperties props = new JProperties();

    // Create the Blogosphere Workspace if not already created
    if (BlogManager.getInstance().isCreateBlogosphereEnabled()) {
      // Null means the workspace was missing and the workspace limit forbade creating it; both
      // group steps are then skipped, while portlet generation still runs.
      Workspace blogoshpereWorkspace = createBlogosphereWorkspace(props);
      if (blogoshpereWorkspace != null) {
        createBlogosphereBloggerAttendeesGroup(blogoshpereWorkspace, props);
        createBlogosphereBloggerValidatorsGroup(blogoshpereWorkspace, props);
      }
    }

    // The default admin becomes the author of every portlet and creates it.
    final Member firstEnabledAdmin = channel.getDefaultAdmin();
    // A portlet id found in this set gets the box skin. For example the categories portlet is in
    // both lists and is skinned, while the member-profile portlet is only in PORTLET_VIDS and is
    // not.
    Set<String> portletsDisplayedInBox = Util.getHashSet(BlogConstants.PORTLET_BOX_VIDS);
    for (String pvid : BlogConstants.PORTLET_VIDS) {
      // A null result means a portlet already exists under that id, so its property is not
      // rewritten.
      String vid = generateJspPortlet(pvid, firstEnabledAdmin, portletsDisplayedInBox.contains(pvid));
      if (vid != null) {
        props.put(pvid, vid);
      }
    }

    // Remove possibly old unused properties
    for (String oldPropName : BLOG_OLD_PROPERTIES) {
      // A key is skipped when either lookup of it is empty; only keys that still hold a value are
      // overwritten with an empty string.
      if (Util.isEmpty(channel.getProperties(oldPropName)) || Util.isEmpty(channel.getProperty(oldPropName))) {
        continue;
      }
      props.put(oldPropName, "");
    }

    // When nothing was collected, for example on a site that is already set up and has no old
    // keys, no save is made.
    if (Util.notEmpty(props)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Call updateAndSaveProperties after Blog datas generation");
      }
      channel.updateAndSaveProperties(props);
    }

  }

  @Override
  public void initBeforeStoreLoad() throws Exception {/* Not implemented */}

  // PORTLET
  // ===========================

  private String generateJspPortlet(String pvid, Member firstEnabledAdmin, boolean boxPortlet) {
    // A portlet that already resolves under this id is left untouched, and the null result keeps
    // the caller from saving a property for it.
    PortletJsp portlet = (PortletJsp) channel.getData(PortletJsp.class, pvid);
    if(portlet != null) {
      // Already Exist
      return null;
    }
    // The JSP path comes from a per-portlet property. For the categories portlet the key is
    // "jcmsplugin.blog.jsp.$id.jcmsplugin.blog.portlet.categories".
    String jspPropName = "jcmsplugin.blog.jsp." + pvid;
    String jsp = channel.getProperty(jspPropName);

    portlet = new PortletJsp();
    // The site language gets a title through glp. The loop then sets a title only for languages
    // where glpNoDefault finds a translation, which may also replace the site-language title.
    portlet.setTitle(channel.getLanguage(), JcmsUtil.glp(channel.getLanguage(), pvid));

    for (String lang : (List<String>) channel.getJcmsLanguageList()) {
      String title = JcmsUtil.glpNoDefault(lang, pvid);
      if (title != null) {
        portlet.setTitle(lang, title);
      }
    }
    portlet.setAuthor(firstEnabledAdmin);
    portlet.setJsp(jsp);
    portlet.setBehaviorCopy("false");

    if (boxPortlet) {
      portlet.setSkin("box.blogSkin");
    }

    // The portlet goes into the Blogosphere workspace when BlogManager has one, and into the
    // default workspace otherwise.
    if (BlogManager.getInstance().getBlogosphereWorkspace() != null) {
      portlet.setWorkspace(BlogManager.getInstance().getBlogosphereWorkspace());
    }
    else {
      portlet.setWorkspace(channel.getDefaultWorkspace());
    }

    portlet.performCreate(firstEnabledAdmin);

    // A failed create is only logged at warn level; the caller still receives getId() and saves
    // it.
    if (portlet.isPersisted()) {
      logger.info("portlet " + portlet.getTitle() + " has successfully been generated.");
    }
    else {
      logger.warn("portlet " + portlet.getTitle() + " has NOT been generated, Blog plugin might not work correctly");
    }
    return portlet.getId();
  }

  // BLOGOSPHERE WORKSPACE
  // ===========================

  /**
   * Create the Blogosphere Workspace in case it doesn't exist yet
   * 
   * @param props Used to store the new Workspace id if null will not save it
   * @return the Blogosphere Workspace if already there or just created, null if Blogosphere was not created as limits don't
   *     allow it
   */
  private Workspace createBlogosphereWorkspace(JProperties props) {
    // The workspace is looked up by the id stored under BLOGOSPHERE_VID, so a second startup finds
    // the workspace this method saved.
    String workspaceId = channel.getProperty(BlogConstants.BLOGOSPHERE_VID);
    Workspace blogosphereWorkspaceData = (Workspace) channel.getWorkspace(workspaceId);
    // The workspace limit is checked even when the workspace already exists, but it only matters
    // when none was found.
    boolean canCreate = !new LimitController().checkWorkspaceLimit(true).hasFailed();
    // There are three outcomes. If the workspace exists, it is returned unchanged. If it is
    // missing and the limit has failed, a warning is logged and null is returned. If it is missing
    // and the limit allows it, the workspace is built and created below.
    if (blogosphereWorkspaceData == null && !canCreate) {
      logger.warn("Blogosphere cannot be created since your addpack limits doesn't allow creation of a new Workspace");
    }
    else if (blogosphereWorkspaceData == null && canCreate) { // create if and only if limits allow creation of a workspace
      blogosphereWorkspaceData = new Workspace();
      String keyTitle = "jcmsplugin.blog.label.blogosphere";
      blogosphereWorkspaceData.setTitle(channel.getLanguage(), JcmsUtil.glp(channel.getLanguage(), keyTitle));

      for (String lang : (List<String>) channel.getJcmsLanguageList()) {
        String title = JcmsUtil.glpNoDefault(lang, keyTitle);
        if (Util.notEmpty(title)) {
          blogosphereWorkspaceData.setTitle(lang, title);
        }
      }

      // The default admin is the only administrator of the new workspace.
      ArrayList<Member> wsAdmin = new ArrayList<Member>();
      wsAdmin.add(channel.getDefaultAdmin());
      blogosphereWorkspaceData.setAdministrators(wsAdmin);

      // The root category is created before the workspace. When that create fails, the workspace
      // gets an empty category set, and the groups later get empty category sets too.
      Category rootCategory = createBlogosphereRootCategory(blogosphereWorkspaceData, props);

      Set<Category> catSet = new HashSet<Category>();
      if (rootCategory != null) {
        catSet.add(rootCategory);
      }
      blogosphereWorkspaceData.setCatSet(catSet);

      // Each generated type is set in its own try block, so a class that cannot be loaded only
      // skips that one type's workflow.
      try {
        blogosphereWorkspaceData.setTypeWorkflow(channel.getClass("generated.Blog"), WorkflowManager.DEFAULT_WORKFLOW);
      } catch (ClassNotFoundException e) {
        logger.warn("Cannot find class generated.Blog");
      }

      blogosphereWorkspaceData.setTypeWorkflow(DBFileDocument.class, WorkflowManager.DEFAULT_WORKFLOW);

      try {
        blogosphereWorkspaceData.setTypeWorkflow(channel.getClass("generated.Media"), WorkflowManager.DEFAULT_WORKFLOW);
      } catch (ClassNotFoundException e) {
        logger.warn("Cannot find class generated.Media");
      }

      WorkflowManager wfs = WorkflowManager.getInstance();
      // BlogPost gets the "wfdraft" workflow when that workflow exists, and the default workflow
      // otherwise.
      Workflow draftWorkflow = wfs.getWorkflow("wfdraft");
      try {
        blogosphereWorkspaceData.setTypeWorkflow(channel.getClass("generated.BlogPost"), draftWorkflow != null ? wfs.getWorkflow("wfdraft")
            : WorkflowManager.DEFAULT_WORKFLOW);
      } catch (ClassNotFoundException e) {
        logger.warn("Cannot find class generated.BlogPost");
      }

      try {
        blogosphereWorkspaceData.setTypeWorkflow(channel.getClass("generated.BlogRequest"), wfs.getWorkflow("wfblogrequest"));
      } catch (ClassNotFoundException e) {
        logger.warn("Cannot find class generated.BlogRequest");
      }

      try {
        blogosphereWorkspaceData.setTypeWorkflow(channel.getClass("generated.DBComment"), WorkflowManager.DEFAULT_WORKFLOW);
      } catch (ClassNotFoundException e) {
        logger.warn("Cannot find class generated.DBComment");
      }

      try {
        blogosphereWorkspaceData.setTypeWorkflow(channel.getClass("generated.PortletJsp"), WorkflowManager.DEFAULT_WORKFLOW);
      } catch (ClassNotFoundException e) {
        logger.warn("Cannot find class generated.PortletJsp");
      }

      blogosphereWorkspaceData.setAuthor(channel.getDefaultAdmin());

      // Only when "wfdraft" exists: a WKRole with involved-author mode is created and bound to
      // that workflow's "writer" role. The role is created before the workspace it points to.
      if (draftWorkflow != null) {
        WFRole uniqueWFRole = wfs.getWorkflow("wfdraft").getRoleByRoleId("writer");
        WKRole role = new WKRole();
        role.setAuthor(channel.getDefaultAdmin());
        role.setInvolvedAuthor(true);
        role.setWorkspace(blogosphereWorkspaceData);
        role.performCreate(channel.getDefaultAdmin());
        blogosphereWorkspaceData.setRole(uniqueWFRole, role);
      }
      // The workspace is created only after its title, administrators, categories, workflows and
      // roles are all set.
      blogosphereWorkspaceData.performCreate(channel.getDefaultAdmin());

      // The id is stored under BLOGOSPHERE_VID so that the lookup at the top of this method finds
      // the workspace on later runs.
      if (props != null) {
        props.put(BlogConstants.BLOGOSPHERE_VID, blogosphereWorkspaceData.getId());
      }
    }
    return blogosphereWorkspaceData;
  }

  private Category createBlogosphereRootCategory(Workspace ws, JProperties props) {
    // Create the Blogosphere category root
    if (ws == null) {
      return null;
    }
    // An existing root category saved under BLOGOSPHERE_CATROOT_VID is returned as is. Otherwise a
    // new category is built under the channel root category.
    String catRootId = channel.getProperty(BlogConstants.BLOGOSPHERE_CATROOT_VID);
    Category catRoot = channel.getCategory(catRootId);
    if (catRoot == null) {
      Member admin = channel.getDefaultAdmin();
      catRoot = new Category();
      catRoot.setParent(channel.getRootCategory());
      catRoot.setAuthor(admin);
      String keyTitle = "jcmsplugin.blog.label.blogosphere";
      catRoot.setName(channel.getLanguage(), JcmsUtil.glp(channel.getLanguage(), keyTitle));
      for (String lang : (List<String>) channel.getJcmsLanguageList()) {
        String title = JcmsUtil.glpNoDefault(lang, keyTitle);
        if (Util.notEmpty(title)) {
          catRoot.setName(lang, title);
        }
      }

      // checkCreate runs before performCreate, so a failed validation creates nothing and returns
      // null. The caller then uses an empty category set.
      ControllerStatus check = catRoot.checkCreate(admin);
      if (check.hasFailed()) {
        logger.warn("Blogosphere root category has not been created : " + check.getMessage(channel.getLanguage()));
        return null;
      }
      catRoot.performCreate(admin);
      if (logger.isDebugEnabled()) {
        logger.debug("Created category root for Blogosphere workspace: " + JcmsUtil.dataToString(catRoot));
      }
      // The id is saved only when a new category was created; an existing category adds nothing to
      // props.
      if (props != null) {
        props.put(BlogConstants.BLOGOSPHERE_CATROOT_VID, catRoot.getId());
      }
    }

    return catRoot;
  }

  private void createBlogosphereBloggerAttendeesGroup(Workspace ws, JProperties props) {
    if (ws == null) {
      return;
    }
    // The group is looked up under the same key its id is later saved under. When a group is
    // found, this method does nothing.
    Group group = channel.getGroup(BlogConstants.BLOGGER_ATTENDEES_GROUP_VID);
    if (group == null) {
      Member admin = channel.getDefaultAdmin();
      group = new Group();
      String keyTitle = "jcmsplugin.blog.label.blog-attendees";
      group.setName(channel.getLanguage(), JcmsUtil.glp(channel.getLanguage(), keyTitle));
      for (String lang : (List<String>) channel.getJcmsLanguageList()) {
        String title = JcmsUtil.glpNoDefault(lang, keyTitle);
        if (title != null) {
          group.setName(lang, title);
        }
      }
      group.setAuthor(admin);
      group.setWorkspace(ws);
      // The check runs before any right is created, so a failed check leaves no orphan DataRight
      // behind.
      ControllerStatus check = group.checkCreate(admin);
      if (check.hasFailed()) {
        logger.warn("Blogosphere blogger attendees group has not been created : " + check.getMessage(channel.getLanguage()));
        return;
      }
      DataRight rights = null;
      Set<Category> categorySet = new TreeSet<Category>();
      // Only the first category of the workspace set is taken. For a newly created workspace, that
      // is the root category made above. With an empty set, the group gets an empty category set.
      if (Util.notEmpty(ws.getCatSet())) {
        categorySet.add((Category) Util.getFirst(ws.getCatSet()));
      }
      rights = new DataRight(true, false, false, channel.getDefaultAdmin(), null); // rights at plugin install: Read access only

      Map<String, DataRight> rightFromClassMap = new HashMap<String, DataRight>();
      // One DataRight instance is shared by the blog, blog post and file document classes. A
      // change to it applies to all three.
      rightFromClassMap.put(AbstractBlog.class.getName(), rights);
      rightFromClassMap.put(AbstractBlogPost.class.getName(), rights);
      rightFromClassMap.put(DBFileDocument.class.getName(), rights);
      // The right is persisted before the group that references it is created.
      rights.performCreate(admin);

      group.setRightFromClassMap(rightFromClassMap);
      group.setUseCategorySet(categorySet);
      group.performCreate(admin);
      if (logger.isDebugEnabled()) {
        logger.debug("Created bloggosphere attendees group for Blogosphere workspace: " + JcmsUtil.dataToString(group));
      }
      if (props != null) {
        props.put(BlogConstants.BLOGGER_ATTENDEES_GROUP_VID, group.getId());
      }
    }
  }

  private void createBlogosphereBloggerValidatorsGroup(Workspace ws, JProperties props) {
    if (ws == null) {
      return;
    }
    Group group = channel.getGroup(BlogConstants.BLOGGER_VALIDATORS_GROUP_VID);
    if (group == null) {
      // When the daldator.junit system property is true, the traces below are logged at INFO instead
      // of DEBUG.
      boolean traceAdvisor = Util.toBoolean(System.getProperty("daldator.junit"), false);
      Member admin = channel.getDefaultAdmin();
      group = new Group();
      String keyTitle = "jcmsplugin.blog.label.blog-validators";
      group.setName(channel.getLanguage(), JcmsUtil.glp(channel.getLanguage(), keyTitle));
      for(String lang: (List<String>) channel.getJcmsLanguageList()) {
        String title = JcmsUtil.glpNoDefault(lang, keyTitle);
        if(title != null) {
          group.setName(lang, title);
        }
      }
      group.setAuthor(admin);
      group.setWorkspace(ws);
      ControllerStatus check = group.checkCreate(admin);
      if (check.hasFailed()) {
        logger.warn("Blogosphere blog validators group has not been created : " + check.getMessage(channel.getLanguage()));
        return;
      }
      DataRight rights = null;

      Set<Category> categorySet = new TreeSet<Category>();
      if (Util.notEmpty(ws.getCatSet())) {
        categorySet.add((Category) Util.getFirst(ws.getCatSet()));
      }
      rights = new DataRight(true, true, true, admin, null); // rights at plugin install: Read, Edit, Create

      // The CategoryRight is rooted at the same single-category set and persisted before the
      // group. It is stored in the right map under the Category class name.
      CategoryRight catRight = new CategoryRight();
      catRight.setRoots(categorySet);
      catRight.performCreate(admin);
      
      if (logger.isDebugEnabled() || traceAdvisor) {
        logger.log(traceAdvisor? Level.INFO: Level.DEBUG, MessageFormat.format("Create bloggosphere validators group''s CategoryRight: {0}", catRight));
      }

      Map<String, DataRight> rightFromClassMap = new HashMap<String, DataRight>();
      // BlogRequest is keyed by its class-name string, not by a loaded class, so no
      // ClassNotFoundException can occur here.
      rightFromClassMap.put("generated.BlogRequest", rights);
      rightFromClassMap.put(Category.class.getName(), catRight);
      
      if (logger.isDebugEnabled() || traceAdvisor) {
        logger.log(traceAdvisor? Level.INFO: Level.DEBUG, MessageFormat.format("Init bloggosphere validators group''s rightFromClassMap: {0}", rightFromClassMap));
      }

      // The shared DataRight is persisted after the map is built and before the group is created.
      rights.performCreate(admin);
      
      if (logger.isDebugEnabled() || traceAdvisor) {
        logger.log(traceAdvisor? Level.INFO: Level.DEBUG, MessageFormat.format("Created bloggosphere validators group''s DataRight: {0}", rights));
      }

      group.setRightFromClassMap(rightFromClassMap);
      group.setUseCategorySet(categorySet);
      group.setVisibility(1);
      group.performCreate(admin);
      
      if (logger.isDebugEnabled() || traceAdvisor) {
        logger.log(traceAdvisor? Level.INFO: Level.DEBUG, MessageFormat.format("Created bloggosphere validators group for Blogosphere workspace: {0}", JcmsUtil.dataToString(group)));
      }

      // When "wfblogrequest" is missing, no validator role is bound. The group is still created
      // and its id saved.
      Workflow wf = WorkflowManager.getInstance().getWorkflow("wfblogrequest");
      if (wf != null) {
        WFRole validatorRole = wf.getRoleByRoleId("blogValidator");
        WKRole role = new WKRole();
        role.setGroupMode(1);
        // The new group is the only group in the role's group list.
        role.setGroupList(Util.getArrayList(new Group[] { group }));
        role.setWorkspace(ws);
        role.performCreate(admin);
        
        if (logger.isDebugEnabled() || traceAdvisor) {
          logger.log(traceAdvisor? Level.INFO: Level.DEBUG, MessageFormat.format("Create Bloggosphere workspace''s WKRole: {0}", role));
        }
        
        // The workspace's role map is cloned, a shallow HashMap copy, and only the copy gets the
        // new entry. The change reaches the workspace through an update instance and
        // performUpdate.
        HashMap<String, WKRole> roleMap = (HashMap<String, WKRole>) ((HashMap<String, WKRole>) ws.getRoleMap()).clone();
        // The entry is keyed by the id of the workflow's "blogValidator" role, so that workflow
        // role maps to the new group-based WKRole.
        roleMap.put(validatorRole.getId(), role);

        if (logger.isDebugEnabled() || traceAdvisor) {
          logger.log(traceAdvisor? Level.INFO: Level.DEBUG, "Update Bloggosphere workspace with roleMap: " + roleMap);
        }
        
        Workspace updateWS = (Workspace) ws.getUpdateInstance();
        updateWS.setRoleMap(roleMap);
        updateWS.performUpdate(admin);
      }
      if (props != null) {
        props.put(BlogConstants.BLOGGER_VALIDATORS_GROUP_VID, group.getId());
      }
    }
  }

}
