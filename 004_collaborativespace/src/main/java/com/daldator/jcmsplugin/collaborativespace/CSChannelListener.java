/*
 * Sets up and migrates the collaborative space plugin's data once the store has loaded, and only
 * on the main leader node. initAfterStoreLoad runs five steps in order. It creates the model
 * workspace, categories, groups, follower notification, shared search portlet and model
 * CollaborativeSpace portal. It applies a one-time update to old spaces and portlet abilities. It
 * moves CSRequest and CSSignupRequest items from a configured old pstatus to their workflow's init
 * pstatus, then has CSManager set up each space's header. Repeated startups skip the first two
 * steps because of channel properties saved when each step finishes; every change is saved through
 * performCreate or performUpdate on an update copy.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Notification;
import com.daldator.jcms.NotificationCriteria;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.CollaborativeSpaceJPortalResolver;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;
import generated.CSRequest;
import generated.CSSignupRequest;
import generated.CollaborativeSpace;
import generated.Media;
import generated.PortletJsp;
import generated.PortletMyCollaborativeSpaces;
import generated.PortletQueryForeach;
import generated.PortletQueryForeachDetail;
import generated.PortletSearch;
import generated.PortletSelection;
import generated.PortletWorkflow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This ChannelListener is responsible for
 * <ul>
 * <li>Creation of minimal CollaborativeSpace data model</li>
 * <li>Update and migration of existing CollaborativeSpace data</li>
 * </ul>
 */
public class CSChannelListener extends ChannelListener {

  /**
   * Channel property set to "true" when updateOldData finishes; it is read with a default of
   * false, so a store without it runs the update once.
   */
  private static final String OLD_DATA_PROCESSED_PROP        = "jcmsplugin.collaborativespace.old-data-processed";

  /**
   * Ability given to most created portlets by the four-argument createPortlet, and the replacement
   * for "portlet.ability.collab.sidebar" in updatePortletAbilities.
   */
  private static final String ABILITY_DASHBOARD              = "portlet.ability.jcmsplugin.collaborativespace.dashboard";

  /**
   * Ability given to the full calendar portlet, and the replacement for
   * "portlet.ability.collab.apps" in updatePortletAbilities.
   */
  private static final String ABILITY_APPLICATION            = "portlet.ability.jcmsplugin.collaborativespace.application";


  // Workspace used as a Model for CollaborativeSpace
  public static final String  VID_DEFAULT_MODEL_WS           = "$id.jcmsplugin.collaborativespace.data.model.ws";

  // Reference to PortletSearch, shared by all CS
  private static final String VID_PORTLET_SEARCH_HEADER      = "$id.jcmsplugin.collaborativespace.data.portlet.search";

  private static final Logger logger                         = Logger.getLogger(CSChannelListener.class);

  /**
   * Channel captured when the listener is built; every method reads properties and data and saves
   * them through this instance.
   */
  Channel                     channel                        = Channel.getChannel();

  /*
   * ============================================
   * Data initialization
   * ============================================
   */

  @Override
  public void initAfterStoreLoad() throws Exception {

    // Other nodes return here, so creation and migration run only on the main leader.
    if (!channel.isMainLeader()) {
      return;
    }
    // Creation comes before the old-data update, so the new model portal, whose theme is
    // "cs-grey", is skipped by updateOldCollaborativeSpace because its theme is not empty.
    createCollaborativeSpaceData();
    updateOldData();
    migrateCSRequestSubmitPStatus();
    migrateCSSignupRequestSubmitPStatus();
    // Runs last so the header setup sees spaces already created or updated by the steps above.
    initAllCSHeaderImage();
  }

  private void initAllCSHeaderImage() {
    Set<CollaborativeSpace> colset = channel.getAllDataSet(CollaborativeSpace.class);

    if (Util.notEmpty(colset)) {
      // Hands each space to the CSManager singleton, one call per space.
      colset.stream().forEach(c -> CSManager.getInstance().initCSHeaderAfterStoreLoad(c));
    }
  }

  /**
   * Moves CSRequest still in the old submitted pstatus to the init pstatus
   * of the CSRequest workflow.
   */
  private void migrateCSRequestSubmitPStatus() {

    // No CSRequest at all means nothing to migrate.
    TreeSet<CSRequest> allCSRequest = channel.getDataSet(CSRequest.class);
    if (Util.isEmpty(allCSRequest)) {
      return;
    }

    // Old pstatus comes from a channel property, with -200 when it is absent.
    final int oldSubmittedPStatus = channel.getIntegerProperty("jcmsplugin.collaborativespace.csrequest.submited.old-wf-state", -200);

    // Workflow is looked up by the id "wfcsrequest"; a missing workflow or init state only logs a
    // warning, so startup goes on without migrating.
    Workflow csReqWorkflow = WorkflowManager.getInstance().getWorkflow("wfcsrequest");
    if (csReqWorkflow == null) {
      logger.warn("Cannot process CSRequest pstatus migration: CSRequest workflow not found.");
      return;
    }
    WFState wfInit = csReqWorkflow.getInitState();
    if (wfInit == null) {
      logger.warn("Cannot process CSRequest pstatus migration: CSRequest workflow initState not found by name: wfcsrequest");
      return;
    }

    final int newInitPStatus = wfInit.getPstatus();
    // Example: if the property is absent (-200) and the init state's pstatus is also -200, items
    // are already in place and the loop is skipped.
    if (oldSubmittedPStatus == newInitPStatus) {
      return;
    }

    // Selection runs on a new TreeSet copy of the store set and keeps only requests whose pstatus
    // equals the old value.
    Collection<CSRequest> submittedCSReq = JcmsUtil.applyDataSelector(new TreeSet<CSRequest>(allCSRequest), new DataSelector() {
      @Override
      public boolean isSelected(Data data) {
        return ((CSRequest) data).getPstatus() == oldSubmittedPStatus;
      }
    });
    if (Util.isEmpty(submittedCSReq)) {
      return;
    }

    // Same attribute map is passed to every performUpdate below, marking each write as a batch
    // operation and setting the follower-notify flag to FALSE.
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("isBatchOperation", Boolean.TRUE);
    attributes.put("publication-follower.notify", Boolean.FALSE);

    for (CSRequest csRequest : submittedCSReq) {
      // Store objects are not edited in place: an update copy gets the new pstatus and is saved
      // with performUpdate, with a null member.
      CSRequest copy = (CSRequest) csRequest.getUpdateInstance();
      copy.setPstatus(newInitPStatus);
      copy.performUpdate(null, attributes);
      // Logs the original object, giving both the old and new pstatus for each migrated request.
      logger.info(MessageFormat.format("CSRequest submitted pstatus has been migrated from {0} to {1} for: {2}", oldSubmittedPStatus, newInitPStatus, csRequest.toFullString()));
    }
  }

  /**
   * Moves CSSignupRequest still in the old submitted pstatus to the init pstatus
   * of the CSSignupRequest workflow.
   */
  private void migrateCSSignupRequestSubmitPStatus() {

    // Same steps as the CSRequest migration, using its own property key and the "wfcssignup"
    // workflow, which createWorkspace also binds to CSSignupRequest.
    TreeSet<CSSignupRequest> allCSSignupRequest = channel.getDataSet(CSSignupRequest.class);
    if (Util.isEmpty(allCSSignupRequest)) {
      return;
    }

    final int oldSubmittedPStatus = channel.getIntegerProperty("jcmsplugin.collaborativespace.cssignuprequest.submited.old-wf-state", -200);

    Workflow signupReqWorkflow = WorkflowManager.getInstance().getWorkflow("wfcssignup");
    if (signupReqWorkflow == null) {
      logger.warn("Cannot process CSSignupRequest pstatus migration: CSSignupRequest workflow not found by name: wfcssignup");
      return;
    }
    WFState wfInit = signupReqWorkflow.getInitState();
    if (wfInit == null) {
      logger.warn("Cannot process CSSignupRequest pstatus migration: CSSignupRequest workflow initState not found.");
      return;
    }

    final int newInitPStatus = wfInit.getPstatus();
    if (oldSubmittedPStatus == newInitPStatus) {
      return;
    }

    // Keeps only signup requests whose pstatus equals the configured old value.
    Collection<CSSignupRequest> submittedCSReq = JcmsUtil.applyDataSelector(new TreeSet<CSSignupRequest>(allCSSignupRequest), new DataSelector() {
      @Override
      public boolean isSelected(Data data) {
        return (((CSSignupRequest) data)).getPstatus() == oldSubmittedPStatus;
      }
    });
    if (Util.isEmpty(submittedCSReq)) {
      return;
    }

    Map<String, Object> attributes = new HashMap<>();
    attributes.put("isBatchOperation", Boolean.TRUE);
    attributes.put("publication-follower.notify", Boolean.FALSE);

    // Each selected request is saved through an update copy with the init pstatus and the shared
    // batch attributes.
    for (CSSignupRequest cssignupRequest : submittedCSReq) {
      CSSignupRequest copy = (CSSignupRequest) cssignupRequest.getUpdateInstance();
      copy.setPstatus(newInitPStatus);
      copy.performUpdate(null, attributes);
      logger.info(MessageFormat.format("CSSignupRequest submitted pstatus has been migrated from {0} to {1} for: {2}", oldSubmittedPStatus, newInitPStatus, cssignupRequest.toFullString()));
    }
  }

  /**
   * No resources to release when the channel finalizes.
   */
  @Override
  public void handleFinalize() {
  }

  /**
   * Nothing is needed before the store loads; all work waits for initAfterStoreLoad.
   */
  @Override
  public void initBeforeStoreLoad() throws Exception {
  }

  /*
   * ============================================
   * Data Creation
   * ============================================
   */

  /**
   * Creates CollaborativeSpace datas only if they do not already exist.
   */
  private void createCollaborativeSpaceData() {
    // Existence of the model workspace is the only marker: once it is found, nothing is created
    // again. If it is missing, a complete new set is created.
    if (checkCollaborativeSpaceData()) {
      return;
    }

    // On a read-only store it warns and returns without saving properties, so creation is tried
    // again at the next startup.
    if (!channel.isDataWriteEnabled()) {
      logger.warn(JcmsUtil.glp(channel.getLanguage(), "channel.data-write.status"));
      logger.warn("Cannot generate CollaborativeSpace Datas, CSP plugin might not work correctly");
      return;
    }

    channel.appendMilestone("Collaborative Space - Create data - begin");

    // Admin Member used to create datas
    Member admin = channel.getDefaultAdmin();

    // Authorized Member
    TreeSet<Member> mbrSet = new TreeSet<Member>();
    // Default admin is the only authorized member of the model category and the model portal.
    mbrSet.add(admin);

    // Same single category is wrapped in a HashSet and a TreeSet because the workspace, portal and
    // group setters below take these two collection types.
    Category cat = createCategories(admin, mbrSet);
    HashSet<Category> catSet = Util.getHashSet(cat);
    TreeSet<Category> categorySet = Util.getTreeSet(cat);

    Workspace ws = createWorkspace(admin, catSet);
    createGroups(admin, ws, catSet, categorySet);
    Group follower = createFollowersGroup(admin, ws);
    // Search portlet is created but not placed in the portal's children; only its id is kept,
    // under VID_PORTLET_SEARCH_HEADER.
    PortalElement searchPE = createPortletSearch(admin, ws);

    createPortalAndPortlets(admin, ws, catSet, mbrSet, follower);

    // Both ids are saved only after every object exists; checkCollaborativeSpaceData looks up the
    // workspace through the same key.
    JProperties props = new JProperties();
    props.put(VID_DEFAULT_MODEL_WS, ws.getId());
    props.put(VID_PORTLET_SEARCH_HEADER, searchPE.getId());
    channel.updateAndSaveProperties(props);

    channel.appendMilestone("Collaborative Space - Create data - end");
  }

  /**
   * Checks if the minimal data already exists.
   * 
   * @return true if the data exist.
   */
  private boolean checkCollaborativeSpaceData() {
    // Looks up the workspace by the virtual id key written at the end of
    // createCollaborativeSpaceData.
    return channel.getWorkspace(VID_DEFAULT_MODEL_WS) != null;
  }

  /**
   * Creates a parent category under the root category, then the model category beneath it, and
   * returns the child. Only the child is restricted to mbrSet.
   */
  private Category createCategories(Member admin, TreeSet<Member> mbrSet) {
    String fieldPrefix = "data.$id.jcmsplugin.collaborativespace.data";
    Category parent = new Category();
    parent.setName(JcmsUtil.glpd(fieldPrefix + ".cat"));
    parent.setNameML(buildI8NMap(fieldPrefix + ".cat"));
    parent.setParent(channel.getRootCategory());
    parent.setAuthor(admin);
    parent.performCreate(admin);

    Category cat = new Category();
    cat.setName(JcmsUtil.glpd(fieldPrefix + ".model.cat"));
    cat.setNameML(buildI8NMap(fieldPrefix + ".model.cat"));
    cat.setParent(parent);
    cat.setAuthor(admin);
    cat.setAuthorizedMemberSet(mbrSet);
    cat.performCreate(admin);
    return cat;
  }

  /**
   * Builds the model workspace (setModel(true)) with the admin as its only administrator and the
   * model category as its category set.
   */
  protected Workspace createWorkspace(Member admin, HashSet<Category> catSet) {
    ArrayList<Member> admins = new ArrayList<Member>();
    admins.add(admin);
    String fieldPrefix = "data." + VID_DEFAULT_MODEL_WS;

    Workspace ws = new Workspace();
    ws.setTitle(JcmsUtil.glpd(fieldPrefix));
    ws.setTitleML(buildI8NMap(fieldPrefix));
    ws.setCatSet(catSet);
    ws.setModel(true);
    ws.setAdministrators(admins);

    // Bind all Content classes
    List<Class<? extends Data>> classes = new ArrayList<>();
    // Every subtype of Content, UserContent and PortalElement gets the default workflow.
    classes.addAll(channel.getSubTypeList(Content.class));
    classes.addAll(channel.getSubTypeList(UserContent.class));
    classes.addAll(channel.getSubTypeList(PortalElement.class));
    for (Class<? extends Data> c : classes) {
      ws.setTypeWorkflow(c, WorkflowManager.DEFAULT_WORKFLOW);
    }

    // Bind FileDocument
    ws.setTypeWorkflow(FileDocument.class, FileDocument.getDefaultWorkflow());
    ws.setTypeWorkflow(Media.class, FileDocument.getDefaultWorkflow());

    // Bind CSSignupRequest
    ws.setTypeWorkflow(CSSignupRequest.class, WorkflowManager.getInstance().getWorkflow("wfcssignup"));

    ws.setExtraDataMap(Util.getHashMap(ws.getNewDefaultExtraDataMap(true)));
    // Saved here so later objects can refer to the workspace and read its id.
    ws.performCreate(admin);

    return ws;
  }

  /**
   * Creates two groups with no workspace (reader and writer), then two model groups tied to the
   * workspace, each one a child of the matching group.
   */
  private void createGroups(Member admin, Workspace ws, HashSet<Category> catSet, TreeSet<Category> categorySet) {
    String fieldPrefix = "data.$id.jcmsplugin.collaborativespace.data";

    // Create Groups reader/writer
    Group grp = new Group();
    grp.setName(JcmsUtil.glpd(fieldPrefix + ".group.reader"));
    grp.setNameML(buildI8NMap(fieldPrefix + ".group.reader"));
    grp.setUseCategorySet(new TreeSet<Category>());
    grp.performCreate(admin);

    Group grpWriter = new Group();
    grpWriter.setName(JcmsUtil.glpd(fieldPrefix + ".group.writer"));
    grpWriter.setNameML(buildI8NMap(fieldPrefix + ".group.writer"));
    grpWriter.setUseCategorySet(new TreeSet<Category>());
    grpWriter.performCreate(admin);

    // Create Model Groups reader/writer
    Map<String, DataRight> dataRightMap = new HashMap<String, DataRight>();
    // Rights are keyed by class name: one category right built from the model category set, plus
    // the content right below.
    dataRightMap.put(Category.class.getName(), channel.getCategoryRight(catSet, 0, true));

    // Right for type bound to Content
    DataRight contentRight = channel.getDataRight(true, false, false, true);
    List<Class<? extends Data>> cTypes = channel.getSubTypeList(Content.class);
    for (Class<? extends Data> cType : cTypes) {
      dataRightMap.put(cType.getName(), contentRight);
    }

    // Model reader group gets no rights map and an empty category set; only the writer group
    // receives dataRightMap and the model category.
    Group modelReaderGroup = new Group();
    modelReaderGroup.setName(JcmsUtil.glpd(fieldPrefix + ".model.group.reader"));
    modelReaderGroup.setNameML(buildI8NMap(fieldPrefix + ".model.group.reader"));
    modelReaderGroup.setWorkspace(ws);
    modelReaderGroup.setUseCategorySet(new TreeSet<Category>());
    // Workspace : Members of the sub GroupSet inherits from 'reader' group
    modelReaderGroup.addParent(grp);
    modelReaderGroup.performCreate(admin);

    Group modelWriterGroup = new Group();
    modelWriterGroup.setName(JcmsUtil.glpd(fieldPrefix + ".model.group.writer"));
    modelWriterGroup.setNameML(buildI8NMap(fieldPrefix + ".model.group.writer"));
    modelWriterGroup.setWorkspace(ws);
    modelWriterGroup.setUseCategorySet(categorySet);
    modelWriterGroup.setRightFromClassMap(dataRightMap);
    // Workspace : Members of the sub GroupSet inherits from 'writer' group
    modelWriterGroup.addParent(grpWriter);
    modelWriterGroup.performCreate(admin);
  }

  /**
   * Create a group with a periodic notification.
   *
   * @param admin
   * @param ws
   * @return the created group
   */
  private Group createFollowersGroup(Member admin, Workspace ws) {
    // Creates a workspace group whose notification watches Content in this workspace.
    String fieldPrefix = "data.$id.jcmsplugin.collaborativespace.data";

    Group follower = new Group();
    follower.setName(JcmsUtil.glpd(fieldPrefix + ".model.group.follower"));
    follower.setNameML(buildI8NMap(fieldPrefix + ".model.group.follower"));
    follower.setWorkspace(ws);
    follower.setUseCategorySet(new TreeSet<Category>());

    NotificationCriteria criteria = new NotificationCriteria();
    criteria.setPeriodType(5);
    criteria.setMutationType(0);
    // Query uses the workspace id, so the workspace must already be saved.
    criteria.setQuery("types=com.daldator.jcms.Content&wrkspc=" + ws.getId());
    // Each object is saved before the next one refers to it: first the criteria, then the
    // notification holding it, then the group holding the notification.
    criteria.performCreate(admin);

    final Notification n = new Notification();
    n.addCriteria(criteria);
    n.performCreate(admin);

    follower.setNotification(n);
    follower.performCreate(admin);

    return follower;
  }

  /**
   * Creates the portlets first, then the model portal that holds them as children, then resolves
   * its JPortal.
   */
  private void createPortalAndPortlets(Member admin, Workspace ws, HashSet<Category> catSet, TreeSet<Member> mbrSet, Group follower) {
    // Create important portlets
    PortalElement dashboard = createDashboard(admin, ws);
    // Small calendar, event schedule and hierarchical spaces portlets are created in the workspace
    // but are not among the portal's children.
    createPortletCalendarSmall(admin, ws);
    PortalElement glossary = createPortletGlossary(admin, ws);
    PortalElement faq = createPortletFaq(admin, ws);
    PortalElement workflow = createPortletWorkflow(admin, ws);
    PortalElement latest = createPortletLatestContents(admin, ws);
    PortalElement latestDoc = createPortletLatestDocuments(admin, ws);
    PortalElement diary = createPortletCalendarDiary(admin, ws);
    createPortletEventSchedule(admin, ws);
    PortalElement introduction = createPortletIntroduction(admin, ws);
    createPortletHierarchicalSpaces(admin, ws);
    // Calendar creators return null when the calendar class is unavailable or creation fails.
    PortalElement full = createPortletCalendarFull(admin, ws);

    // Create main portal
    CollaborativeSpace portal = new CollaborativeSpace();
    portal.setTitle(JcmsUtil.glpd("data.$id.jcmsplugin.collaborativespace.data.model.portal"));
    portal.setTitleML(buildI8NMap("data.$id.jcmsplugin.collaborativespace.data.model.portal"));
    portal.setDescription(JcmsUtil.glpd("data.$id.jcmsplugin.collaborativespace.data.model.portal.desc"));
    portal.setDescriptionML(buildI8NMap("data.$id.jcmsplugin.collaborativespace.data.model.portal.desc"));
    portal.setAuthor(admin);
    portal.setCategorySet(catSet);
    portal.setWorkspace(ws);
    portal.setAccessPolicy("public");
    portal.setSignupPolicy("free");
    portal.setWidth("100%");
    portal.setAuthorizedMemberSet(mbrSet);
    // Portal set up as a public space with free signup, no sidebar, a three-column dashboard, the
    // "cs-grey" theme and a fixed header image.
    portal.setTemplates(new String[] { "box.default", "query.default" });
    portal.setLayout("sidebar-none");
    portal.setDashboardColumnCount(3);
    portal.setTheme("cs-grey");
    portal.setHeader("plugins/CollaborativeSpacePlugin/images/header/header-3.png");

    // Both arrays hold nine entries and pair up by index: dashboard goes to "fulldisplay";
    // introduction, glossary and faq to "apps1"; diary and workflow to "apps2"; latest contents
    // and documents to "apps3"; full calendar to "apps".
    PortalElement[] portletArray = { dashboard, introduction, glossary, faq, diary, workflow, latest, latestDoc, full };

    // binding zone of each child, in the same order as the children
    String[] bindingZones = { "fulldisplay", "apps1", "apps1", "apps1", "apps2", "apps2", "apps3", "apps3", "apps" };
    portal.setChildren(portletArray);
    portal.setChildrenBindings(bindingZones);
    portal.setFollowersGroup(follower);

    // Portal is saved before the resolver runs on it.
    portal.performCreate(admin);

    // Create JPortal
    new CollaborativeSpaceJPortalResolver(portal).resolve();
  }

  /**
   * Shared Portlet search for Small CollaborativeSpace Header
   * 
   * @param admin
   * @param ws
   */
  private PortalElement createPortletSearch(Member admin, Workspace ws) {
    // Search across Content, narrowed to the current workspace, with instant search enabled.
    PortletSearch search = new PortletSearch();
    search.setRefineQueries("CurrentWS");
    search.setQuery("types=com.daldator.jcms.Content");
    search.setInstantSearch(true);
    String[] templates = { "box.jcmsplugin.collaborativespace.search-header" };
    // Calls the seven-argument createPortlet with null abilities and null skin, so neither is set
    // on this portlet.
    createPortlet(search, admin, ws, "internal.search", null, templates, null);
    return search;
  }

  private PortalElement createDashboard(Member admin, Workspace ws) {
    // Dashboard is a PortletSelection with its own template and no abilities or skin.
    PortletSelection dashboard = new PortletSelection();
    String[] templates = { "box.jcmsplugin.collaborativespace.dashboard" };
    createPortlet(dashboard, admin, ws, "internal.dashboard", null, templates, null);
    return dashboard;
  }

  private PortalElement createPortletWorkflow(Member admin, Workspace ws) {
    PortletWorkflow p = new PortletWorkflow();
    // Uses the default chain: dashboard ability, box and full templates, and the
    // "collaborativeSpace.default" skin.
    createPortlet(p, admin, ws, "service.workflow");
    return p;
  }

  private PortalElement createPortletLatestContents(Member admin, Workspace ws) {
    // Lists Content in the current workspace; latest documents below does the same for
    // FileDocument.
    PortletQueryForeach portlet = new PortletQueryForeach();
    portlet.setRefineQueries("CurrentWS");
    portlet.setQueries(new String[] { "types=com.daldator.jcms.Content" });
    createPortlet(portlet, admin, ws, "service.latest-contents");
    return portlet;
  }

  private PortalElement createPortletLatestDocuments(Member admin, Workspace ws) {
    PortletQueryForeach portlet = new PortletQueryForeach();
    portlet.setRefineQueries("CurrentWS");
    portlet.setQueries(new String[] { "types=com.daldator.jcms.FileDocument" });
    createPortlet(portlet, admin, ws, "service.latest-documents");
    return portlet;
  }

  /**
   * Calendar portlets are built by reflection from "generated.PortletCalendar", and their fields
   * are set by name. A null class, a ClassNotFoundException or any other exception each ends in a
   * null return, so the rest of the creation continues.
   */
  private PortalElement createPortletCalendarFull(Member admin, Workspace ws) {
    try {
      Class<?> calendarPortletClass = channel.getClass("generated.PortletCalendar");
      if (calendarPortletClass == null) {
        return null;
      }
      AbstractPortletSkinable portlet = (AbstractPortletSkinable) calendarPortletClass.newInstance();
      portlet.setFieldValue("queries", new String[] { "types=generated.CalendarEvent" });
      portlet.setFieldValue("refineQueries", "CurrentWS");
      // Full calendar gets the application ability instead of the dashboard ability.
      createPortlet(portlet, admin, ws, "service.calendar-full", ABILITY_APPLICATION);
      return portlet;
    } catch (ClassNotFoundException cnfe) {
      logger.info("Cannot create portlet Calendar Full");
    } catch (Exception t) {
      logger.warn("createPortletCalendarSmall", t);
    }
    return null;
  }

  private PortalElement createPortletCalendarSmall(Member admin, Workspace ws) {
    try {
      Class<?> calendarPortletClass = channel.getClass("generated.PortletCalendar");
      if (calendarPortletClass == null) {
        return null;
      }
      AbstractPortletSkinable portlet = (AbstractPortletSkinable) calendarPortletClass.newInstance();
      portlet.setFieldValue("queries", new String[] { "types=generated.CalendarEvent" });
      portlet.setFieldValue("refineQueries", "CurrentWS");
      String[] templates = { "box.small" };
      // Small calendar uses the "box.small" template and the "collaborativeSpace.noskin" skin,
      // with the dashboard ability.
      createPortlet(portlet, admin, ws, "service.calendar-small", new String[]{ABILITY_DASHBOARD}, templates, "collaborativeSpace.noskin");
      return portlet;
    } catch (ClassNotFoundException cnfe) {
      logger.info("Cannot create portlet Calendar Small");
    } catch (Exception t) {
      logger.warn("createPortletCalendarSmall", t);
    }
    return null;
  }

  private PortalElement createPortletCalendarDiary(Member admin, Workspace ws) {
    try {
      Class<?> calendarPortletClass = channel.getClass("generated.PortletCalendar");
      if (calendarPortletClass == null) {
        return null;
      }
      AbstractPortletSkinable portlet = (AbstractPortletSkinable) calendarPortletClass.newInstance();
      portlet.setFieldValue("queries", new String[] { "types=generated.CalendarEvent" });
      portlet.setFieldValue("refineQueries", "CurrentWS");
      createPortlet(portlet, admin, ws, "service.calendar-diary");
      return portlet;
    } catch (ClassNotFoundException cnfe) {
      logger.info("Cannot create portlet Calendar Diary");
    } catch (Exception t) {
      logger.warn("createPortletCalendarDiary", t);
    }
    return null;
  }

  /**
   * Event schedule portlet is created by reflection with default field values; errors lead to a
   * null return, as with the calendars.
   */
  private PortalElement createPortletEventSchedule(Member admin, Workspace ws) {
    try {
      Class<?> eventSchedulePortletClass = channel.getClass("generated.PortletEventSchedule");
      if (eventSchedulePortletClass == null) {
        return null;
      }
      AbstractPortletSkinable portlet = (AbstractPortletSkinable) eventSchedulePortletClass.newInstance();
      createPortlet(portlet, admin, ws, "service.event-schedule");
      return portlet;
    } catch (ClassNotFoundException cnfe) {
      logger.info("Cannot create portlet EventSchedule");
    } catch (Exception t) {
      logger.warn("createPortletEventSchedule", t);
    }
    return null;
  }

  private PortalElement createPortletIntroduction(Member admin, Workspace ws) {
    PortletJsp introduction = new PortletJsp();
    // Shows a fixed JSP page from the plugin as the introduction.
    introduction.setJsp("plugins/CollaborativeSpacePlugin/jsp/introductionPortlet.jsp");
    createPortlet(introduction, admin, ws, "service.introduction");
    return introduction;
  }

  private PortalElement createPortletHierarchicalSpaces(Member admin, Workspace ws) {
    PortletMyCollaborativeSpaces portlet = new PortletMyCollaborativeSpaces();
    String[] templates = { "box.hierarchy", "full.default" };
    // Subspaces portlet has its own templates and the default skin, with the dashboard ability.
    createPortlet(portlet, admin, ws, "service.subspaces", new String[]{ABILITY_DASHBOARD}, templates, "collaborativeSpace.default");
    return portlet;
  }

  private PortalElement createPortletGlossary(Member admin, Workspace ws) {
    // Glossary and FAQ portlets each list one generated type in the current workspace.
    PortletQueryForeachDetail portlet = new PortletQueryForeachDetail();
    portlet.setRefineQueries("CurrentWS");
    portlet.setQueries(new String[] { "types=generated.Glossary" });
    createPortlet(portlet, admin, ws, "service.glossary");
    return portlet;
  }

  private PortalElement createPortletFaq(Member admin, Workspace ws) {
    PortletQueryForeachDetail portlet = new PortletQueryForeachDetail();
    portlet.setRefineQueries("CurrentWS");
    portlet.setQueries(new String[] { "types=generated.Faq" });
    createPortlet(portlet, admin, ws, "service.faq");
    return portlet;
  }

  private void createPortlet(AbstractPortletSkinable portlet, Member admin, Workspace ws, String key) {
    // Shortest form: always uses ABILITY_DASHBOARD.
    createPortlet(portlet, admin, ws, key, ABILITY_DASHBOARD);
  }

  /**
   * Sets the width to 100%, wraps the single ability in a one-element array, and uses the
   * box-wrapped dashboard template with the "collaborativeSpace.default" skin.
   */
  private void createPortlet(AbstractPortletSkinable portlet, Member admin, Workspace ws, String key, String ability) {
    // Do not use directly the portlet template but encapsulated into a box
    final String[] templates = { "box.jcmsplugin.collaborativespace.dashboard", "full.default" };
    portlet.setWidth("100%");
    createPortlet(portlet, admin, ws, key, new String[]{ability}, templates, "collaborativeSpace.default");
  }

  /**
   * Create a portlet whose title and description are read from the properties
   * "data.$id.jcmsplugin.collaborativespace.data." + key (and ".d").
   * Abilities and skin are only set when not null.
   */
  protected static void createPortlet(PortalElement portlet, Member admin, Workspace ws, String key, String[] abilities, String[] templates, String skin) {
    // Example: key "service.faq" gives title key
    // "data.$id.jcmsplugin.collaborativespace.data.service.faq" and description key
    // "...service.faq.d".
    final String prefix = "data.$id.jcmsplugin.collaborativespace.data";

    portlet.setAuthor(admin);
    portlet.setWorkspace(ws);
    portlet.setBehaviorCopy("false");
    portlet.setTitle(JcmsUtil.glpd(prefix + "." + key));
    portlet.setTitleML(buildI8NMap(prefix + "." + key));
    portlet.setTemplates(templates);
    portlet.setDescription(JcmsUtil.glpd(prefix + "." + key + ".d"));
    portlet.setDescriptionML(buildI8NMap(prefix + "." + key + ".d"));
    if (abilities != null) {
      portlet.setAbilities(abilities);
    }
    // A non-null skin requires portlet to be an AbstractPortletSkinable, or the cast below throws;
    // callers passing a skin all pass such portlets.
    if (skin != null) {
      ((AbstractPortletSkinable) portlet).setSkin(skin);
    }
    logger.info("Creating portlet" + portlet.getClass() + " - " + portlet.getTitle());
    portlet.performCreate(admin);
  }

  protected static HashMap<String, String> buildI8NMap(String key) {
    // Result is cast to HashMap for the *ML setters; it is read with the same key that the
    // matching JcmsUtil.glpd call uses.
    return (HashMap<String, String>) JcmsUtil.getJcmsLanguageMap(key);
  }

  /*
   * ============================================
   * Data Update
   * ============================================
   */

  private void updateOldData() {
    // Already done?
    if (channel.getBooleanProperty(OLD_DATA_PROCESSED_PROP, false)) {
      // Flag already saved: old data was migrated on an earlier startup.
      return;
    }

    // A read-only store leaves the flag unset, so the update is tried again at the next startup.
    if (!channel.isDataWriteEnabled()) {
      logger.warn(JcmsUtil.glp(channel.getLanguage(), "channel.data-write.status"));
      logger.warn("Cannot update old CollaborativeSpace Datas, CSP plugin might not work correctly");
      return;
    }

    // Flag is saved only after both updates return; an exception in either leaves it unset, so
    // both run again next time.
    channel.appendMilestone("Collaborative Space - Update old data - begin");
    updateOldCollaborativeSpace();
    updatePortletAbilities();
    channel.appendMilestone("Collaborative Space - Update old data - end");

    // Set old Portal processed
    JProperties props = new JProperties();
    props.put(OLD_DATA_PROCESSED_PROP, "true");
    channel.updateAndSaveProperties(props);
  }

  /**
   * Set default value to old CollaborativeSpace
   */
  private void updateOldCollaborativeSpace() {
    // Only spaces without a theme are updated. The update sets a theme, so a rerun skips spaces
    // already done.
    Set<CollaborativeSpace> colset = channel.getDataSet(CollaborativeSpace.class);

    int updateCount = 0;
    for (CollaborativeSpace c : colset) {
      if (Util.notEmpty(c.getTheme())) {
        continue;
      }

      logger.info("Update CollaborativeSpace " + c.getId() + " " + c);
      CollaborativeSpace copy = (CollaborativeSpace) c.getUpdateInstance();
      // Example: a space with no theme gets the "sidebar-left" layout, three dashboard columns,
      // the "grey" theme and the waves header image.
      copy.setLayout("sidebar-left");
      copy.setDashboardColumnCount(3);
      copy.setTheme("grey");
      copy.setHeader("plugins/CollaborativeSpacePlugin/images/header/abstract/waves_blue.jpg");
      copy.performUpdate(null);
      updateCount++;
    }
    
    logger.info(updateCount + " collaborative spaces have been updated.");
  }

  /**
   * Replace all abilities reference named collab (collaborative extension) with equivalent CSP ability.
   */
  private void updatePortletAbilities() {
    // Rewrites abilities index by index, so the new array keeps the old length.
    Set<PortalElement> socol = channel.getDataSet(PortalElement.class);
    int updateCount = 0;
    for (PortalElement portlet : socol) {
      // Portlets with no ability array are left untouched.
      String[] abilities = portlet.getAbilities();
      if (abilities == null) {
        continue;
      }
      String[] newAbilities = new String[abilities.length];
      boolean doUpdate = false;

      for (int i = 0; i < abilities.length; i++) {
        String ability = abilities[i];

        // Example: {"portlet.ability.collab.apps", "x"} becomes {ABILITY_APPLICATION, "x"}; the
        // two collab option abilities become empty strings in the same slot.
        if ("portlet.ability.collab.sidebar".equals(ability)) {
          newAbilities[i] = ABILITY_DASHBOARD;
        } else if ("portlet.ability.collab.apps".equals(ability)) {
          newAbilities[i] = ABILITY_APPLICATION;
        } else if ("portlet.ability.option.collab.menu".equals(ability)) {
          newAbilities[i] = "";
        } else if ("portlet.ability.option.collab.dash".equals(ability)) {
          newAbilities[i] = "";
        } else {
          newAbilities[i] = ability;
        }
        doUpdate = true;
      }

      if (doUpdate) {
        logger.info("Update portlet " + portlet.getId() + " " + portlet);
        // Saved through an update copy holding the new array, like the other migrations.
        PortalElement copy = (PortalElement) portlet.getUpdateInstance();
        copy.setAbilities(newAbilities);
        copy.performUpdate(null);
        updateCount++;
      }

    }
    
    logger.info(updateCount + " portlets have been updated.");
  }
}
