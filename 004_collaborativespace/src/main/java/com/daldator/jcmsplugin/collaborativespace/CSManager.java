package com.daldator.jcmsplugin.collaborativespace;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFNote;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.jcms.workspace.WorkspaceWizardContext;
import com.daldator.jcmsplugin.collaborativespace.guest.GuestAccountManager;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceJPortalResolver;
import com.daldator.jcmsplugin.collaborativespace.ui.model.CsHeaderSettings;
import com.daldator.util.HtmlUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.CSRequest;
import generated.CSSignupRequest;
import generated.CollaborativeSpace;
import generated.FileIndexListener;
import generated.JPortal;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class CSManager implements DBConstants, CSConstants {

  private static final Logger LOGGER = Logger.getLogger(CSManager.class);

  private static final Channel CHANNEL = Channel.getChannel();

  private static final String NEW_WORKSPACE_FLAG = "cs.new";

  // Properties
  public static final String SETTINGS_THEME_PROP = "jcmsplugin.collaborativespace.look.theme.";
  public static final String SETTINGS_COLORS_PROP = "jcmsplugin.collaborativespace.look.colors";
  public static final String AUTO_ENABLE_TYPE_PROP_PREFIX = "jcmsplugin.collaborativespace.auto-enable-type.";
  public static final String CTX_ENABLED_TYPES = "jcmsplugin.collaborativespace.enabled-types";
  public static final String CTX_ADDED_SERVICE = "jcmsplugin.collaborativespace.added-service";
  public static final String TYPE_WORKFLOW_SEPARATOR = "/";

  // Signup
  public static final int SIGNUP_SUBMITTED = -201;
  /**
   * Workflow statuses that processSignup acts on; processCSRequest tests the same values as
   * literals.
   */
  public static final int SIGNUP_REJECTED = 50;
  public static final int SIGNUP_ACCEPTED = 60;

  // Alert
  public static final String ALERT_DOMAIN = "jcmsplugin-collaborativespace";
  public static final String ENROLLMENT_ALERT = "enrollment";
  public static final String SIGNUP_ACCEPTED_ALERT = "signup-accepted";
  public static final String SIGNUP_REJECTED_ALERT = "signup-rejected";
  public static final String CS_CREATION_ACCEPTED_ALERT = "cs-creation";
  public static final String CS_CREATION_REJECTED_ALERT = "cs-creation-rejected-submitter";
  public static final String JOIN_ALERT = "join";
  public static final String SIGNUP_REQUEST_ALERT = "signup-request";
  public static final String UNSIGNUP_ALERT = "unsignup";

  @Deprecated
  public static final String SHOW_TYPOLOGY_PORTAL_PARAM = "showTypology";

  public static final String EDIT_SERVICES_REQUEST_FLAG = "jcmsplugin.collaborativespace.canEditServices";
  public static final String EDIT_SETTINGS_REQUEST_FLAG = "jcmsplugin.collaborativespace.canEditSettings";

  public static final String CSID_CATEGORY_EXTRAINFO = "CollaborativeSpaceID";

  public static final String CTX_CREATE_CS = "jcmsplugin.collaborativespace.create";
  public static final String CTX_CREATE_CS_FINISH = "jcmsplugin.collaborativespace.create.finish";

  static final String CS_HEADER_IMAGE_EXTRA_INFO = "csp-header-image";

  // Singleton
  private static final CSManager SINGLETON = new CSManager();

  private CSManager() {
    // prevent instantiation
  }

  public static CSManager getInstance() {
    return SINGLETON;
  }

  /* *********************************************************************************
   * CS
   * *********************************************************************************
   */

  public CollaborativeSpace getCollaborativeSpace(Workspace ws) {
    // Returns the first CollaborativeSpace publication of ws, or null for a null workspace or one
    // without a space.
    return ws != null ? (CollaborativeSpace) Util.getFirst(ws.getPublicationSet(CollaborativeSpace.class)) : null;
  }

  /* *********************************************************************************
   * Typology
   * *********************************************************************************
   */

  public Set<Category> getTypologies(CollaborativeSpace cs) {
    // A null cs throws, and a missing typology root gives an empty set.
    if (cs == null) {
      throw new IllegalArgumentException("cs argument must not be null.");
    }
    Category root = getTypologyRoot();
    if (root == null) {
      return Util.EMPTY_TREESET;
    }
    Set<Category> res = new TreeSet<>();
    for (Category c : cs.getCategorySet()) {
      if (c != null && c.hasAncestor(root)) {
        res.add(c);
      }
    }
    return res;
  }

  /**
   * Compute the typology list of a CS that {@code member} has access to
   */
  public Set<Category> getTypologies(CollaborativeSpace cs, Member member) {
    return JcmsUtil.select(getTypologies(cs), Category.getAuthorizedSelector(member), null);
  }

  public Category getTypologyRoot() {
    return CHANNEL.getCategory("$id.jcmsplugin.collaborativespace.typology-root");
  }

  public Set<Category> getTypologies(Member member) {
    Category root = getTypologyRoot();
    if (root != null) {
      return JcmsUtil.select(root.getDescendantSet(), Category.getAuthorizedSelector(member), null);
    } else {
      return Util.EMPTY_TREESET;
    }
  }

  public boolean isTypology(Category category) {
    return isTypology(category, true);
  }

  /*
   * Method : isTypology
   * @org : return if the category is a typology (descendant of typology root category) or not
   * @param : the category to test, possibility to include the root category or not
   * @return boolean
   */
  public boolean isTypology(Category category, boolean isIncludingRoot) {
    if (category == null) {
      return false;
    }
    Category root = getTypologyRoot();
    if (root == null) {
      return false;
    }
    if (isIncludingRoot && root == category) {
      return true;
    }
    return category.hasAncestor(root);
  }

  /**
   * The space root is its first category that is neither the typology root nor below it.
   */
  public Category getRootCategory(CollaborativeSpace cs) {
    if (cs == null) {
      return null;
    }
    Category typoRoot = getTypologyRoot();
    Iterator<Category> it = cs.getCategorySet().iterator();
    while (it.hasNext()) {
      Category cat = it.next();
      if (cat != typoRoot && !cat.hasAncestor(typoRoot)) {
        return cat;
      }
    }
    return null;
  }

  /*
   * Method : getCsCreationGroup
   * @org : return the group with permission to create CS
   * @param :
   * @return Group
   */
  public Group getCsCreationGroup() {
    return CHANNEL.getGroup("$id.jcmsplugin.collaborativespace.cs-creation-group");
  }

  /* *********************************************************************************
   * Create CS
   * *********************************************************************************
   */

  /**
   * @deprecated Use {@link #checkAndCreateCollaborativeSpace(CSRequest, Member)} instead
   */
  @Deprecated
  public CollaborativeSpace createCollaborativeSpace(CSRequest pub, Member author) {
    // Deprecated wrapper that returns null when the creation fails.
    WorkspaceWizardContext ctx = checkAndCreateCollaborativeSpace(pub, author);
    if (ctx.hasFailed()) {
      return null;
    }
    return getCollaborativeSpace(ctx.getWorkspace());
  }

  /* *********************************************************************************
   * Create CS from its model
   * *********************************************************************************
   */

  public WorkspaceWizardContext checkAndCreateCollaborativeSpace(CSRequest pub, Member author) {
    NDC.push("[CSWizard]");
    try {
      WorkspaceWizardContext WizardContext = getWorkspaceWizardContext(pub, author);
      if (WizardContext.hasFailed()) {
        return WizardContext;
      }
      Member wsAdmin = pub.getSubmitMember();
      List<Member> adminList = WizardContext.getAdminList();
      boolean isWsAdmin = adminList.contains(wsAdmin); // Submitter is temporarily added as admin if not already one
      if (!isWsAdmin) {
        adminList.add(wsAdmin);
      }
      // Resolve from model
      CollaborativeSpaceJPortalResolver portalResolver = new CollaborativeSpaceJPortalResolver(
          getCollaborativeSpace(WizardContext.getWSModel()));
      portalResolver.resolve();
      // A null result from the deep duplication becomes a fresh failed context with a generic
      // message, so callers can always test hasFailed() on the result.
      WorkspaceWizardContext finaleContext = WorkspaceManager.deepDuplicate(WizardContext);
      if (finaleContext == null) {
        ControllerStatus status = new ControllerStatus("msg.message-box.error.txt");
        WorkspaceWizardContext ctx = new WorkspaceWizardContext();
        ctx.setFailed(true, status);
        return ctx;
      }
      if (finaleContext.hasFailed()) {
        return finaleContext;
      }
      String mainLanguage = pub.getLanguage();
      String channelLanguage = CHANNEL.getLanguage();
      // The request language is kept only when it is one of the channel languages. An empty or
      // unlisted value falls back to the channel language.
      if (Util.isEmpty(mainLanguage) || !CHANNEL.getLanguageList().contains(mainLanguage)) {
        mainLanguage = channelLanguage;
      }
      Workspace ws = finaleContext.getWorkspace();
      Workspace wsWritable = (Workspace) ws.getUpdateInstance();
      wsWritable.setLanguage(mainLanguage);
      wsWritable.setTitle(pub.getName());
      wsWritable.setTitleML(pub.getNameML());
      wsWritable.getDefaultGroup(true);
      // A submitter who was not among the requested admins was an administrator only while the
      // workspace was duplicated. They are taken off the new workspace here and stay off, since
      // the new list goes through setAdministrators before performUpdate.
      if (!isWsAdmin) {
        // Cloning wsAdministrators list to weave different references (context list/ws list)
        ArrayList<Member> wsAdmins = (ArrayList<Member>) wsWritable.getAdministrators().clone();
        wsAdmins.remove(wsAdmin);
        wsWritable.setAdministrators(wsAdmins);
      }
      wsWritable.performUpdate(author, Util.getHashMap(CTX_CREATE_CS, Boolean.TRUE));

      CollaborativeSpace cs = getCollaborativeSpace(ws);
      CollaborativeSpace csWritable = (CollaborativeSpace) cs.getUpdateInstance();
      csWritable.setMainLanguage(mainLanguage);
      csWritable.setModel(finaleContext.getWSModel());
      csWritable.setTitle(pub.getName());
      csWritable.setTitleML(pub.getNameML());
      csWritable.setDescription(pub.getDescription());
      csWritable.setDescriptionML(pub.getDescriptionML());
      csWritable.setSyncMode(pub.getSyncMode());
      // The portal is cleared in this first update of the space. It is set again only at the end,
      // after the duplicated workspace's first JPortal has been retitled.
      csWritable.setJportal(null);
      // When the main language is not the channel language, a title or description missing in the
      // main language is filled from its channel-language value. For example, with main language
      // "fr", channel language "en" and a name entered only in "en", the "en" name also becomes
      // the "fr" title.
      if (!mainLanguage.equals(channelLanguage)) {
        String name = CHANNEL.getLangValue(mainLanguage, false, pub.getName(), pub.getNameML(), mainLanguage);
        if (Util.isEmpty(name)) {
          csWritable.setTitle(mainLanguage, pub.getName(channelLanguage));
        }
        String description = CHANNEL.getLangValue(mainLanguage, false, pub.getDescription(), pub.getDescriptionML(),
            mainLanguage);
        if (Util.isEmpty(description)) {
          csWritable.setDescription(mainLanguage, pub.getDescription(channelLanguage));
        }
      }
      csWritable.setAccessPolicy(pub.getAccessPolicy());
      csWritable.setSignupPolicy(pub.getSignupPolicy());

      /* Init category tree */
      Category typologyRoot = getTypologyRoot();
      // Only the first category of the request is used as typology, and all other categories of
      // the model are kept. A request with no category leaves the space with no typology.
      if (typologyRoot != null) {
        TreeSet<Category> toRemoveSet = csWritable.getDescendantCategorySet(typologyRoot);
        Set<Category> newCatSet = Util.subSet(csWritable.getCategorySet(), toRemoveSet);
        // Replace the model's typologies by the one selected in the request
        Category catTopo = Util.getFirst(pub.getCategories());
        if (catTopo != null) {
          newCatSet.add(catTopo);
        }
        csWritable.setCategorySet(newCatSet);
      }
      /* Define the follower group */
      Group fGroup = csWritable.getFollowersGroup();
      // A followers group local to the model is swapped for its duplicate from the group map,
      // while a global group is kept as is. When the map holds no duplicate, the model's group
      // stays.
      if (fGroup != null && !fGroup.isGlobalGroup()) {
        fGroup = finaleContext.getGroupMap().get(fGroup);
        if (fGroup != null) {
          csWritable.setFollowersGroup(fGroup);
        }
      }
      csWritable.performUpdate(author, Util.getHashMap(CTX_CREATE_CS, Boolean.TRUE));

      /* Manage root Category of CS */
      Category originRoot = getRootCategory(getCollaborativeSpace(finaleContext.getWSModel()));
      // The model space's root category is looked up in the category map, and its duplicate is
      // renamed after the new space title in every language.
      if (originRoot != null && finaleContext.getCategoryMap().get(originRoot) != null) {
        Category newRoot = finaleContext.getCategoryMap().get(originRoot);
        Category newRootWritable = (Category) newRoot.getUpdateInstance();
        newRootWritable.setName(cs.getTitle());
        newRootWritable.setNameML(cs.getTitleML());
        newRootWritable.performUpdate(author, Util.getHashMap(CTX_CREATE_CS, Boolean.TRUE));
      }

      Group g;
      /* Add admin users to default group */
      g = ws.getDefaultGroup(true);
      if (g != null && pub.getAdmins() != null) {
        // Requested admins also join the default group; each update runs with no performing
        // member.
        for (Member member : pub.getAdmins()) {
          member = (Member) member.getUpdateInstance();
          member.addGroup(g);
          member.performUpdate(null, Util.getHashMap(CTX_CREATE_CS, Boolean.TRUE));
        }
      }

      /* Flag cs as just created */
      ws.setExtraInfo(NEW_WORKSPACE_FLAG, Boolean.TRUE);

      /* Manage attendees */
      processAttendees(pub, ws, author);

      /* Hook */
      afterCreateCollaborativeSpace(csWritable, pub, author);

      // The first JPortal of the new workspace takes the space title. It is updated as the
      // channel's default admin, not as the author.
      JPortal portal = retrieveFirstJPortalFromWorkspace(wsWritable);
      if (portal != null) {
        JPortal jportalWritable = (JPortal) portal.getUpdateInstance();
        jportalWritable.setTitle(csWritable.getTitle());
        jportalWritable.performUpdate(Channel.getChannel().getDefaultAdmin());
      }

      // A new update instance is taken because the previous one was already passed to
      // performUpdate. CTX_CREATE_CS_FINISH marks this as the last update of the creation.
      csWritable = (CollaborativeSpace) cs.getUpdateInstance();
      csWritable.setJportal(portal);
      csWritable.performUpdate(author, Util.getHashMap(CTX_CREATE_CS_FINISH, Boolean.TRUE));

      notifyAdminCsCreation(cs);
      return finaleContext;
    } finally {
      NDC.pop();
    }
  }

  /**
   * The JPortal type is resolved by name through the channel. A missing class is only logged at
   * debug level and gives null, which skips the portal retitling.
   */
  private JPortal retrieveFirstJPortalFromWorkspace(Workspace workspace) {
    try {
      return (JPortal) Util.getFirst(workspace.getPublicationSet(CHANNEL.getClass("generated.JPortal")));
    } catch (ClassNotFoundException e) {
      LOGGER.debug(e.getMessage());
      return null;
    }
  }

  /**
   * Builds the wizard context from the model workspace named in the request. The category and
   * portal maps get the model items as keys with null values; after the duplication, both the
   * group map and the category map are read as model-to-copy lookups.
   */
  private WorkspaceWizardContext getWorkspaceWizardContext(CSRequest pub, Member author) {
    WorkspaceWizardContext wctx = new WorkspaceWizardContext();
    String wsTitle;

    String model = pub.getModel();
    Workspace ws = CHANNEL.getWorkspace(model);
    // An unknown model id fails the whole creation with the model-not-found message.
    if (ws == null) {
      ControllerStatus cs = new ControllerStatus("jcmsplugin.collaborativespace.space-wizard.msg.model-not-found");
      wctx.setFailed(true, cs);
      return wctx;
    }
    Set<Category> oldCategories = ws.getCatSet();
    if (Util.notEmpty(oldCategories)) {
      Category[] categoryArray = oldCategories.toArray(new Category[oldCategories.size()]);
      Util.putAll(categoryArray, wctx.getCategoryMap(), null);
    }
    CSDataSyncManager cmm = CSDataSyncManager.getInstance();
    Set<Group> oldGroups = ws.getGroupSet();
    if (Util.notEmpty(oldGroups)) {
      Map<Group, Group> gMap = new HashMap<>();
      for (Group oldG : oldGroups) {
        // Groups are keyed by clones of the model groups, each carrying its model link set through
        // addModelExtraData.
        Group newG = (Group) oldG.clone();
        cmm.addModelExtraData(newG, oldG);
        gMap.put(newG, null);
      }
      wctx.setGroupMap(gMap);
    }
    Set<PortalInterface> oldInterfaces = ws.getPublicationSet(PortalInterface.class);
    PortalInterface[] pifArray = Util.isEmpty(oldInterfaces) ? null
        : oldInterfaces.toArray(new PortalInterface[oldInterfaces.size()]);
    Util.putAll(pifArray, wctx.getPortalMap(), null);

    Member wsAdmin = pub.getSubmitMember();
    // A missing name gives an empty prefix and title instead of null.
    wsTitle = Util.getString(pub.getName(), "");
    HashMap<String, String> wsTitleML = pub.getNameML();
    Workspace parentWS = CHANNEL.getWorkspace(pub.getParent());
    ArrayList<Member> adminList = Util.getArrayList(pub.getAdmins());
    wctx.setAuthor(wsAdmin);
    wctx.setWSModel(ws);
    wctx.setAdminList(adminList);
    wctx.setPrefix(wsTitle);
    wctx.setWSTitle(wsTitle);
    wctx.setWSTitleML(wsTitleML);
    wctx.setWSEmail(null);
    wctx.setTypeCollection(ws.getTypeSet());
    wctx.setCollaborativeSpace(true);
    wctx.setParent(parentWS);

    return wctx;
  }

  /*
   * Method : notifyAdminCsCreation
   * @org : notify the administrators of the CS workspace of the CS creation
   * @param : CollaborativeSpace
   * @return :
   */
  private void notifyAdminCsCreation(CollaborativeSpace cs) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Notifying administrators for \"" + cs + "\" Collaborative Space creation.");
    }
    if (cs.getWorkspace() == null || Util.isEmpty(cs.getWorkspace().getAdministrators())) {
      return;
    }
    for (Member admin : cs.getWorkspace().getAdministrators()) {
      notifyAdminCsCreationAccepted(cs, admin);
    }

  }

  /*
   * Method : notifyAdminCsCreationAccepted
   * @org : notify one administrator of the CS creation, unless he is the logged member
   * @param : CollaborativeSpace, administrator
   * @return :
   */
  private void notifyAdminCsCreationAccepted(final CollaborativeSpace cs, Member admin) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Notifying administrator \"" + admin + "\" for \"" + cs + "\" Collaborative Space creation.");
    }
    final Member loggedMember = CHANNEL.getCurrentLoggedMember();

    new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, CS_CREATION_ACCEPTED_ALERT, cs, loggedMember) {
      @Override
      public boolean isRecipient(Member m) {
        return loggedMember == null || !m.equals(loggedMember);
      }

    }.sendAlert(admin);
  }

  /**
   * Moves the root category of a newly created sub space under the root category of its parent space.
   *
   * @param cs
   * @param pub
   * @param author
   */
  private void afterCreateCollaborativeSpace(CollaborativeSpace cs, CSRequest pub, Member author) {
    Workspace parentWs = CHANNEL.getWorkspace(pub.getParent());
    if (parentWs == null) {
      return;
    }
    CollaborativeSpace parentCs = getCollaborativeSpace(parentWs);
    // Manage root Category of subCS
    Category rootCat = getRootCategory(cs);
    if (rootCat == null) {
      LOGGER.warn("Could not retrieve root category for CS: " + cs + ". SubSpace's categorySet will not be updated.");
      return;
    }
    Category parentRootCat = getRootCategory(parentCs);
    if (parentRootCat == null) {
      LOGGER.warn("Could not retrieve root category for parent CS: " + parentCs
          + ". SubSpace's categorySet will not be updated.");
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Moving SubSpace \"" + cs + "\" under: " + parentRootCat + " (initially under: "
          + rootCat.getParent() + ")");
    }
    Category rootCatWritable = (Category) rootCat.getUpdateInstance();
    rootCatWritable.setParent(parentRootCat);
    HashMap<String, Object> ctx = Util.getHashMap(CTX_CREATE_CS, Boolean.TRUE);
    ControllerStatus status = rootCatWritable.checkUpdate(author, ctx);
    if (status.isOK()) {
      rootCatWritable.performUpdate(author, ctx);
    } else {
      LOGGER
          .warn("Could not update root Category of Sub space: " + cs + ". ControllerStatus: " + status.getMessage(CHANNEL.getLanguage()));
    }
  }

  private void processAttendees(CSRequest pub, Workspace workspace, Member submitMember) {
    Set<Member> members = getAttendeeSet(pub);
    String notifyPolicy = pub.getNotificationPolicy();
    // The policy "invitation" sends invitations in the background, and "mail" enrolls members and
    // alerts the new ones. Any other value, null included, enrolls without alerting.
    if ("invitation".equals(notifyPolicy)) {
      sendInvitations(workspace, pub.getSubmitMember(), members);
    } else {
      enrollMembers(workspace, members, "mail".equals(notifyPolicy));
    }
  }

  private Set<Member> getAttendeeSet(CSRequest pub) {
    // The HashSet merges members listed directly with those reached through groups, so each
    // attendee is handled once.
    Set<Member> attendees = new HashSet<>();
    Member[] members = pub.getMembers();
    if (Util.notEmpty(members)) {
      for (Member m : members) {
        attendees.add(m);
      }
    }
    Group[] groups = pub.getGroups();
    if (Util.notEmpty(groups)) {
      for (Group g : groups) {
        for (Member m : g.getMemberSet()) {
          attendees.add(m);
        }
      }
    }
    return attendees;
  }

  private void sendInvitations(final Workspace ws, final Member author, final Set<Member> guestSet) {
    LOGGER.debug("Send invitation");
    // The invitations run in their own thread and their own Hibernate transaction, so the creation
    // does not wait for them. Any failure rolls back every invitation of the batch and is only
    // logged, and the session is closed in every case.
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        HibernateUtil.beginTransaction();
        try {
          for (Member m : guestSet) {
            sendInvitation(ws, author, m, ws.getDefaultGroup(), null);
          }
          HibernateUtil.commitTransaction();
        } catch (Throwable t) {
          LOGGER.warn("An exception occured while sending invitations", t);
          HibernateUtil.rollbackTransaction();
          return;
        } finally {
          HibernateUtil.closeSession();
        }
      }
    };
    Thread thread = new Thread(runnable);
    thread.setName("CSManager.invitationSending");
    // As a daemon thread it does not keep the JVM alive at shutdown.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Creates an invitation for <code>member</code> to join <code>ws</code> and alerts him.
   * Nothing is done if the member already belongs to the workspace.
   */
  public void sendInvitation(Workspace ws, Member author, Member member, Group targetGroup, String message) {
    // Returns silently on a missing argument or when the member already belongs to ws, so existing
    // members are never invited.
    if (ws == null || author == null || member == null) {
      return;
    }
    if (member.belongsToWorkspace(ws)) {
      return;
    }
    CSInvitation invitation = new CSInvitation();
    invitation.setAuthor(author);
    invitation.setMember(member);
    invitation.setWorkspace(ws);
    invitation.setTargetGroup(targetGroup);
    invitation.setMessage(message);
    invitation.performCreate(author);
    invitation.sendAlert();
  }

  /* *********************************************************************************
   * Member
   * *********************************************************************************
   */

  public ControllerStatus checkMemberGroupModification(Member member, Member author, List<Group> groupList) {
    // A null author or member throws NullPointerException. The loop stops at the first group whose
    // check fails and returns its status, while an empty or null list is always OK.
    Objects.requireNonNull(author);
    Objects.requireNonNull(member);

    if (Util.isEmpty(groupList)) {
      return ControllerStatus.OK;
    }
    if (Util.notEmpty(groupList)) {
      for (Group group : groupList) {
        ControllerStatus status = Member.checkMemberGroupModification(member, group, author, true);
        if (status.hasFailed()) {
          return status;
        }
      }
    }
    return ControllerStatus.OK;
  }

  /* *********************************************************************************
   * Join
   * *********************************************************************************
   */

  public Group getEnrollmentGroup(Workspace ws) {
    if (ws == null) {
      throw new IllegalArgumentException("ws argument must not be null.");
    }
    return ws.getDefaultGroup(true);
  }

  /**
   * Enroll members without belonging to a specific group
   *
   * @deprecated Use
   *             {@link #enrollMembers(Workspace, Set, Group, boolean, Member)} instead
   */
  @Deprecated
  public void enrollMembers(Workspace ws, Set<Member> members, boolean notify) {
    enrollMembers(ws, members, null, notify);
  }

  /**
   * Enroll members to a group
   *
   * @deprecated Use
   *             {@link #enrollMembers(Workspace, Set, Group, boolean, Member)} instead
   */
  @Deprecated
  public void enrollMembers(Workspace ws, Set<Member> members, Group group, boolean notify) {
    enrollMembers(ws, members, group, notify, null);
  }

  /**
   * Enroll members to a group
   */
  public void enrollMembers(Workspace ws, Set<Member> members, Group group, boolean notify, Member author) {
    enrollMembers(ws, members, new Group[] { group }, notify, author);
  }

  /**
   * Enroll members to some groups.
   */
  public void enrollMembers(Workspace ws, Set<Member> members, Group[] groups, boolean notify, Member author) {
    // An empty member set returns before ws is checked, so a null workspace only throws when there
    // is someone to enroll.
    if (Util.isEmpty(members)) {
      return;
    }
    if (ws == null) {
      throw new IllegalArgumentException("ws argument must not be null.");
    }
    // Requested groups are stripped and deduplicated. With none given, the enrollment group is
    // used, and any group outside ws is dropped; if nothing remains, no member is touched.
    groups = Util.cleanObjectArray(groups);
    List<Group> validGroups = new ArrayList<>();
    if (Util.notEmpty(groups)) {
      validGroups.addAll(Util.getHashSet(groups));
    }
    if (Util.isEmpty(validGroups)) {
      validGroups.add(getEnrollmentGroup(ws));
    }
    if (Util.isEmpty(validGroups)) {
      return;
    }
    // Only groups from the current Workspace can be used
    Iterator<Group> cutIt = validGroups.iterator();
    while (cutIt.hasNext()) {
      Group group = cutIt.next();
      if (!(group.getWorkspace() != null && group.getWorkspace().equals(ws))) {
        cutIt.remove();
      }
    }
    if (Util.isEmpty(validGroups)) {
      return;
    }
    // Perform enrollment
    Set<Member> newMembers = new HashSet<>();
    int i = 0;
    for (Member m : members) {
      // Membership is tested before addGroup, so only members who were outside the workspace
      // before this call get the enrollment alert.
      if (notify && !m.belongsToWorkspace(ws)) {
        newMembers.add(m);
      }
      Member wm = (Member) m.getUpdateInstance();
      for (Group validGroup : validGroups) {
        wm.addGroup(validGroup);
      }
      // Without an author, each member is recorded as updating themselves.
      wm.performUpdate(author != null ? author : m);
      if (i % 100 == 0) {
        HibernateUtil.commitTransaction();
        HibernateUtil.beginTransaction();
      }
    }
    if (notify && Util.notEmpty(newMembers)) {
      CollaborativeSpace cs = getCollaborativeSpace(ws);
      new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, ENROLLMENT_ALERT, cs).sendAlert(newMembers);
    }
    // The method commits and begins transactions itself, so it expects to run inside an open
    // Hibernate transaction and leaves a new one open.
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
  }

  /* *********************************************************************************
   * Welcome
   * *********************************************************************************
   */

  public boolean showWelcome(Workspace ws) {
    if (ws == null) {
      return false;
    }
    Member m = CHANNEL.getCurrentLoggedMember();
    if (m == null) {
      return false;
    }
    ArrayList<Member> admins = ws.getAdministrators();
    // Only workspace administrators see the welcome.
    boolean isAdmin = admins != null && admins.contains(m);
    if (!isAdmin) {
      return false;
    }
    // Compared by identity with Boolean.TRUE; welcomeShown stores FALSE, which hides the welcome
    // again.
    return ws.getExtraInfo(NEW_WORKSPACE_FLAG) == Boolean.TRUE;
  }

  public void welcomeShown(Workspace ws) {
    if (ws == null) {
      return;
    }
    ws.setExtraInfo(NEW_WORKSPACE_FLAG, Boolean.FALSE);
  }

  /* *********************************************************************************
   * Signup
   * *********************************************************************************
   */

  public boolean showSignup(CollaborativeSpace cs, Member member) {
    if (member == null || cs == null) {
      return false;
    }
    // In order, admin signup policy, existing membership, a closed workspace, and free signup with
    // no group each hide the signup.
    if (CSHelper.isAdminSignup(cs)) {
      return false;
    }
    if (member.belongsToWorkspace(cs.getWorkspace())) {
      return false;
    }
    if (cs.getWorkspace().isClosed()) { // No signup anymore if the cs has been closed
      return false;
    }
    if (CSHelper.isFreeSignup(cs) && Util.isEmpty(cs.getWorkspace().getGroupSet())) {
      // free signup is not possible while the CS has no group
      return false;
    }
    return true;
  }

  /*
   * Method : showUnsignup
   * @org : Return TRUE if provided member belongs to the workspace, is neither one of its administrators nor a guest account,
   *      and does not belong to the workspace through any other group of his own.
   * @param : Workspace,Member
   * @return: Boolean
   */
  public boolean showUnsignup(Workspace workspace, Member member) {

    if (member == null || workspace == null) {
      return false;
    }
    if (!member.belongsToWorkspace(workspace)) {
      return false;
    }
    if (member.isAdmin(workspace)) { // The member is an admin for the space
      return false;
    }
    // The member is a guest account
    if (GuestAccountManager.getInstance().isGuestAccount(member)) {
      return false;
    }
    // The current workspace is not a CollaborativeSpace
    CollaborativeSpace cs = getCollaborativeSpace(workspace);
    if (cs == null) {
      return false;
    }
    // Member cannot unsignup if some of his declared groups, outside the CS groups, make him belong to the workspace
    TreeSet<Group> memberGroups = Util.getTreeSet(member.getDeclaredGroups());
    // Keeps the declared groups outside the CS that still make the member belong to the workspace.
    // Any such group blocks unsignup, since leaving the CS groups would not take the member out.
    Set<Group> otherGroups = JcmsUtil.select(memberGroups, new NonCSGroupsMakingMemberBelongToCS(workspace, memberGroups),
        null);

    return Util.isEmpty(otherGroups);
  }

  /*
   * Method : showCSCreationLink
   * @org : return true if link to create CollaborativeSpace should be shown
   * @param : Member
   * @return Boolean
   */
  public boolean showCSCreationLink(Member member) {
    if (member == null) {
      return false;
    }
    if (!CHANNEL.isDataWriteEnabled()) {
      return false;
    }
    // The member is a guest account
    if (GuestAccountManager.getInstance().isGuestAccount(member)) {
      return false;
    }
    boolean checkWriteEnabled = true; // performs a Channel.isDataWriteEnabled() check
    boolean canCreateCS = canCreateCS(member, checkWriteEnabled);
    boolean canRequestCS = canRequestCSCreation(member, checkWriteEnabled);
    return canCreateCS || canRequestCS;
  }

  /**
   * Displays the invitation button that opens the invitation's modal
   */
  public boolean showInvitationModal(Member member, Workspace ws) {
    if (member == null || ws == null || member.belongsToWorkspace(ws)) {
      return false;
    }
    // Shown only to non-members who have at least one invitation with status 0 in ws.
    return Util.notEmpty(getInvitationList(ws, 0, member));
  }

  /*
   * Method : showInvitations
   * @org : return true if invitation button should be displayed
   * @param : CollaborativeSpace
   * @return Boolean
   */
  public boolean showInvitations(CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    Workspace ws = cs.getWorkspace();
    if (ws == null) {
      return false;
    }
    if (ws.isClosed()) {
      return false;
    }
    if (CSHelper.isSecret(cs)) {
      return false;
    }
    return true;
  }

  /**
   * Resolves and tells if introduction text (or at least description) should be displayed
   */
  public boolean showIntroduction(CollaborativeSpace cs, Member member) {
    if (cs == null || !cs.canBeReadBy(member)) {
      return false;
    }
    String language = CHANNEL.getCurrentUserLang();
    return Util.notEmpty(cs.getIntroduction(language)) || Util.notEmpty(cs.getDescription(language));
  }

  /**
   * Checked in order: write mode, stored member, global admin, the CS creation group, then the
   * admin/work/createCS right.
   */
  public boolean canCreateCS(Member member, boolean checkWriteEnabled) {
    if (member == null) {
      return false;
    }
    if (checkWriteEnabled && !CHANNEL.isDataWriteEnabled()) {
      return false;
    }
    if (!member.isStored()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Given member (" + member + ") is not stored, thus cannot perform CS Creation.");
      }
      return false;
    }
    if (member.isAdmin()) {
      return true;
    }
    Group g = getCsCreationGroup();
    if (g != null && member.belongsToGroup(g)) {
      return true;
    }
    return member.checkAccess("admin/work/createCS", new HashMap<String, Object>());
  }

  public boolean canRequestCSCreation(Member member, boolean checkWriteEnabled) {
    if (member == null) {
      return false;
    }
    if (checkWriteEnabled && !CHANNEL.isDataWriteEnabled()) {
      return false;
    }
    if (!member.isStored()) {
      LOGGER.debug("Given member (" + member + ") is not stored, thus cannot perform CS Creation Request.");
      return false;
    }
    return isCSRequestEnable();
  }

  public Workspace getCSRequestWorkspace() {
    return CHANNEL.getWorkspace("$id.CSRequest.workspace");
  }

  /**
   * CS requests are enabled only when the workspace with id "$id.CSRequest.workspace" exists and
   * maps the CSRequest type to a workflow.
   */
  private boolean isCSRequestEnable() {
    Workspace csrWorkspace = getCSRequestWorkspace();
    if (csrWorkspace == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No CSRequest storage workspace has been correctly defined. Please check virtual property: \"$id.CSRequest.workspace\".");
      }
      return false;
    }
    Map<?, ?> typeMap = csrWorkspace.getTypeMap();
    if (typeMap == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No typeMap has been retrieved on storage workspace [" + JcmsUtil.getId(csrWorkspace)
            + "]. Do not use CSRequest.");
      }
      return false;
    }
    Class<?> csrClass = CSRequest.class;
    Object wf = typeMap.get(csrClass);
    if (wf == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Workflow on " + csrClass + " is null. Do not use the given type.");
      }
      return false;
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Workflow on " + csrClass + " is " + wf + ". Given type can be used.");
      }
      return true;
    }
  }

  /*
   * Method : hasAlreadySignup
   * @org : Return if a member has a pending signup request on the provided workspace
   * @param : Workspace, signup Member
   * @return : Boolean
   */
  public boolean hasAlreadySignup(Workspace ws, Member member) {
    if (ws == null || member == null) {
      return false;
    }
    // Only pending requests count; accepted and rejected ones are deleted when processed.
    Object[] statuses = new Object[] { member.getId(), ws.getId(), SIGNUP_SUBMITTED };
    return HibernateUtil.queryCount(CSSignupRequest.class, new String[] { "submitMemberId", "workspaceId",
        "pstatus" }, statuses) > 0;
  }

  /**
   * Returns the invitations emitted for <code>ws</code> in any status, most recently created first.
   * <p>
   * Returns null if <code>ws</code> is null.
   *
   * @param ws
   */
  public List<CSInvitation> getInvitationList(Workspace ws) {
    if (ws == null) {
      return null;
    }
    return HibernateUtil.query(CSInvitation.class, "workspaceId", ws.getId(), "cdate desc");
  }

  /**
   * Returns the invitations emitted for <code>ws</code> to <code>member</code> in any status, most recently created
   * first.
   * <p>
   * Returns null if <code>ws</code> is null.
   *
   * @param ws
   * @param member
   */
  public List<CSInvitation> getInvitationList(Workspace ws, Member member) {
    if (ws == null) {
      return null;
    }
    if (member == null) {
      return getInvitationList(ws);
    }
    return HibernateUtil.query(CSInvitation.class, new String[] { "workspaceId", "memberId" }, new String[] {
        ws.getId(), member.getId() }, "cdate desc");
  }

  /**
   * Returns the invitations emitted for <code>ws</code> with given <code>status</code>, most recently modified first.
   * A <code>status</code> of -1 returns all invitations (same as {@link #getInvitationList(Workspace)}).
   */
  public List<CSInvitation> getInvitationList(Workspace ws, int status) {
    if (status == -1) {
      return getInvitationList(ws);
    }
    if (ws == null) {
      return null;
    }
    String[] keys = new String[] { "workspaceId", "status" };
    Object[] values = new Object[] { ws.getId(), status };
    return HibernateUtil.query(CSInvitation.class, keys, values, "mdate desc");
  }

  /**
   * Returns the invitations emitted for <code>ws</code> to <code>member</code> with given <code>status</code>, most
   * recently modified first. A <code>status</code> of -1 returns all invitations of <code>ws</code> (same as
   * {@link #getInvitationList(Workspace)}).
   *
   * @param ws
   * @param status
   * @param member
   */
  public List<CSInvitation> getInvitationList(Workspace ws, int status, Member member) {
    if (status == -1) {
      return getInvitationList(ws);
    }
    if (ws == null) {
      return null;
    }
    if (member == null) {
      return getInvitationList(ws, status);
    }
    String[] keys = new String[] { "workspaceId", "status", "memberId" };
    Object[] values = new Object[] { ws.getId(), status, member.getId() };
    return HibernateUtil.query(CSInvitation.class, keys, values, "mdate desc");
  }

  /**
   * Returns the pending signup requests emitted for <code>ws</code>, most recently modified first.
   * <p>
   * Returns null if <code>ws</code> is null.
   *
   * @param ws
   * @return pending signup requests for <code>ws</code>
   */
  public List<CSSignupRequest> getSignupList(Workspace ws) {
    if (ws == null) {
      return null;
    }
    return HibernateUtil.query(CSSignupRequest.class, new String[] {
        "workspaceId", "pstatus" }, new Object[] { ws.getId(), SIGNUP_SUBMITTED }, "mdate desc");
  }

  /**
   * Returns the pending signup requests emitted for <code>ws</code> by <code>member</code>.
   * <p>
   * Null is never returned, possibly an empty list.
   *
   * @param ws
   * @param member
   * @return <code>member</code>'s pending signup requests for <code>ws</code>
   */
  public List<CSSignupRequest> getSignupList(Workspace ws, Member member) {
    if (ws == null || member == null) {
      return Collections.emptyList();
    }
    return HibernateUtil.query(CSSignupRequest.class, new String[] {
        "workspaceId", "submitMemberId", "pstatus" }, new Object[] { ws.getId(), member.getId(),
        SIGNUP_SUBMITTED });
  }

  /* *********************************************************************************
   * Settings
   * *********************************************************************************
   */

  public List<String> getColorList() {
    // The property holds colors separated by spaces.
    return Util.splitToList(CHANNEL.getProperty(SETTINGS_COLORS_PROP), " ");
  }

  public Map<String, Object> getLookThemeMap() {
    return CHANNEL.getChannelProperties().getSubProperties(SETTINGS_THEME_PROP);
  }

  public List<File> getLookHeaderList() {
    // Do not list thumb files
    FileFilter filter = new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return !FileDocument.isThumbnail(pathname);
      }
    };
    return IOUtil.deepListFiles(getHeaderDir(), filter, false);
  }

  public File getHeaderDir() {
    return new File(CHANNEL.getRealPath("plugins/CollaborativeSpacePlugin/images/header"));
  }

  /* *********************************************************************************
   * Other group actions
   * *********************************************************************************
   */

  /**
   * <ul>
   * <li>If the space has a free signup policy, add <code>member</code> to the space's default group (and followers
   * group if any)</li>
   * <li>If the space has a request signup policy, create a signup request to be validated later by an
   * administrator</li>
   * </ul>
   */
  public void signup(CollaborativeSpace cs, Member member) {
    if (cs == null || member == null) {
      return;
    }
    Workspace ws = cs.getWorkspace();
    if (member.belongsToWorkspace(ws)) {
      return;
    }
    if (ws.isClosed()) { // No signup anymore if the cs has been closed
      return;
    }
    // Free signup adds the default group and the followers group in one update, and request signup
    // creates a CSSignupRequest for the admins. Any other policy does nothing.
    if (CSHelper.isFreeSignup(cs)) {
      Group g = ws.getDefaultGroup(true);
      if (g == null) {
        return;
      }
      Member writableMember = (Member) member.getUpdateInstance();
      writableMember.addGroup(g);
      Group fGroup = cs.getFollowersGroup();
      if (fGroup != null) {
        writableMember.addGroup(fGroup);
      }
      // The member is recorded as the author of their own update.
      writableMember.performUpdate(member);
      notifyJoinLeaders(ws, member);
    } else if (CSHelper.isRequestSignup(cs)) {
      CSSignupRequest signup = new CSSignupRequest();
      String fullName = member.getFullName();
      signup.setTitle(JcmsUtil.glp(ws.getLanguage(), "jcmsplugin.collaborativespace.cssignup.title", fullName));
      signup.setName(fullName);
      signup.setSubmitMember(member);
      signup.setWorkspace(ws);
      // The request starts in the init state of its workflow, with SIGNUP_SUBMITTED marking it
      // pending, and its author is the first administrator, or null when there is none.
      signup.setPstatus(signup.getWorkflow().getInitState().getPstatus());
      signup.setAuthor((Member) Util.getFirst(ws.getAdministrators()));
      signup.performCreate(null);
      notifySignupRequestAdmins(ws, signup);
    }
  }

  /* *********************************************************************************
   * Process signup
   * *********************************************************************************
   */

  /**
   * Process a {@link CSSignupRequest} according to its status (<code>{@value #SIGNUP_ACCEPTED}</code> or
   * <code>{@value #SIGNUP_REJECTED}</code>). It fires
   * {@link #processSignup_accepted(CSSignupRequest, Member)} if status is <code>ACCEPTED</code> or
   * {@link #processSignup_rejected(CSSignupRequest, Member)} if it is <code>REJECTED</code>.
   * <p>
   * For any other status, or if the workspace is closed, nothing happens.
   *
   * @param signup
   * @param member Processor of the signup request
   */
  public void processSignup(CSSignupRequest signup, Member member) {
    if (signup.getWorkspace().isClosed()) {// No processSignup if the cs has been closed
      return;
    }

    int status = signup.getPstatus();
    if (SIGNUP_REJECTED == status) {
      processSignup_rejected(signup, member);
    } else if (SIGNUP_ACCEPTED == status) {
      processSignup_accepted(signup, member);
    }
  }

  /**
   * Process a rejected {@link CSSignupRequest}: the submitter is alerted and the request is deleted.
   *
   * @param signup Rejected signup request
   * @param member Processor of the signup request
   */
  public void processSignup_rejected(CSSignupRequest signup, Member member) {
    Workspace ws = signup.getWorkspace();
    Member submitter = signup.getSubmitMember();
    WFNote denyComment = (WFNote) signup.getExtraInfo("publication.wfnote");
    String note = denyComment != null ? denyComment.getNote() : "";
    notifySignupProcessed(getCollaborativeSpace(ws), submitter, CSManager.SIGNUP_REJECTED_ALERT, member, note);
    deleteSignup(signup, member);
  }

  /**
   * Process an accepted {@link CSSignupRequest}.
   * <p>
   * It consists of
   * <ul>
   * <li>Adding the submitter to the groups selected during validation, or to the enrollment {@link Group}
   * <li>Sending an alert to the submitter to tell him his signup-request has been accepted by
   * <code>{@code member}</code>.
   * <li>Deleting the signup-request
   * </ul>
   *
   * @param signup Accepted signup request
   * @param member Processor of the signup request
   */
  public void processSignup_accepted(CSSignupRequest signup, Member member) {
    Workspace ws = signup.getWorkspace();
    CollaborativeSpace cs = getCollaborativeSpace(ws);
    // cannot accept signup request for a CS with free or admin policy
    if (!CSHelper.isRequestSignup(cs)) {
      return;
    }
    Member submitter = signup.getSubmitMember();
    if (submitter == null || submitter.belongsToWorkspace(ws)) {
      return;
    }

    // Open signup validation handler to determine if any group has been selected during approve
    Set<Group> groups = new HashSet<>();
    HttpServletRequest request = CHANNEL.getCurrentServletRequest();
    ValidateSignupHandler handler = null;
    if (request != null) {
      // The handler is read from the current servlet request. Outside an HTTP request, or with no
      // group selected, the enrollment group is used.
      handler = ((ValidateSignupHandler) request.getAttribute("jcmsplugin.collaborativespace.validate-signup-handler"));
      if (handler != null) {
        Group[] selectedGroups = handler.getAvailableGroups();
        if (Util.notEmpty(selectedGroups)) {
          for (int i = 0; i < selectedGroups.length; i++) {
            groups.add(selectedGroups[i]);
          }
        }
      }
    }

    // Fallback to workspace default group if not set
    if (Util.isEmpty(groups)) {
      groups.add(getEnrollmentGroup(ws));
    }
    if (Util.isEmpty(groups)) {
      return;
    }
    Member wMember = (Member) submitter.getUpdateInstance();
    for (Group g : groups) {
      wMember.addGroup(g);
    }
    wMember.performUpdate(member);
    WFNote denyComment = (WFNote) signup.getExtraInfo("publication.wfnote");
    notifySignupProcessed(cs, submitter, CSManager.SIGNUP_ACCEPTED_ALERT, member, denyComment != null ? denyComment
        .getNote() : "");

    deleteSignup(signup, member);
  }

  protected void deleteSignup(CSSignupRequest signup, Member member) {
    // Delete the signup-request alerts of this submitter
    List<Alert> alertList = AlertManager.getInstance().getAlertList(getCollaborativeSpace(signup.getWorkspace()));
    if (Util.notEmpty(alertList)) {
      for (Alert a : alertList) {
        if (SIGNUP_REQUEST_ALERT.equals(a.getName()) && JcmsUtil.isSameId(signup.getSubmitMember(), a.getAuthor())) {
          a.performDelete(member);
        }
      }
    }
    HibernateUtil.evict(signup);
    signup.performDelete(member);
  }

  /* *********************************************************************************
   * Manage CS creation requests
   * *********************************************************************************
   */

  /**
   * Process a {@link CSRequest} according to its status. A rejected request fires
   * {@link #processCSRequest_rejected(CSRequest, Member)}, an accepted one creates the space through
   * {@link #checkAndCreateCollaborativeSpace(CSRequest, Member)}. Any other status, or a request without submitter,
   * is ignored.
   *
   * @param csRequest <code>CSRequest</code> to be processed
   * @param member Executor of the processing action. May be <code>null</code>
   */
  public void processCSRequest(CSRequest csRequest, Member member) {
    if (csRequest == null) {
      return;
    }
    int status = csRequest.getPstatus();
    // 50 and 60 equal SIGNUP_REJECTED and SIGNUP_ACCEPTED.
    if ((60 != status && 50 != status) || csRequest.getSubmitMember() == null) {
      return;
    }
    if (50 == status) {
      processCSRequest_rejected(csRequest, member);
      return;
    }
    WorkspaceWizardContext ctx = checkAndCreateCollaborativeSpace(csRequest, member);
    if (ctx != null && ctx.hasFailed()) {
      // The log entry is always in English, while the user gets a session message in their own
      // language, falling back to the channel language.
      LOGGER.warn("CSRequest validation failed: " + ctx.getFailStatus().getMessage("en")
          + " for space named \"" + ctx.getPrefix() + "\"");
      JcmsContext jctx = CHANNEL.getCurrentJcmsContext();
      if (jctx != null) {
        String lang = Util.getString(jctx.getUserLang(), CHANNEL.getLanguage());
        String msgTxt = JcmsUtil.glp(lang, "jcmsplugin.collaborativespace.space-wizard.msg.failed", ctx.getFailStatus()
            .getMessage(lang));
        JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.WARN, msgTxt);
        JcmsFormHandler.addMsgSession(jctx.getRequest(), msg);
      }
    }
  }

  /**
   * Process a CSRequest that has been rejected by a moderator. An alert is sent to the submitter member to tell him its
   * space request has been declined.
   *
   * @param pub The {@link CSRequest} that has been rejected
   * @param member The executor of processing
   */
  public void processCSRequest_rejected(final CSRequest pub, final Member member) {
    notifiyCSRequestSubmitter_rejected(pub, member, pub.getSubmitMember());
  }

  private void notifiyCSRequestSubmitter_rejected(final CSRequest csRequestApproval, Member moderator,
      Member submitterMember) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("Notifying csRequest submitter \"{0}\" for csRequest rejected: \"{1}\"",
          submitterMember, csRequestApproval));
    }
    WFNote denyComment = (WFNote) csRequestApproval.getExtraInfo("publication.wfnote");
    final String validatorComment = denyComment != null ? denyComment.getNote() : "";
    // No space exists for a rejected request, so the alert carries no data and the title comes
    // from the request name.
    new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, CS_CREATION_REJECTED_ALERT, null, moderator) {
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String format) {
        params.put("validator-comment", Util.getString(validatorComment, ""));
        params.put("cs-title", csRequestApproval.getName());
        super.addParams(recipient, params, format);
      }
    }.sendAlert(submitterMember);
  }

  /* *********************************************************************************
   * Recommend
   * *********************************************************************************
   */

  /**
   * m recommends cs to members
   */
  public void recommend(CollaborativeSpace cs, Member m, Collection<Member> members, String message) {
    new RecommendationAlertBuilder(cs, m, members, message).sendAlert(members);
  }

  /* *********************************************************************************
   * Alerts
   * *********************************************************************************
   */

  private void notifySignupProcessed(final CollaborativeSpace cs, Member receiverMember, String alertName,
      Member validatorMember, final String validatorComment) {
    new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, alertName, cs, validatorMember) {
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String format) {
        String comment = validatorComment;
        // For formats other than HTML, the comment is converted to plain text.
        if (!"html".equals(format)) {
          comment = HtmlUtil.html2text(validatorComment);
        }
        String v = "";
        if (Util.notEmpty(comment)) {
          String commentParam = JcmsUtil
              .glp(recipient.getLanguage(), "jcmsplugin.collaborativespace.alert.signup.validator-comment",
              comment);
          // The leading space lets the parameter be appended directly to the alert text, and with
          // no comment it stays empty. A comment "ok" gives " " followed by the localized sentence
          // built from "ok".
          v = " " + commentParam;
        }
        params.put("validator-comment", Util.getString(v, ""));
        super.addParams(recipient, params, format);
      }
    }.sendAlert(receiverMember);
  }

  private void notifyJoinLeaders(Workspace ws, final Member author) {
    CollaborativeSpace cs = getCollaborativeSpace(ws);
    new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, JOIN_ALERT, cs, author) {
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String format) {
        super.addParams(recipient, params, format);
        params.put("author-url", author.getDisplayUrl(recipient.getLocale()));
      }
    }.sendAlert(ws.getAdministrators());
  }

  /*
   * Method : notifySignupRequestAdmins
   * @org : notify the administrators when someone sends a signup request
   * @param : Workspace, signup request
   * @return :
   */
  private void notifySignupRequestAdmins(Workspace ws, final CSSignupRequest form) {

    Member submitMember = form.getSubmitMember();
    CollaborativeSpace cs = getCollaborativeSpace(ws);
    AlertBuilder alertBuilder = new AlertBuilder(Alert.Level.ACTION, ALERT_DOMAIN, SIGNUP_REQUEST_ALERT, cs,
        submitMember) {
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String format) {
        super.addParams(recipient, params, format);

        String formUrl = form.getDisplayUrl(recipient.getLocale());
        // The landing URL property defaults to the request's display URL, and pubId, submitterId
        // and wsId are appended as parameters.
        String landingUrl = CHANNEL.getProperty("jcmsplugin.collaborativespace.signup.alert.landing-url",
            formUrl);
        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("pubId", new String[] { form.getId() });
        parameters.put("submitterId", new String[] { form.getSubmitMemberId() });
        parameters.put("wsId", new String[] { JcmsUtil.getId(form.getWorkspace()) });
        landingUrl = URLUtils.buildUrl(landingUrl, parameters);
        params.put("signup-url", landingUrl);
      }
    };
    alertBuilder.sendAlert(ws.getAdministrators());
  }

  /* *********************************************************************************
   * Unsignup
   * *********************************************************************************
   */

  /*
   * Method : unsignup
   * @org : removes the member from all the groups of the workspace and notifies the workspace administrators
   * @param : Member,Workspace
   * @return void
   */
  public void unsignup(Member m, Workspace ws) {
    if (m == null || ws == null || !m.belongsToWorkspace(ws)) {
      return;
    }
    Member wm = (Member) m.getUpdateInstance();
    // Every group of ws is removed, so the member also stops following when the followers group is
    // one of them.
    for (Group grp : ws.getGroupSet()) {
      wm.removeGroup(grp);
    }
    wm.performUpdate(m);

    // Notify leaders
    CollaborativeSpace cs = getCollaborativeSpace(ws);
    new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, UNSIGNUP_ALERT, cs, m).sendAlert(ws.getAdministrators());
  }

  /**
   * Tells if the given access policy is compatible with the given signup policy.
   * <p>
   * Public and private spaces accept any signup policy, secret spaces only the admin one.
   *
   * @param access access policy
   * @param signupPolicy signup policy
   */
  public boolean isAccessSignupCompatible(String access, String signupPolicy) {
    // Any other access value, null included, is incompatible with every signup policy.
    if ("public".equals(access)) {
      return true;
    } else if ("private".equals(access)) {
      return true;
    } else if ("secret".equals(access) && "admin".equals(signupPolicy)) {
      return true;
    } else {
      return false;
    }
  }

  /*
   * Method : printTypologyOptions
   * @org : Display with option tag, the typology tree
   * @param : JspWriter,userLang,Member, current Category, show other emtpy option
   * @return void
   */
  public void printTypologyOptions(JspWriter out, String userLang, Member loggedMember, Category cat, boolean emptyOpt)
      throws IOException {
    printTypologyOptions(out, userLang, loggedMember, Util.getHashSet(new Category[] { cat }), emptyOpt);
  }

  /*
   * Method : printTypologyOptions
   * @org : Display with option tag, the typology tree
   * @param : JspWriter,userLang,Member, Category list, show other emtpy option
   * @return void
   */
  public void printTypologyOptions(JspWriter out, String userLang, Member loggedMember, Set<Category> catList,
      boolean emptyOpt) throws IOException {
    // The typology root itself is not printed. Its children are ordered by custom order when the
    // root uses one, otherwise by name in userLang.
    Category typoRoot = getTypologyRoot();

    if (typoRoot == null) {
      return;
    }
    OptionCategoryMemo memo = new OptionCategoryMemo(null, out, userLang, loggedMember, catList);
    if (emptyOpt) {
      out.print("<option value=\"\"></option>");
    }
    Comparator<Category> cmp = typoRoot.isCustomOrder() ? Category.getOrderComparator(userLang) : Category
        .getNameComparator(userLang);
    Set<Category> childrenCats = new TreeSet<>(cmp);
    childrenCats.addAll(typoRoot.getChildrenSet());
    Iterator<Category> it = childrenCats.iterator();
    while (it.hasNext()) {
      printTypologyOptionItem(it.next(), memo, userLang);
    }
  }

  private void printTypologyOptionItem(Category cat, OptionCategoryMemo memo, String userLang) throws IOException {

    // An unreadable category hides its whole subtree.
    if (!cat.canBeReadBy(memo.loggedMember)) {
      return;
    }

    memo.out.print("<option value=\"");
    memo.out.print(cat.getId());
    memo.out.print("\" ");
    memo.out.print(memo.isSelected(cat) ? "selected" : "");
    memo.out.print(">");

    // Each level adds four &nbsp; followed by "- ", so a category two levels down prints eight
    // &nbsp; and "- " before its name.
    for (int i = 0; i < memo.level; i++) {
      memo.out.print("&nbsp;&nbsp;&nbsp;&nbsp;");
    }
    if (memo.level > 0) {
      memo.out.print("- ");
    }
    memo.out.print(cat.getName(memo.userLang));
    memo.out.println("</option>");
    Comparator<Category> cmp = cat.isCustomOrder() ? Category.getOrderComparator(userLang) : Category
        .getNameComparator(userLang);
    Set<Category> childrenCats = new TreeSet<>(cmp);
    childrenCats.addAll(cat.getChildrenSet());

    // level lives in the shared memo, so it is restored after the children to keep siblings at the
    // same indentation.
    memo.level++;
    Iterator<Category> it = childrenCats.iterator();
    while (it.hasNext()) {
      printTypologyOptionItem(it.next(), memo, userLang);
    }
    memo.level--;
  }

  /**
   * Mutable state shared by the recursive calls of one printTypologyOptions call.
   */
  private static class OptionCategoryMemo {
    public JspWriter out;
    public String userLang;
    public int level;
    public Member loggedMember;

    private Set<Category> selectedCatSet;

    public OptionCategoryMemo(Set<Group> userGroupSet, JspWriter out, String userLang, Member loggedMember,
        Set<Category> selectedCatSet) {
      this.out = out;
      this.userLang = userLang;
      this.loggedMember = loggedMember;
      this.selectedCatSet = selectedCatSet;
      this.level = 0;
    }

    boolean isSelected(Category cat) {
      return selectedCatSet != null && selectedCatSet.contains(cat);
    }
  }

  /* *********************************************************************************
   * Manager Permission
   * *********************************************************************************
   */

  public boolean canManageCSMembers(Member member, Workspace ws) {
    if (member == null || ws == null) {
      return false;
    }

    if (member.isAdmin(ws)) {
      return true;
    }

    // can access global member manager
    AccessControlManager acm = AccessControlManager.getInstance();
    // The global member-manager right counts only for members of ws, whereas the workspace-level
    // rights below need no membership.
    if (acm.checkAccess(member, "admin/users/member", null) && member.belongsToWorkspace(ws)) {
      return true;
    }

    // can access member in workspace
    Map<String, Object> ctx = AccessControlUtil.getContext(ws);
    if (acm.checkAccess(member, "admin-ws/member-edit", ctx)) {
      return true;
    }

    // can access workspace member manager
    if (acm.checkAccess(member, "admin-ws/users/member", ctx)) {
      return true;
    }

    return false;
  }

  public boolean canManageCSAdministrators(Member member, Workspace ws) {
    if (member == null || ws == null) {
      return false;
    }

    if (member.isAdmin(ws)) {
      return true;
    }

    // can access global workspace manager
    boolean hasAdminWorkspace = member.checkAccess("admin/work/workspace", null) || ws != null
        && ws.isAdmin(member);
    return hasAdminWorkspace;
  }

  public boolean canManageCSGroups(Member member, Workspace ws) {
    if (member == null || ws == null) {
      return false;
    }

    if (member.isAdmin(ws)) {
      return true;
    }

    AccessControlManager acm = AccessControlManager.getInstance();

    // can access global group manager
    if (acm.checkAccess(member, "admin/users/group", new HashMap<String, Object>())) {
      return true;
    }

    // can access group in workspace
    if (acm.checkAccess(member, "admin-ws/users/group", AccessControlUtil.getContext(ws))) {
      return true;
    }

    return false;
  }

  public boolean canManageCSServices(HttpServletRequest rq, Member member, Workspace ws) {

    if (rq == null || member == null || ws == null) {
      LOGGER.debug("Either no request, no member or no workspace. Cannot manage CS services.");
      return false;
    }

    JcmsJspContext jctx = (JcmsJspContext) CHANNEL.getCurrentJcmsContext();

    Object ctxFlag = rq.getAttribute(EDIT_SERVICES_REQUEST_FLAG);
    // The edit flag may come from the servlet request or from the JSP context's ajax attributes.
    // It is required on top of the rights check.
    boolean ctx = Util.toBoolean(ctxFlag, false)
        || (jctx != null
        && Util.toBoolean(jctx.getAjaxRequestAttribute(EDIT_SERVICES_REQUEST_FLAG), false));
    return ctx && canManageCSServices(member, ws);
  }

  public boolean canManageCSServices(Member member, Workspace ws) {

    if (member == null || ws == null || ws.isClosed()) {
      return false;
    }

    if (member.isAdmin(ws)) {
      return true;
    }

    AccessControlManager acm = AccessControlManager.getInstance();
    Map<String, Object> ctx = AccessControlUtil.getContext(ws);
    return acm.checkAccess(member, "admin-ws/plugins/collaborativespace/manageCSServices", ctx);
  }

  public boolean canManageCSSettings(HttpServletRequest rq, Member member, Workspace ws) {

    if (rq == null || member == null || ws == null) {
      LOGGER.debug("Either no request, no member or no workspace. Cannot manage CS settings.");
      return false;
    }

    Object ctxFlag = rq.getAttribute(EDIT_SETTINGS_REQUEST_FLAG);
    // Only the servlet request attribute is read here.
    return Util.toBoolean(ctxFlag, false) && canManageCSSettings(member, ws);
  }

  public boolean canManageCSSettings(Member member, Workspace ws) {

    if (member == null || ws == null || ws.isClosed()) {
      return false;
    }

    if (member.isAdmin(ws)) {
      return true;
    }

    AccessControlManager acm = AccessControlManager.getInstance();
    Map<String, Object> ctx = AccessControlUtil.getContext(ws);
    if (acm.checkAccess(member, "admin-ws/plugins/collaborativespace/manageCSSettings", ctx)) {
      return true;
    }

    // Any admin-ws access to ws also allows managing settings.
    return acm.checkAccess(member, "admin-ws", ctx);
  }

  public boolean canAccessCSAnalytics(Member member, Workspace ws) {
    if (member == null || ws == null) {
      return false;
    }

    if (member.isAdmin(ws)) {
      return true;
    }

    AccessControlManager acm = AccessControlManager.getInstance();
    if (acm.checkAccess(member, "admin-ws/reporting/analytics", AccessControlUtil.getContext(ws))) {
      return true;
    }

    if (acm.checkAccess(member, "admin/reporting/analytics", null)) {
      return true;
    }

    return false;
  }

  /* *********************************************************************************
   * Sub Collaborative Spaces HMI
   * *********************************************************************************
   */

  public boolean isSubCollaborativeSpace(CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return isSubCollaborativeSpace(cs.getWorkspace());
  }

  public boolean isSubCollaborativeSpace(Workspace ws) {
    if (ws == null || !ws.isCollaborativeSpace()) {
      return false;
    }
    Workspace parent = ws.getParent();
    if (parent == null) {
      return false;
    }
    return getCollaborativeSpace(parent) != null;
  }

  public boolean isParentCollaborativeSpace(CollaborativeSpace cs) {
    if (cs == null) {
      return false;
    }
    return isParentCollaborativeSpace(cs.getWorkspace());
  }

  public boolean isParentCollaborativeSpace(Workspace ws) {
    if (ws == null || !ws.isCollaborativeSpace()) {
      return false;
    }
    return Util.notEmpty(getCollaborativeSpaceSet(ws.getSubWorkspaces()));
  }

  public Set<CollaborativeSpace> getCollaborativeSpaceSet(Set<Workspace> wsSet) {
    if (wsSet == null || wsSet.size() == 0) {
      return Util.EMPTY_TREESET;
    }
    Set<CollaborativeSpace> csSet = new TreeSet<>();
    for (Workspace w : wsSet) {
      if (w.isCollaborativeSpace()) {
        csSet.add(getCollaborativeSpace(w));
      }
    }
    return csSet;
  }

  public Set<Workspace> getWorkspaceSet(Set<CollaborativeSpace> csSet) {
    if (csSet == null || csSet.size() == 0) {
      return Util.EMPTY_TREESET;
    }
    Set<Workspace> wsSet = new TreeSet<>();
    for (CollaborativeSpace cs : csSet) {
      wsSet.add(cs.getWorkspace());
    }
    return wsSet;
  }

  /**
   * Builds the tree of spaces below parent; when root is given, its node becomes the parent of the
   * returned node. Recursion stops once level reaches maxLevel: starting at level 0 with maxLevel
   * 2, children are expanded and grandchildren become leaves without children.
   */
  public CSNode getCSTree(Workspace parent, Workspace root, int level, int maxLevel, DataSelector selector,
      Comparator<Workspace> cmp) {
    if (parent == null) {
      return null;
    }

    CollaborativeSpace csParent = getCollaborativeSpace(parent);
    CSNode treeRet = root == null ? new CSNode(csParent) : new CSNode(csParent, new CSNode(getCollaborativeSpace(root)));
    Set<Workspace> wsChildren = parent.getSubWorkspaces();

    if (Util.isEmpty(wsChildren)) {
      return treeRet;
    }

    // Children are filtered by selector and sorted by cmp; an empty result leaves parent as a
    // leaf.
    wsChildren = CHANNEL.select(wsChildren, selector, cmp);
    if (Util.isEmpty(wsChildren)) {
      return treeRet;
    }

    level++;
    boolean keepOnDepth = level < maxLevel;
    for (Workspace w : wsChildren) {
      CollaborativeSpace csChild = getCollaborativeSpace(w);
      CSNode treeChild = keepOnDepth ? getCSTree(w, parent, level, maxLevel, selector, cmp) : new CSNode(csChild, treeRet);
      treeRet.addChildren(treeChild);
    }

    return treeRet;
  }

  /* *********************************************************************************
   * Access CS
   * *********************************************************************************
   */

  public boolean canAccess(CollaborativeSpace cs, Member m) {
    if (cs == null) {
      return false;
    }
    // admins can always access
    if (m != null && m.isAdmin()) {
      return true;
    }
    // guest accounts can only access the spaces they belong to
    GuestAccountManager gm = GuestAccountManager.getInstance();
    if (m != null && gm.isGuestAccount(m)) {
      return m.belongsToWorkspace(cs.getWorkspace());
    }
    // Non-secret spaces are open to anyone, anonymous users included, while secret ones are open
    // to members only. Guests are handled before this, so they cannot see a public space they have
    // not joined.
    return !CSHelper.isSecret(cs) || m != null && m.belongsToWorkspace(cs.getWorkspace());
  }

  /**
   * Tells if <code>ws</code> contains a <code>{@link CollaborativeSpace}</code> and if
   * <code> mbr</code> can access it.
   */
  public boolean canAccess(Workspace ws, Member mbr) {
    CollaborativeSpace cs = getCollaborativeSpace(ws);
    return cs != null && (canAccess(cs, mbr));
  }

  /*
   * Method : canAccessCSContent
   * @org : return true if member can access the CS data (publications): the CS is public or the member belongs to its workspace.
   * Admin can always access CS content (bypass secret workspaces)
   * @param : Member, CollaborativeSpace
   * @return boolean
   */
  public boolean canAccessCSContent(CollaborativeSpace cs, Member m) {
    if (cs == null) {
      return false;
    }
    // admins can always access
    if (m != null && m.isAdmin()) {
      return true;
    }
    // Only public spaces expose content to non-members, and private ones need membership. A
    // workspace without a space gives false.
    return CSHelper.isPublic(cs) || m != null && m.belongsToWorkspace(cs.getWorkspace());
  }

  /*
   * Method : canAccessCSContent
   * @org : according to CS related to the WS, return true if member can access the WS data (publications)
   * Admin can always access CS content (bypass secret workspaces)
   * @param : Member, Workspace
   * @return boolean
   */
  protected boolean canAccessCSContent(Workspace ws, Member mbr) {
    if (ws == null) {
      return false;
    }
    CollaborativeSpace cs = getCollaborativeSpace(ws);
    return canAccessCSContent(cs, mbr);
  }

  public Set<Workspace> getAccessibleSubWorkspaceSet(Workspace ws, Member mbr, boolean includeWs) {
    if (ws == null) {
      return Util.EMPTY_TREESET;
    }
    Set<Workspace> subWsSet = internalGetSubWorkspaceSet(ws, mbr, true);
    // The parent is added only when its content is accessible.
    if (includeWs && canAccessCSContent(ws, mbr)) {
      subWsSet.add(ws);
    }

    if (LOGGER.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("getAccessibleSubWorkspaceSet> member [").append(mbr).append(" (").append(JcmsUtil.getId(mbr)).append(")]");
      sb.append(", parent workspace [").append(ws).append(" (").append(JcmsUtil.getId(ws)).append(")]");
      sb.append(", includeParentWs [").append(includeWs).append("]: ");
      sb.append(subWsSet.size()).append(" {").append(Util.join(JcmsUtil.dataArrayToNameArray(subWsSet.toArray(new Workspace[0]),
          CHANNEL.getLanguage()), ", ")).append("}");
      LOGGER.debug(sb.toString());
    }
    return subWsSet;
  }

  protected Set<Workspace> internalGetSubWorkspaceSet(Workspace ws, final Member member, boolean fullTree) {
    if (ws == null) {
      return Util.EMPTY_TREESET;
    }

    Set<Workspace> allSubWsSet;
    if (fullTree) {
      allSubWsSet = ws.getAllSubWorkspaces();
    } else {
      allSubWsSet = ws.getSubWorkspaces();
    }

    DataSelector selector = new DataSelector() {
      @Override
      public boolean isSelected(Data data) {
        if (!(data instanceof Workspace)) {
          return false;
        }
        Workspace w = (Workspace) data;
        boolean canAccess = canAccessCSContent(w, member);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Member [" + member + " (" + JcmsUtil.getId(member) + ")] can access workspace \"" + w
              + "\"'s contents: " + canAccess);
        }
        return canAccess;
      }
    };

    TreeSet<Workspace> allSubWsTreeSet = Util.getTreeSet(allSubWsSet.toArray(new Workspace[0]));
    Set<Workspace> visibleSubWsTreeSet = (Set<Workspace>) JcmsUtil.applyDataSelector(allSubWsTreeSet, selector);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(visibleSubWsTreeSet.size()
          + " visible sub WS for "
          + (member != null ? "member [" + member + " (" + JcmsUtil.getId(member) + ")]" : "anonymous member")
          + ": {"
          + Util.join(JcmsUtil.dataArrayToNameArray(visibleSubWsTreeSet.toArray(new Workspace[0]),
              CHANNEL.getLanguage()), ", ") + "}");
    }
    return visibleSubWsTreeSet;
  }

  /* *********************************************************************************
   * Recommend CS
   * *********************************************************************************
   */

  /**
   * @deprecated Use {@link #canRecommendSpace(CollaborativeSpace, Member)} instead
   */
  @Deprecated
  public boolean canRecommendSpace(CollaborativeSpace pub) {
    return canRecommendSpace(pub, CHANNEL.getCurrentLoggedMember());
  }

  public boolean canRecommendSpace(CollaborativeSpace cs, Member m) {
    if (cs == null) {
      throw new IllegalArgumentException("cs argument must not be null.");
    }
    // cannot recommend if no member
    if (m == null) {
      return false;
    }
    if (CSHelper.isSecret(cs)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("A secret space cannot be recommended.");
      }
      return false;
    }

    // cannot recommend a space if its policy is admin
    if (CSHelper.isAdminSignup(cs)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("A space with admin signup policy cannot be recommended.");
      }
      return false;
    }
    // cannot recommend a closed space
    if (cs.getWorkspace().isClosed()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("A closed space cannot be recommended.");
      }
      return false;
    }
    // cannot recommend a space if there is no enrollment group
    if (getEnrollmentGroup(cs.getWorkspace()) == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("A space with no enrollment Group cannot be recommended.");
      }
      return false;
    }
    return true;
  }

  /* *********************************************************************************
   * CS Suggestions
   * *********************************************************************************
   */

  public Collection<CollaborativeSpace> getMemberCollaborativeSpaces(Member member) {
    return getMemberCollaborativeSpaces(member, null);
  }

  public Collection<CollaborativeSpace> getMemberCollaborativeSpaces(Member member, Category category) {
    TreeSet<CollaborativeSpace> res = Util.EMPTY_TREESET;
    if (member == null) {
      return res;
    }

    Set<CollaborativeSpace> pubSet;
    if (category != null) {
      pubSet = (Set<CollaborativeSpace>) category.getPublicationSet(CollaborativeSpace.class, member);
    } else {
      pubSet = (Set<CollaborativeSpace>) CHANNEL.getPublicationSet(CollaborativeSpace.class, member);
    }

    res = new TreeSet<>(pubSet);
    return JcmsUtil.applyDataSelector(res, new MemberCollaborativeSpaceSelector(member));
  }

  public Collection<CollaborativeSpace> getMemberOtherCollaborativeSpaces(Member member) {
    return getMemberOtherCollaborativeSpaces(member, (Category) null);
  }

  public Collection<CollaborativeSpace> getMemberOtherCollaborativeSpaces(Member member, Category category) {
    TreeSet<CollaborativeSpace> res = Util.EMPTY_TREESET;
    if (member == null) {
      return res;
    }

    Set<CollaborativeSpace> pubSet;
    if (category != null) {
      pubSet = (Set<CollaborativeSpace>) category.getPublicationSet(CollaborativeSpace.class, member);
    } else {
      pubSet = (Set<CollaborativeSpace>) CHANNEL.getPublicationSet(CollaborativeSpace.class, member);
    }

    res = new TreeSet<>(pubSet);
    return JcmsUtil
        .applyDataSelector(res, new MemberOtherCollaborativeSpaceSelector(member));
  }

  public Collection<CollaborativeSpace> getSuggestedCollaborativeSpaces(Member member) {
    return CSSuggestionManager.getInstance().getSuggestionSet(member, 1, null);
  }

  /**
   * @return Favorite CS, not necessarily visible
   */
  public Collection<CollaborativeSpace> getFavoriteCollaborativeSpaces(Member member) {
    if (member == null) {
      return Collections.emptySet();
    }
    Collection<Workspace> wsSet = FavoriteWorkspaceManager.getInstance().get(member);
    if (Util.notEmpty(wsSet)) {
      return getCollaborativeSpaceSet(Util.getTreeSet(wsSet.toArray(new Workspace[0])));
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Data selector that only keeps CollaborativeSpaces the member has joined
   */
  public static class MemberCollaborativeSpaceSelector extends CSCollaborativeSpaceSelector {
    public MemberCollaborativeSpaceSelector(Member member) {
      super(member);
      // The selector does not re-check read rights; membership alone filters.
      this.setCheckReadRights(false);
    }

    @Override
    public boolean isSelected(Data data) {
      if (member == null) {
        return false;
      }
      if (!super.isSelected(data)) {
        return false;
      }
      Workspace ws = getWorkspace(data);
      return member.belongsToWorkspace(ws);
    }
  }

  /**
   * Data selector that only keeps CollaborativeSpaces the member has not joined (secret ones only for admins)
   */
  public static class MemberOtherCollaborativeSpaceSelector extends CSCollaborativeSpaceSelector {
    public MemberOtherCollaborativeSpaceSelector(Member member) {
      super(member);
      this.setCheckReadRights(false);
    }

    @Override
    public boolean isSelected(Data data) {
      if (member == null) {
        return false;
      }
      if (!super.isSelected(data)) {
        return false;
      }
      CollaborativeSpace cspace = (CollaborativeSpace) data;
      Workspace ws = cspace.getWorkspace();
      // Secret spaces the member has not joined are listed only to global admins.
      return !member.belongsToWorkspace(ws) && (!CSHelper.isSecret(cspace) || member.isAdmin());
    }
  }

  /* *********************************************************************************
   * Follow CS
   * *********************************************************************************
   */

  /**
   * Can follow given collaborative-space: space and members are valid, member belongs to the space and is not already
   * following it.
   */
  public boolean canFollow(CollaborativeSpace cs, Member m) {
    if (cs == null || m == null) {
      return false;
    }
    if (m.isContact()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot follow: member is a contact: " + cs.getTitle());
      }
      return false;
    }
    Workspace ws = cs.getWorkspace();
    if (ws == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot follow: collaborativeSpace has no workspace");
      }
      return false;
    }
    if (ws.isClosed()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot follow: workspace closed: " + cs.getTitle());
      }
      return false;
    }

    Group fGroup = cs.getFollowersGroup();
    if (fGroup == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot follow: space has no followersGroup: " + cs.getTitle());
      }
      return false;
    }
    // Only members of ws can follow.
    if (!m.belongsToWorkspace(ws)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot follow: Member already belongs to space followersGroup: " + cs.getTitle());
      }
      return false;
    }

    return !follows(cs, m);
  }

  /**
   * Tells if <code>m</code> follows <code>cs</code>, i.e. belongs to the followers group of the space.
   * Contacts never follow a space.
   *
   * @param cs
   * @param m
   * @return true if <code>m</code> follows <code>cs</code>
   */
  public boolean follows(CollaborativeSpace cs, Member m) {
    if (cs == null || m == null || m.isContact()) {
      return false;
    }

    Group fGroup = cs.getFollowersGroup();
    return fGroup != null && m.belongsToGroup(fGroup);
  }

  /**
   * Can unfollow given collaborative-space: space and members are valid and member is already
   * following the space.
   *
   * @param cs
   * @param m
   * @return true if member can unfollow space
   */
  public boolean canUnfollow(CollaborativeSpace cs, Member m) {
    if (cs == null || m == null) {
      return false;
    }
    if (m.isContact()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot unfollow: member is a contact: " + cs.getTitle());
      }
      return false;
    }
    Workspace ws = cs.getWorkspace();
    if (ws == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot unfollow: collaborativeSpace has no workspace");
      }
      return false;
    }
    if (ws.isClosed()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot unfollow: workspace closed: " + cs.getTitle());
      }
      return false;
    }
    Group fGroup = cs.getFollowersGroup();
    if (fGroup == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cannot unfollow: space has no followersGroup: " + cs.getTitle());
      }
      return false;
    }

    return follows(cs, m);
  }

  /* *********************************************************************************
   * Comment
   * *********************************************************************************
   */

  /**
   * @param pub to be tested
   * @param loggedMember logged member. can be null for anonymous
   *
   * @return true if <code>loggedMember</code> can post a comment for
   *         <code>pub</code>
   */
  public boolean canComment(Publication pub, Member loggedMember) {
    return DBCommentHelper.canComment(loggedMember, pub);
  }

  /**
   * @param pub to be tested
   * @param m logged member
   *
   * @return true if <code>m</code> cannot comment <code>pub</code> but could sign up to the space of
   *         <code>pub</code>
   */
  public boolean showSignupToCommentForm(Publication pub, Member m) {
    if (pub == null || m == null) {
      return false;
    }
    if (canComment(pub, m)) {
      return false;
    }
    Workspace ws = pub.getWorkspace();
    if (ws == null || !ws.isCollaborativeSpace()) {
      return false;
    }

    CollaborativeSpace cs = getCollaborativeSpace(pub.getWorkspace());
    if (cs == null) {
      return false;
    }
    return showSignup(cs, m) ? true : false;
  }

  /*
   * *********************************************************************************
   * Follow actions
   * *********************************************************************************
   */

  /**
   * Lets <code>m</code> follow <code>cs</code>
   *
   * @param cs
   * @param m
   * @return true if <code>m</code> has been added to the followers group
   */
  public boolean follow(CollaborativeSpace cs, Member m) {
    // Unlike canFollow, this does not check for a closed workspace or membership; a followers
    // group is enough. The update has no performing member.
    if (cs == null || m == null || m.isContact()) {
      return false;
    }
    Group fGroup = cs.getFollowersGroup();
    if (fGroup == null) {
      return false;
    }

    Member wMember = (Member) m.getUpdateInstance();
    wMember.addGroup(fGroup);
    wMember.performUpdate(null);

    return true;
  }

  /**
   * Lets <code>m</code> unfollow <code>cs</code>
   *
   * @param cs
   * @param m
   * @return true if <code>m</code> has been removed from the followers group
   */
  public boolean unfollow(CollaborativeSpace cs, Member m) {
    if (cs == null || m == null || m.isContact()) {
      return false;
    }
    Group fGroup = cs.getFollowersGroup();
    if (fGroup == null) {
      return false;
    }

    // A member who does not follow returns false without any update.
    if (!m.belongsToGroup(fGroup)) {
      return false;
    }

    Member wMember = (Member) m.getUpdateInstance();
    wMember.removeGroup(fGroup);
    wMember.performUpdate(null);

    return true;
  }

  /*
   * *********************************************************************************
   * Images
   * *********************************************************************************
   */

  /**
   * Retrieves the space image with priority cascade:
   * <ul>
   * <li>the data image of <code>cs</code></li>
   * <li>the image of a <code>{@link Category}</code> attached to <code>cs</code> as a typology, or of its parents</li>
   * <li>the header of <code>cs</code></li>
   * <li>the default card image property</li>
   * </ul>
   *
   * @param cs card's cs
   * @param entry1 image entry
   * @return url of the image else null
   */
  public String getDataImage(CollaborativeSpace cs, String entry1) {
    if (cs == null) {
      return null;
    }

    // dedicated image for the cs
    String img = cs.getDataImage(entry1);

    if (Util.notEmpty(img)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Using portletImage for " + CSUtil.dataToString(cs));
      }
      return img;
    }
    // typology image
    img = getImageFromTypologies(cs, entry1);
    if (Util.notEmpty(img)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Using a typology image for " + CSUtil.dataToString(cs));
      }
      return img;
    }
    // header of the space
    img = cs.getHeader(entry1);
    if (Util.notEmpty(img)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Using CS header image for " + CSUtil.dataToString(cs));
      }
      return img;
    }

    // default image
    img = CHANNEL.getProperty("jcmsplugin.collaborativespace.cs-card-image", null);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Using default image for " + CSUtil.dataToString(cs));
    }
    return img;
  }

  private String getImageFromTypologies(CollaborativeSpace cs, String entry1) {
    String img = null;
    Set<Category> typologies = getTypologies(cs);

    // Direct Typology image
    if (Util.notEmpty(typologies)) {
      for (Category t : typologies) {
        img = getTypologyImage(t, entry1);
        if (Util.notEmpty(img)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Found an image on a declared typology " + CSUtil.dataToString(t));
          }
          return img;
        }
      }

      // Typology parent image
      Category topRoot = getTypologyRoot();
      // The second pass walks up from each typology's parent and stops below the typology root, so
      // the root's own image is never used.
      for (Category t : typologies) {
        img = getTypologyImageVisitor((Category) t.getParent(), topRoot, entry1);
        if (Util.notEmpty(img)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Found an image on a parent typology " + CSUtil.dataToString(t.getParent()));
          }
          return img;
        }
      }
    }

    return null;
  }

  private String getTypologyImageVisitor(Category t, Category typologyRoot, String entry1) {
    if (t == null || t == typologyRoot) {
      return null;
    }
    String img = getTypologyImage(t, entry1);
    if (Util.notEmpty(img)) {
      return img;
    }
    return getTypologyImageVisitor((Category) t.getParent(), typologyRoot, entry1);
  }

  private String getTypologyImage(Category t, String entry1) {
    // Only categories without read rights supply an image. A restricted category is skipped, and
    // the visitor moves on to its parent.
    if (t.hasAnyReadRights()) {
      return null;
    }

    return t.getImage(entry1);
  }

  /*
   * *********************************************************************************
   * [public] member related actions
   * *********************************************************************************
   */

  /**
   * Util class to compute collaborative-space members and members count.
   */
  private static class CSMembersUtil {

    static int getAllMemberCount(Workspace ws) {
      if (ws == null) {
        return 0;
      }

      Set<Member> leaders = getLeaderSet(ws);
      final AllMemberQueryHandler qh = getMemberQueryHandler(ws);
      qh.setPageSize(1);
      if (LOGGER.isDebugEnabled()) {
        qh.setPageSize(1000);
      }
      List<String> idList = qh.getIdResultList();
      PageResult pr = qh.getPageResult();
      boolean isCountAccurate = true;

      int prTotalSize = pr.getTotalSize();
      int resultSize = Util.getSize(idList);
      if (prTotalSize > resultSize) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.warn("getAllMemberCount(): [DEBUG] pr.totalSize (" + prTotalSize + ") is greater than pr.resultList (" + resultSize + "). All member count may NOT be accurate");
        }
        isCountAccurate = false;
      }

      int count = 0;

      // When the page holds every id, leaders are merged in by id so a leader who is also a member
      // counts once. For example, ids {a,b,c} with leaders {c,d} give 4. A truncated page uses the
      // query total as is, without adding leaders.
      if (Util.notEmpty(idList)) {
        // WS contains members
        if (isCountAccurate) {
          count = Util.getSize(Util.unionSet(new HashSet<String>(idList),
              JcmsUtil.dataCollectionToIdSet(leaders)));
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getAllMemberCount(): All member count (case: leaders + members): " + count);
          }
        } else {
          count = prTotalSize;
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getAllMemberCount(): All member count estimation (case: idList not accurante): " + count);
          }
        }
      } else {
        // WS contains only leaders
        count = Util.getSize(leaders);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("getAllMemberCount(): All member count (case: leaders + no members): " + count);
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("\t" + Util.join(leaders, ", "));
          }
        }
      }
      return count;
    }

    static Set<Member> getMemberSet(Workspace ws, int pageSize) {
      if (ws == null) {
        return Util.EMPTY_TREESET;
      }
      final AllMemberQueryHandler qh = getMemberQueryHandler(ws);
      qh.setPageSize(pageSize);
      excludeGuestsIfAny(qh);
      PageResult pageResult = qh.getPageResult();
      Set<Member> members;

      if (pageResult == null) {
        members = Util.EMPTY_TREESET;
      } else {
        Set<Member> ts = Util.getTreeSet(pageResult.getResultList().toArray(new Member[0]));
        members = ts;
      }

      // Guests and administrators are removed, and the set holds at most one page of pageSize
      // members.
      return subSet(members, ws.getAdministrators());
    }

    static Set<Member> getLeaderSet(Workspace ws) {
      if (ws == null) {
        return Util.EMPTY_TREESET;
      }
      List<Member> admins = ws.getAdministrators();
      // Disabled administrators are left out.
      Set<Member> res = JcmsUtil.select(admins != null ? Util.getTreeSet(admins.toArray(new Member[0]))
          : Collections.EMPTY_SET, new Member.EnabledSelector(), null);
      if (LOGGER.isDebugEnabled() && Util.notEmpty(res)) {
        LOGGER.debug("getLeaderSet(): " + res.size() + " (enabled) leaders found: " + Util.join(res, ", "));
      }
      return res;
    }

    static int getLeaderCount(Workspace ws) {
      return Util.getSize(getLeaderSet(ws));
    }

    static int getMemberCount(Workspace ws) {
      if (ws == null) {
        return 0;
      }
      final AllMemberQueryHandler qh = getMemberQueryHandler(ws);
      qh.setPageSize(1);
      excludeGuestsIfAny(qh);

      List<String> idResultList = qh.getIdResultList();

      PageResult pr = qh.getPageResult();
      // No ids or no page result count as zero members.
      if (Util.isEmpty(idResultList) || pr == null) {
        return 0;
      }

      int count = 0;

      int prTotalSize = pr.getTotalSize();
      int resultSize = Util.getSize(idResultList);
      boolean isCountAccurate = true;
      if (prTotalSize > resultSize) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.warn("getMemberCount(): [DEBUG] pr.totalSize (" + prTotalSize + ") is greater than pr.resultList (" + resultSize + "). Member count may NOT be accurate");
        }
        isCountAccurate = false;
      }

      // Do not process admins once more!
      if (isCountAccurate) {
        List<Member> admins = ws.getAdministrators();
        // Admin ids are subtracted only when the page is complete; for example, ids {a,b,c} with
        // admin c give 2. A truncated page uses the query total unchanged.
        count = Util.getSize(subSetIds(Util.getHashSet(idResultList.toArray(new String[0])),
            JcmsUtil.dataCollectionToIdSet(admins)));
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("getMemberCount(): idResultList is accurate: enabled member count (no leaders, no guests): " + count);
        }
      } else {
        count = prTotalSize;
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("getMemberCount(): idResultList is NOT accurate: enabled member count estimation: " + count);
        }
      }

      return count;
    }

    static Set<Member> getGuestSet(Workspace ws, int pageSize) {
      if (ws == null) {
        return Util.EMPTY_TREESET;
      }
      GuestAccountManager gMgr = GuestAccountManager.getInstance();
      if (!gMgr.isGuestAccountsEnabled()) { // Guest accounts are disabled
        return Util.EMPTY_TREESET;
      }
      Group gaGroup = gMgr.getGuestAccountsGroup();
      if (gaGroup == null) {
        return Util.EMPTY_TREESET;
      }
      AllMemberQueryHandler qh = getMemberQueryHandler(ws);
      qh.setPageSize(pageSize);
      // Restricted to the guest accounts group. The result is empty when guest accounts are
      // disabled or that group is missing.
      qh.setGid(gaGroup.getId());

      PageResult pageResult = qh.getPageResult();
      if (pageResult == null) {
        return Util.EMPTY_TREESET;
      }
      Set<Member> memberSet = new TreeSet<>();
      memberSet.addAll(pageResult.getResultList());

      return memberSet;
    }

    static int getGuestCount(Workspace ws) {
      GuestAccountManager gMgr = GuestAccountManager.getInstance();
      if (!gMgr.isGuestAccountsEnabled()) { // Guest accounts are disabled
        return 0;
      }
      Group gaGroup = gMgr.getGuestAccountsGroup();
      if (gaGroup == null) {
        return 0;
      }
      AllMemberQueryHandler qh = getMemberQueryHandler(ws);
      qh.setPageSize(1);
      qh.setGid(gaGroup.getId());

      PageResult pageResult = qh.getPageResult();
      if (pageResult == null) {
        return 0;
      }

      return pageResult.getTotalSize();
    }

    private static AllMemberQueryHandler getMemberQueryHandler(Workspace ws) {
      AllMemberQueryHandler qh = new AllMemberQueryHandler();
      qh.setWorkspace(ws);
      qh.setUsage(0);
      // Only enabled members are queried.
      qh.setEnabled(Boolean.TRUE);

      return qh;
    }

    private static void excludeGuestsIfAny(AllMemberQueryHandler qh) {
      GuestAccountManager gMgr = GuestAccountManager.getInstance();
      if (gMgr.isGuestAccountsEnabled()) {
        Group gaGroup = gMgr.getGuestAccountsGroup();
        if (gaGroup != null) {
          // Guests are excluded only when guest accounts are enabled and their group exists.
          qh.setGidsOff(new String[] { gaGroup.getId() });
        }
      }
    }

    private static Set<Member> subSet(Set<Member> set1, Collection<Member> c) {
      if (Util.isEmpty(set1) || Util.isEmpty(c)) {
        // Returns set1 itself, not a new set, when either side is empty.
        return set1;
      }
      return Util.subSet(set1, Util.getHashSet(c.toArray(new Member[0])));
    }

    private static Set<String> subSetIds(Set<String> set1, Collection<String> c) {
      if (Util.isEmpty(set1) || Util.isEmpty(c)) {
        return set1;
      }
      return Util.subSet(set1, Util.getHashSet(c.toArray(new String[0])));
    }
  }

  /**
   * @param ws
   * @param pageSize
   * @return members set that never contains the administrators
   */
  public Set<Member> getMemberSet(Workspace ws, int pageSize) {
    return CSMembersUtil.getMemberSet(ws, pageSize);
  }

  /**
   * @param ws
   * @return count of members that doesn't contain EVER the admin of the WS
   */
  public int getMemberCount(Workspace ws) {
    return CSMembersUtil.getMemberCount(ws);
  }

  /**
   * @param ws
   * @return count of leaders and members
   */
  public int getAllMemberCount(Workspace ws) {
    return CSMembersUtil.getAllMemberCount(ws);
  }

  /**
   * @param ws
   * @return set of enabled leaders
   */
  public Set<Member> getLeaderSet(Workspace ws) {
    return CSMembersUtil.getLeaderSet(ws);
  }

  /**
   * @param ws
   * @return count of enabled leaders
   */
  public int getLeaderCount(Workspace ws) {
    return CSMembersUtil.getLeaderCount(ws);
  }

  /**
   * @param ws
   * @param pageSize
   * @return set of guest accounts of the WS
   */
  public Set<Member> getGuestSet(Workspace ws, int pageSize) {
    return CSMembersUtil.getGuestSet(ws, pageSize);
  }

  /**
   * @param ws
   * @return count of guest accounts of the WS
   */
  public int getGuestCount(Workspace ws) {
    return CSMembersUtil.getGuestCount(ws);
  }

  /*
   * *********************************************************************************
   * [cs] groups related actions
   * *********************************************************************************
   */

  /**
   * @param ws
   * @param member
   * @return the groups of <code>ws</code> that <code>member</code> can read
   */
  public Collection<Group> getWorkspaceGroups(Workspace ws, Member member) {
    if (ws == null) {
      return Collections.emptyList();
    }
    Set<Group> res = new HashSet<>();
    res.addAll(ws.getGroupSet());
    Iterator<Group> gIt = res.iterator();
    while (gIt.hasNext()) {
      Group g = gIt.next();
      if (!g.canBeReadBy(member)) {
        gIt.remove();
      }
    }
    return res;
  }

  /* *********************************************************************************
   * CS Info/Settings Service
   * *********************************************************************************
   */

  /**
   * Returns the header settings of the space, parsed from their JSON form
   *
   * @param cs
   * @return
   */
  public CsHeaderSettings getHeaderSettings(CollaborativeSpace cs) {
    return cs == null ? null : getHeaderSettings(cs.getHeaderSettings());
  }

  /**
   * Parse the given JSON settings; returns default settings if the input is empty or cannot be parsed
   *
   * @param json
   * @return
   */
  public CsHeaderSettings getHeaderSettings(String json) {
    CsHeaderSettings settings = new CsHeaderSettings();
    // Empty input and unreadable JSON both give default settings; Jackson's parse errors are
    // IOExceptions, so malformed input lands in the catch.
    if (Util.isEmpty(json)) {
      return settings;
    }
    ObjectMapper mapper = new ObjectMapper();
    try {
      settings = mapper.readValue(json, CsHeaderSettings.class);
    } catch (IOException e) {
      LOGGER.error(
          MessageFormat.format("Could not parse headerSettings to JSON for input String: {0}: {1}", json, e.getMessage()),
          e);
    }

    return settings;
  }

  /**
   * Returns the CS header image path
   *
   * @param cs
   * @return
   */
  public String getHeaderImage(CollaborativeSpace cs) {
    if (cs == null) {
      return null;
    }
    return getHeaderImage(cs, true);
  }

  /**
   * Returns the path of the mirrored CS header image if it exists, else the CS header if
   * <code>fallbackToHeader</code> is set
   *
   * @param cs
   * @param fallbackToHeader
   * @return
   */
  public String getHeaderImage(CollaborativeSpace cs, boolean fallbackToHeader) {
    if (cs == null) {
      return null;
    }

    String dataImage = (String) cs.getExtraInfo(CSManager.CS_HEADER_IMAGE_EXTRA_INFO);
    if (Util.notEmpty(dataImage)) {
      File file = new File(CHANNEL.getRealPath(dataImage));
      // The stored path is used only while the file exists and is readable. Otherwise the space
      // header or null is returned.
      if (file != null && file.isFile() && file.canRead()) {
        return dataImage;
      }
    }

    return fallbackToHeader ? cs.getHeader() : null;
  }

  /**
   * Returns the uploaded header image files of a space
   *
   * @param cs
   * @return
   */
  List<File> getUploadHeaders(CollaborativeSpace cs) {
    if (cs == null) {
      return null;
    }
    String uploadPath = CHANNEL.getUploadPath("csp/headers");
    // Only list the header png files of this space
    FileFilter filter = new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        // Matches the names written by saveHeaderImage: "<space id>_header_v<millis>.png".
        if (pathname.isFile()
            && pathname.getName().startsWith(cs.getId() + "_header_v")
            && pathname.getName().endsWith(".png")) {
          return true;
        }
        return false;
      }
    };
    ArrayList<File> list = Util.getArrayList(new File(uploadPath).listFiles(filter));
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("getUploadHeaders: found following header(s) ''{0}'' (count={1}) for space {2}",
          Util.join(list, ", "), Util.getSize(list), JcmsUtil.dataToString(cs)));
    }

    return list;
  }

  /**
   * Remove the header file if found in FS
   *
   * @param cs
   */
  public void deleteHeaderImage(CollaborativeSpace cs) {
    if (cs == null) {
      return;
    }
    String dataFilename = getHeaderImage(cs, false);
    if (Util.isEmpty(dataFilename)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("deleteHeaderImage: no mirrored header file to delete for : {0}",
            JcmsUtil.dataToString(cs)));

      }
      return;
    }

    String realPath = CHANNEL.getRealPath(dataFilename);

    boolean fileDeleted = new File(realPath).delete();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format(
          "deleteHeaderImage: deletion of mirrored header file ({1}) for {0} successfull? {2}", JcmsUtil.dataToString(cs),
          dataFilename, fileDeleted));
    }
    // The index entry and the extra info are cleared only when the file was really deleted, so a
    // failed deletion keeps the space pointing at the old file.
    if (fileDeleted) {
      getFileIndexListener().remove(cs, dataFilename);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format("deleteHeaderImage: remove header ({1}) from fileIndexListener for : {0}",
            JcmsUtil.dataToString(cs), dataFilename));
      }
      cs.removeExtraInfo(CS_HEADER_IMAGE_EXTRA_INFO);
    }
  }

  /**
   * Copies the given temporary header file into the upload directory of the space headers, replacing the previous
   * mirrored header, records its path on the space and deletes the temporary file.
   *
   * @param cs
   * @param temp
   */
  void saveHeaderImage(CollaborativeSpace cs, File temp) {
    if (temp == null || cs == null) {
      return;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("saveHeaderImage: temporary mirrored header file: " + temp);
    }
    String uploadPath = CHANNEL.getUploadPath("csp/headers");
    new File(uploadPath).mkdirs();

    String filename = MessageFormat.format("{0}_header_v", cs.getId());
    // String.valueOf keeps the timestamp digits plain, whereas passing the long to MessageFormat
    // would add locale grouping separators. Space id "x1" at 1234 ms gives "x1_header_v1234.png".
    String ext = MessageFormat.format("{0}{1}{2}", filename, String.valueOf(System.currentTimeMillis()), ".png");
    String dataFilename = uploadPath + File.separator + ext;
    File f = new File(dataFilename);
    // The previous mirrored header is deleted before the copy, so a failed copy leaves the space
    // without a mirrored header until the next save.
    deleteHeaderImage(cs);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format(
          "saveHeaderImage: mirrored header file will be saved (moved from {0}) to: {1} for space {2}", temp, f,
          JcmsUtil.dataToString(cs)));
    }
    if (temp.isFile() && temp.canWrite() && new File(uploadPath).canWrite()) {
      try {
        IOUtil.copyFile(temp, f);
        LOGGER.debug(MessageFormat.format("saveHeaderImage: mirrored header file has been saved to: {0} for space {1}", f,
            JcmsUtil.dataToString(cs)));
        if (f.exists()) {
          // The path is stored relative to the webapp because getHeaderImage and deleteHeaderImage
          // resolve it through getRealPath.
          cs.setExtraInfo(CS_HEADER_IMAGE_EXTRA_INFO, CHANNEL.getRelativePath(f));
        } else {
          LOGGER
              .debug(MessageFormat
                  .format(
                  "saveHeaderImage: copyFile operation of mirrored header file from {0} to {1} failed for space {2}",
                  temp, f, JcmsUtil.dataToString(cs)));
        }
      } catch (IOException e) {
        LOGGER.error(MessageFormat.format(
            "Could not copy header file from {0} to {1} failed for space {2}", temp, f, JcmsUtil.dataToString(cs)));
      }
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(MessageFormat.format(
            "saveHeaderImage: could not save (no write rights?) mirrored header file to: {0} for space {1}", f,
            JcmsUtil.dataToString(cs)));
      }
    }
    // The temporary file is deleted whether or not the copy succeeded.
    temp.delete();
  }

  /**
   * Re-syncs the rights of the mirrored header file with the rights of the space
   *
   * @param cs
   */
  void updateHeaderImageRights(CollaborativeSpace cs) {
    if (cs == null) {
      return;
    }
    String dataFilename = getHeaderImage(cs, false);
    if (Util.isEmpty(dataFilename)) {
      return;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(MessageFormat.format("updateHeaderImageRights: sync mirrored header file rights with rights of: {0}",
          JcmsUtil.dataToString(cs)));
    }
    getFileIndexListener().add(dataFilename, cs);
  }

  /* *********************************************************************************
   * CS Services Service
   * *********************************************************************************
   */
  public void removeService(final CollaborativeSpace cs, PortalElement service, Member member) {
    PortalElement[] services = cs.getApplications();
    if (services == null) {
      return;
    }
    int idx = -1;
    // Services are matched by identity, not equals. Only the first occurrence is removed, and an
    // unknown service leaves the space unchanged.
    for (int i = 0; i < services.length; i++) {
      if (service == services[i]) {
        idx = i;
        break;
      }
    }
    if (idx == -1) {
      return;
    }

    PortalElement[] serviceArray = Util.removeArray(services, idx);
    CollaborativeSpace writableCs = (CollaborativeSpace) cs.getUpdateInstance();
    writableCs.setApplications(serviceArray);
    writableCs.performUpdate(member);
  }

  public void addService(final CollaborativeSpace cs, PortalElement service, Member member) {
    PortalElement[] services = cs.getApplications();
    List<PortalElement> serviceList;
    if (Util.isEmpty(services)) {
      serviceList = new ArrayList<>();
    } else {
      serviceList = new ArrayList<>(Arrays.asList(services));
    }
    serviceList.add(service);

    CollaborativeSpace writableCs = (CollaborativeSpace) cs.getUpdateInstance();
    writableCs.setApplications(serviceList.toArray(new PortalElement[0]));
    // The added service is passed in the update context under CTX_ADDED_SERVICE.
    HashMap<String, Object> ctx = Util.getHashMap(CTX_ADDED_SERVICE, service);
    writableCs.performUpdate(member, ctx);

    // Auto enable types
    try {
      autoEnableTypes(cs, service);
    } catch (Exception e) {
      LOGGER.warn("Failed to enable types on collaborativeSpace", e);
    }
  }

  /**
   * Enable on the space's workspace the types configured for the given service
   *
   * @param cs
   * @param service
   * @throws Exception
   */
  private void autoEnableTypes(CollaborativeSpace cs, PortalElement service) throws Exception {
    if (cs == null) {
      return;
    }
    if (service == null) {
      return;
    }

    // The property key is the prefix followed by the simple class name of the service. Its value
    // lists "className[/workflowId]" entries separated by spaces. For example,
    // "generated.Article/wf1 generated.Event" enables Article with workflow wf1 and Event with the
    // default workflow.
    String propPrefix = AUTO_ENABLE_TYPE_PROP_PREFIX + service.getClass().getSimpleName();
    String typeProperties = CHANNEL.getProperty(propPrefix);
    if (Util.isEmpty(typeProperties)) {
      return;
    }
    String[] typeParts = Util.split(typeProperties, " ");

    Map<Class<?>, Workflow> typeToWorkflowMap = new HashMap<>();
    WorkflowManager wfMgr = WorkflowManager.getInstance();
    for (String type : typeParts) {
      String[] typeWfParts = Util.split(type, TYPE_WORKFLOW_SEPARATOR);
      String className = typeWfParts[0];
      Workflow w = wfMgr.getWorkflow(Util.getSize(typeWfParts) > 1 ? typeWfParts[1] : WorkflowManager.DEFAULT_WORKFLOW.getId());
      Class<?> c = null;
      try {
        c = CHANNEL.getClass(className);
      } catch (ClassNotFoundException e) {}
      if (isValidClassWorkflowCombination(cs, c, w)) {
        typeToWorkflowMap.put(c, w);
      }
    }

    if (!Util.notEmpty(typeToWorkflowMap)) {
      return;
    }

    Workspace writableWs = (Workspace) cs.getWorkspace().getUpdateInstance();

    for (Class<?> c : typeToWorkflowMap.keySet()) {
      writableWs.setTypeWorkflow(c, typeToWorkflowMap.get(c));
    }

    // The workspace is updated as the channel's default admin, and a refused update is only logged
    // at debug level.
    ControllerStatus status = writableWs.checkAndPerformUpdate(CHANNEL.getDefaultAdmin(),
        Util.getHashMap(CTX_ENABLED_TYPES, typeToWorkflowMap));
    if (status.hasFailed()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Cannot update workspace : " + status.getMessage(CHANNEL.getDefaultLanguage()));
      }
    }

  }

  /**
   * Tells if the class exists and is not yet enabled on the workspace of the space
   *
   * @param cs
   * @param c
   * @param w
   * @return true if class/workflow can be linked
   */
  @SuppressWarnings("unchecked")
  private boolean isValidClassWorkflowCombination(CollaborativeSpace cs, Class<?> c, Workflow w) {
    if (w == null) {
      w = WorkflowManager.DEFAULT_WORKFLOW;
    }
    if (c == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Class doesn't exist " + c);
      }
      return false;
    }

    HashMap<Class<?>, Workflow> wMap = (HashMap<Class<?>, Workflow>) cs.getWorkspace().getTypeMap();
    // Types already enabled on the workspace keep their current workflow.
    if (wMap != null && wMap.containsKey(c)) {
      return false;
    }
    return true;
  }

  protected static FileIndexListener getFileIndexListener() {
    // Returns the first registered store listener that is a FileIndexListener, or null when there
    // is none.
    Set<?> l = CHANNEL.getStoreListenerSet();
    Set<?> csListeners = l.stream().filter(FileIndexListener.class::isInstance).collect(Collectors.toSet());
    return (FileIndexListener) Util.getFirst(csListeners);
  }

  void initCSHeaderAfterStoreLoad(CollaborativeSpace cs) {
    // After the store is loaded, the first upload header listed becomes the space's mirrored
    // header path.
    List<File> headers = getUploadHeaders(cs);
    if (Util.notEmpty(headers)) {
      File first = Util.getFirst(headers);
      cs.setExtraInfo(CSManager.CS_HEADER_IMAGE_EXTRA_INFO, CHANNEL.getRelativePath(first));
    }
  }
}
