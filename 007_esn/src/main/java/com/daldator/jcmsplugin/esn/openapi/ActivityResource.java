/*
 * Serves the member activity stream over REST: the constructor checks that activity tracking is
 * on, that a member is logged in and which of two access rights they hold, and for GET or HEAD it
 * builds the response at once from the URL path. POST is dispatched by path to listing, creation
 * or update, and DELETE removes one activity by id. The two flags set in the constructor are read
 * by the later handlers: without the broader right, the acting member is forced to the logged
 * member. Listing paths fill a ListActivityParams and run a MemberActivityQueryBuilder whose page
 * goes into pagerData, while single-activity paths set the inherited data field before
 * getPreferredRepresentation is called. Static helpers resolve members, workspaces, data and dates
 * from loosely typed request strings.
 */
package com.daldator.jcmsplugin.esn.openapi;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.rest.DataCollectionRestResource;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.MemberActivity;
import com.daldator.jcmsplugin.esn.MemberActivityManager;
import com.daldator.jcmsplugin.esn.activity.ActivityEntryPageResult;
import com.daldator.jcmsplugin.esn.activity.MemberActivityMode;
import com.daldator.jcmsplugin.esn.activity.MemberActivityQueryBuilder;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Variant;

/**
 * RESTful API implementation.
 *
 */
public class ActivityResource extends DataCollectionRestResource {
  
  /**
   * Used to warn about exceptions caught by each handler and to log workspace titles that cannot
   * be resolved.
   */
  private static final Logger logger = Logger.getLogger(ActivityResource.class);
  
  /**
   * Shared manager, asked in the constructor whether tracking is enabled, then used to save
   * activities and parse list filters.
   */
  private static final MemberActivityManager activityMgr = MemberActivityManager.getInstance();

  /**
   * True only with the anyActivity right: the member form field may then name another member, and
   * path-based listings query as the target member instead of the logged one.
   */
  private boolean anyActivityFlag = false;
  /**
   * Set by either right, so it is false only when neither matched; it is read only by the
   * rejection check in the constructor.
   */
  private boolean creationCapabilitiesFlag = false;

  /**
   * The checks run in order: tracking enabled (503), a logged member (401), then an access right
   * (401); each failure sets the status and returns before variants are added or any GET handling
   * runs.
   */
  public ActivityResource(Context context, Request request, Response response) {
    super(context, request, response);
    
    // The status is set here and construction stops.
    if (!activityMgr.isActivityTrackingEnabled()) {
      response.setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE, "Activity feature is not enabled.");
      return;
    }

    Member m = this.getLoggedMember();
    if (Util.isEmpty(m)) {
      // A member should be logged to access the API.
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }
    
    // Set the access rights of member
    Map accessContext = AccessControlUtil.getContext(null, new Object[0]);
    AccessControlManager accessCtrlMgr = AccessControlManager.getInstance();

    if (accessCtrlMgr.checkAccess(m, "plugins/esn/openapi/anyActivity", accessContext)) {
      anyActivityFlag = true;
      creationCapabilitiesFlag = true;
    } else if (accessCtrlMgr.checkAccess(m, "plugins/esn/openapi/activity", accessContext)) {
      anyActivityFlag = false;
      creationCapabilitiesFlag = true;
    } 
    
    // If member has no access to the OpenAPI, rejects.
    if (!anyActivityFlag && !creationCapabilitiesFlag) {
      // Because anyActivityFlag is never true without creationCapabilitiesFlag, this is reached
      // only when no right matched.
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);   
      return;
    }
    
    // getPreferredRepresentation later chooses among these two variants.
    getVariants().add(new Variant(MediaType.TEXT_XML));
    getVariants().add(new Variant(MediaType.APPLICATION_JSON));

    // Only GET and HEAD are answered during construction; POST and DELETE go through doPost and
    // doDelete afterwards.
    if (request.getMethod().equals(Method.GET) || request.getMethod().equals(Method.HEAD)) {
      prepareResource(context, request, response);
    }
  }
  
  /**
   * POST covers listing with a form body as well as creation and update.
   */
  @Override
  public boolean allowPost() {
    return true;
  }
  
  // By default, allow GET verb
  @Override
  public boolean allowGet() {
    return true;
  }
  
  @Override
  public boolean allowDelete() {
    return true;
  }

  // ************************************ POST  *******************************************/
  
  /**
   * Dispatches the POST request to the creation, the listing or the update of activities
   * according to the requested path.
   * 
   * @param entity representation entity.
   */
  @Override
  protected void doPost(Representation entity) {
    // The path is relative to the root reference and compared exactly, so
    // "plugins/esn/activities/" with a trailing slash misses the first branch and falls through to
    // the id branch.
    Reference ref = getRequest().getResourceRef().getRelativeRef(getRequest().getRootRef()); 
    if ("plugins/esn/activities".equals(ref.getPath())) {
      doList(new Form(entity));
      return;
    } else if ("plugins/esn/activity".equals(ref.getPath())) {
      doCreate(new Form(entity));
      return;
    } else {
      // Any other path counts as an update when the router supplied an id attribute; otherwise the
      // request ends with 404 below.
      String dataId = (String)getRequest().getAttributes().get("id");
      if (Util.notEmpty(dataId)) {
        doUpdate(dataId, new Form(entity));
        return;
      }
    }

    getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
  }
  
  @Override
  protected void doDelete() {
    try {
      // Same root-relative path as in doPost, matched here by prefix.
      Reference ref = getRequest().getResourceRef().getRelativeRef(getRequest().getRootRef());
      
      String path = ref.getPath();
      if (Util.isEmpty(path)) {
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);   
        return;
      }
      
      // The lookup is mandatory: an empty id gives null and 404, but an unknown or unreadable id
      // throws, ending in the catch with 500.
      if (path.startsWith("plugins/esn/activity/")) {
        Data data = getData((String)getRequest().getAttributes().get("id"), 
            getLoggedMember(), true);
        
        if (data == null) {
          getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);   
          return;
        }

        if (data instanceof MemberActivity) {
          // checkAndPerformDelete receives the logged member; a failure returns 422 with its
          // message in that member's language, a success returns 204 with no body.
          ControllerStatus status = ((MemberActivity)data).checkAndPerformDelete(getLoggedMember());
          if (status.hasFailed()) {
            getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, 
                status.getMessage(getLoggedMember().getLanguage()));            
          } else {
            getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
          }
        } else { // Not a member activity data
          getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY);  
        }
        return;
      }
      
      // Nothing worked as expected
      getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      return;
    } catch (Exception ex) {
      logger.warn("The request cannot be processed successfully", ex);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, ex.getMessage());
    }
  }

  // ************************************ GET  *******************************************/
  /**
   * Analyzes the URL to perform the appropriate request
   */
  private void prepareResource(Context context, Request request, Response response) {
    try {
      // The relative path selects one of the listing modes or a single activity; prefixes are
      // tested in order and the first match returns.
      Reference ref = getRequest().getResourceRef().getRelativeRef(getRequest().getRootRef());
      
      String path = ref.getPath();
      if (Util.isEmpty(path)) {
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);   
        return;
      }
      
      // Analyze the URL and prepare the data accordingly
      
      // List Activities : /member/{memberId}
      if (path.startsWith("plugins/esn/activities/member/")) {
        // The memberId is resolved by id, login or email and may be null if none matches; with
        // anyActivity the query runs as that member, otherwise as the logged member.
        Member m = getMember((String)request.getAttributes().get("memberId"), true);
        prepareMemberResource(m, MemberActivityMode.MEMBER_ACTIVITIES, anyActivityFlag?m:getLoggedMember(), (String)request.getAttributes().get("pageSize"));
        return;
      }

      // List Activities : /followedMembers/{memberId}
      if (path.startsWith("plugins/esn/activities/followedMembers/")) {
        // Same resolution as the member path; only the mode differs.
        Member m = getMember((String)request.getAttributes().get("memberId"), true);
        prepareMemberResource(m, MemberActivityMode.FOLLOWED_MEMBERS, anyActivityFlag?m:getLoggedMember(), (String)request.getAttributes().get("pageSize"));
        return;
      }

      // List Activities : /followedMembersWs/{memberId}
      if (path.startsWith("plugins/esn/activities/followedMembersWs/")) {
        // Same resolution again, with the FOLLOWED_MEMBERS_WS mode.
        Member m = getMember((String)request.getAttributes().get("memberId"), true);
        prepareMemberResource(m, MemberActivityMode.FOLLOWED_MEMBERS_WS, anyActivityFlag?m:getLoggedMember(), (String)request.getAttributes().get("pageSize"));
        return;
      }
      
      // List Activities : /memberWorspaces/{memberId}
      if (path.startsWith("plugins/esn/activities/memberWorspaces/")) {
        // Same resolution, listing activities of the member's workspaces.
        Member m = getMember((String)request.getAttributes().get("memberId"), true);
        prepareMemberResource(m, MemberActivityMode.MEMBER_WORKSPACE_ACTIVITIES, anyActivityFlag?m:getLoggedMember(), (String)request.getAttributes().get("pageSize"));
        return;
      }

      // List Activities : /workspace/:workspaceId
      if (path.startsWith("plugins/esn/activities/workspace/")) {
        // The workspace is found by id or by a unique title; prepareWorkspaceResource applies the
        // member restriction itself.
        prepareWorkspaceResource(getWorkspace((String)request.getAttributes().get("workspaceId"), true),
            (String)request.getAttributes().get("pageSize"));
        return;
      }

      // Data found : /activity/:id
      if (path.startsWith("plugins/esn/activity/")) {
        // Load and display data
        Data data = getData((String)request.getAttributes().get("id"), getLoggedMember(), false);
        
        // The lookup here is not mandatory, so unknown, unreadable and non-activity ids all end as
        // 404, unlike DELETE which answers 500 for the first two.
        if (data != null && data instanceof MemberActivity) {
          // The local variable shadows the inherited field, hence the explicit this before
          // getPreferredRepresentation is called.
          this.data = data;
          getResponse().setEntity(getPreferredRepresentation());
          return;
        }
        
        // Nothing worked as expected
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return;
      }

      // Nothing worked as expected
      getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      return;
    } catch (Exception ex) {
      logger.warn("The request cannot be processed successfully", ex);
      // Any exception, including those thrown by the lookup helpers or enum parsing, becomes 500
      // carrying the exception message.
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, ex.getMessage());
    }
  }
  
  private void doCreate(Form form) {
    try {
      // With forUpdate false, an unknown or unreadable data id becomes null instead of throwing,
      // so the activity is saved without data.
      CreateActivityParams params = readParams(form, false);
      // Keeps the logged member as the acting member for callers lacking the anyActivity right.
      if (!anyActivityFlag) {
        params.setMember(getLoggedMember());
      } 

      ControllerStatus status = validateParameters(params);

      // If error, return a bad status code
      if (status.hasFailed()) {
        getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, 
            status.getMessage(getLoggedMember().getLanguage()));
        return;
      }

      MemberActivity activity = activityMgr.saveActivity(
          params.getProperty(), 
          params.getMember(), 
          params.getData(),
          params.getWorkspace(), 
          params.getMessage(), 
          true);
      
      // A null result from saveActivity is answered with 422 and no message.
      if (activity == null) {
        getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY);
      } else {
        // Generate the created activity
        data = activity;
        // The saved activity is set as the inherited data field before rendering, so the response
        // shows what was created.
        getResponse().setEntity(getPreferredRepresentation());
      }
    } catch (Exception ex) {
      logger.warn("The request cannot be processed successfully", ex);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, ex.getMessage());
    }
    
  }
  
  
  /**
   * Reads parameter of Create Activity and converts into typed variable
   */
  private CreateActivityParams readParams(Form form, boolean forUpdate) throws Exception {
    CreateActivityParams params = new CreateActivityParams();

    // Only the first value of each form field is used.
    params.setProperty(form.getFirstValue("property"));
    
    // Defaults to the logged member; with anyActivity it is replaced by the member field, which
    // becomes null when absent or unresolved, and validation then rejects it.
    params.setMember(getLoggedMember());
    if (anyActivityFlag) {
      params.setMember(getMember(form.getFirstValue("member"), true)); 
    } 

    // forUpdate is passed as the mandatory flag, so an invalid data id throws on update but is
    // ignored on create; readability is checked against the logged member, not the acting one.
    params.setData(getData(form.getFirstValue("data"), getLoggedMember(), forUpdate));

    params.setMessage(form.getFirstValue("message"));

    // An unknown or ambiguous workspace gives null rather than an error.
    params.setWorkspace(getWorkspace(form.getFirstValue("workspace"), true));

    return params;
  }
  
  /**
   * Checks the creation parameter.
   */
  private ControllerStatus validateParameters(CreateActivityParams params) {
    // Only property and member are required; data, message and workspace may be null.
    if (Util.isEmpty(params.getProperty())) {
      return new ControllerStatus("the parameter property is a mandatory one.");
    }
    
    if (Util.isEmpty(params.getMember())) {
      return new ControllerStatus("the parameter member is a mandatory one.");
    }
    
    return ControllerStatus.OK;
  }

  /**
   * Checks the update parameters, only for the fields present in the form.
   */
  private ControllerStatus validateUpdateParameters(CreateActivityParams params, Set<String> names) {
    // Only fields present in the form are checked, so a partial update omitting property passes,
    // while sending an unresolvable member fails.
    if (names.contains("property") && Util.isEmpty(params.getProperty())) {
      return new ControllerStatus("the parameter property is a mandatory one.");
    }
    if (names.contains("member") && Util.isEmpty(params.getMember())) {
      return new ControllerStatus("the parameter member is a mandatory one.");
    }
    return ControllerStatus.OK;
  }
  
  private void doList(Form form) {
    try {
      // Without the anyActivity right, the member field is ignored and the logged member is used.
      ListActivityParams params = readListParams(form);

      if (!anyActivityFlag) {
        params.setMember(getLoggedMember());
      } 
      
      ControllerStatus status = validateListParameters(params);

      // If error, return a bad status code
      if (status.hasFailed()) {
        getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, 
            status.getMessage(getLoggedMember().getLanguage()));
        return;
      }
      
      // Hands over to the same query method used by the GET listing paths.
      doList(params);
    } catch (Exception ex) {
      logger.warn("The request cannot be processed successfully", ex);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, ex.getMessage());
    }
  }
  
  private void doList(ListActivityParams params) {
    // Null fields pass to the builder unchanged; filters is null for GET paths, because only
    // readListParams sets it.
    ActivityEntryPageResult pageResult = new MemberActivityQueryBuilder(params.getMode())
    .member(params.getMember())
    .activityWorkspace(params.getWorkspace())
    .activityMember(params.getActivityMember())
    .startActivityDate(params.getStartActivityDate())
    .pageSize(params.getPageSize())
    .filterConfig(MemberActivityManager.getInstance().parseActivityFilter(Util.join(new String []{params.getFilters(), " "})))
    .result();                       

    // The page's entries go into pagerData and the item tag name is set to an empty string before
    // the representation is generated.
    pagerData.setCollection(pageResult.getActivityEntryList());
    pagerData.setItemTagName("");
    getResponse().setEntity(getPreferredRepresentation());
  }

  // Performs the activity stream request of this member, with its own or all filters
  private void prepareMemberResource(Member m, MemberActivityMode mode, Member logged, String pageSize) {
    ListActivityParams params = new ListActivityParams();

    // member is the querying member and activityMember the member whose stream is read.
    params.setMember(logged);
    params.setActivityMember(m);
    params.setMode(mode);
    // The attribute is parsed with 10 as the fallback value.
    params.setPageSize(Util.toInt(pageSize, 10));

    doList(params);
  }
  
  private void prepareWorkspaceResource(Workspace workspace, String pageSize) {
    ListActivityParams params = new ListActivityParams();
    
    // With anyActivity, member stays null, so no querying member is passed to the builder.
    if (!anyActivityFlag) {
      params.setMember(getLoggedMember());
    } 

    params.setWorkspace(workspace);
    params.setMode(MemberActivityMode.WORKSPACE_ACTIVITIES);
    params.setPageSize(Util.toInt(pageSize, 10));

    doList(params);
  }
  
  private ListActivityParams readListParams(Form form) throws Exception {
    ListActivityParams params = new ListActivityParams();

    params.setMember(getLoggedMember());
    if (anyActivityFlag) {
      params.setMember(getMember(form.getFirstValue("member"), true)); 
    } 

    params.setWorkspace(getWorkspace(form.getFirstValue("workspace"), true));

    // The mode must be the exact enum constant name; an unknown name makes valueOf throw and
    // doList(Form) answers 500, while an empty value gives a null mode.
    params.setMode(getMemberActivityMode(form.getFirstValue("mode")));

    params.setActivityMember(getMember(form.getFirstValue("activityMember"), true));
    
    // Accepts epoch milliseconds or an ISO 8601 string, see getDate.
    params.setStartActivityDate(getDate(form.getFirstValue("startActivityDate")));
    
    params.setPageSize(Util.toInt(form.getFirstValue("pageSize"), 10));

    // All filters values are joined with a space, so filters=a&filters=b becomes "a b"; the name
    // match ignores case.
    params.setFilters(form.getValues("filters", " ", true));

    return params;
  }

  private ControllerStatus validateListParameters(ListActivityParams params) {
    return ControllerStatus.OK;
  }
  
  private void doUpdate(String dataId, Form form) {
    try {
      // The activity is loaded by id through the inherited channel field with no read check;
      // rights are checked by checkAndPerformUpdate, which gets the logged member.
      MemberActivity me = (MemberActivity) channel.getData(MemberActivity.class, dataId);
      
      if (me == null) {
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return;
      }

      // Here an invalid data id throws and ends as 500.
      CreateActivityParams params = readParams(form, true);

      if (!anyActivityFlag) {
        params.setMember(getLoggedMember());
      } 

      ControllerStatus status = validateUpdateParameters(params, form.getNames());

      // If error, return a bad status code
      if (status.hasFailed()) {
        getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, 
            status.getMessage(getLoggedMember().getLanguage()));
        return;
      }

      // Changes go onto the instance from getUpdateInstance, and only for fields present in the
      // form, so a form holding only message changes the message and nothing else.
      MemberActivity memberActivityWork = (MemberActivity)me.getUpdateInstance();
      Set names = form.getNames();

      if (names.contains("property")) {
        memberActivityWork.setProperty(params.getProperty());
      }
      if (names.contains("data")) {
        memberActivityWork.setData(params.getData());
      }
      if (names.contains("message")) {
        memberActivityWork.setMessage(params.getMessage());
      }

      // Without anyActivity params holds the logged member, so sending any member value sets the
      // author to the logged member.
      if (names.contains("member")) {
        memberActivityWork.setAuthor(params.getMember());
      }
      if (names.contains("workspace")) {
        // A workspace field that cannot be resolved sets the workspace to null.
        memberActivityWork.setWorkspace(params.getWorkspace());
      }
      
      ControllerStatus sttus = memberActivityWork.checkAndPerformUpdate(getLoggedMember());
      if (sttus.hasFailed()) {
        getResponse().setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, 
            sttus.getMessage(getLoggedMember().getLanguage()));
        return;
      }
      
      // The updated instance, not the loaded one, is what is rendered.
      data = memberActivityWork;
      
      getResponse().setEntity(getPreferredRepresentation());

    } catch (Exception ex) {
      logger.warn("The request cannot be processed successfully", ex);
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, ex.getMessage());
    }
    
  }

  // ************************************ UTILS  *******************************************/
  
  private static MemberActivityMode getMemberActivityMode(String s) {
    if (Util.isEmpty(s)) {
      return null;
    }
    // Empty input gives null; any other value must match a constant name exactly or valueOf
    // throws.
    return MemberActivityMode.valueOf(s);
  }
  
  /**
   * Tries the id first, then scans every workspace for an exact title match; zero or several
   * matches give null and an info log line.
   */
  public static Workspace getWorkspace(String workspacePathOrId, boolean getLoggedMember) throws Exception {
    if (Util.isEmpty(workspacePathOrId)) {
      return null;
    }
    
    Workspace res = null;
    
    Channel channel = Channel.getChannel();

    // If Id : ok
    res = channel.getWorkspace(workspacePathOrId);
    if (res != null) {
      return res;
    }
    
    // Let's try with title
    TreeSet<Workspace> workspaces = channel.getDataSet(Workspace.class);
    
    List<Workspace> candidates = new ArrayList<Workspace>();
    
    for (Workspace ws : workspaces) {
      if (workspacePathOrId.equals(ws.getTitle())) {
        candidates.add(ws);
      }
    }
    
    // A title shared by two workspaces is rejected rather than picking one.
    if (candidates.size() == 1) {
      // We find one and only one solution to the path
      return candidates.get(0);
    }
    
    logger.info("Cannot identify workspace from " + workspacePathOrId + " ,multiple workspace ("+candidates.size()+" occurences) has the same name.");
    return null;
  }
  
  
  /**
   * Tries id, then login, then email, and returns the first match; null when all three miss.
   */
  public static Member getMember(String memberPathOrId, boolean getLoggedMember) throws Exception {
    if (Util.isEmpty(memberPathOrId)) {
      return null;
    }
    
    Member res = null;
    
    Channel channel = Channel.getChannel();

    // If Id : ok
    res = channel.getMember(memberPathOrId);
    if (res != null) {
      return res;
    }
    
    // Otherwise, let's try the login
    res = channel.getMemberFromLogin(memberPathOrId, true);
    if (res != null) {
      return res;
    }
    
    // Otherwise, let's try the email
    res = channel.getMemberFromEmail(memberPathOrId);
    if (res != null) {
      return res;
    }
    
    return null;
  }
  
  
  /**
   * Empty input gives null even when mandatory; otherwise mandatory mode throws distinct messages
   * for a missing or unreadable data, while non-mandatory mode returns null for both.
   */
  public static Data getData(String dataPathOrId, Member member, boolean mandatory) throws Exception {
    if (Util.isEmpty(dataPathOrId)) {
      return null;
    }
    
    Data d = Channel.getChannel().getData(dataPathOrId);
    
    if (d == null) {
      if (mandatory) {
        throw new Exception("The provided dataId is not a valid data : " + dataPathOrId);
      } else {
        return null;
      }
    }
    
    // Readability is judged for the member passed in, which may be null.
    if (d.canBeReadBy(member)) {
      return d;
    } else {
      if (mandatory) {
        throw new Exception("The provided dataId is a valid data but cannot be read by member : " + dataPathOrId);
      } else {
        return null;
      }
    }
  }
  

  /**
   * A numeric string is read as epoch milliseconds, so "1000" is one second after the epoch;
   * anything else, including "0", goes to the ISO 8601 parser.
   */
  private static Date getDate(String dateStr) {
    if (Util.isEmpty(dateStr)) {
      return null;
    }
    long value = Util.toLong(dateStr, 0);
    if (value != 0L) {
      return new Date(value);
    }
    
    return DateUtil.parseIso8601Date(dateStr);
  }

  /**
   * POJO to hold list parameters
   * 
   */
  public class ListActivityParams {

    /**
     * The querying member, as opposed to activityMember whose activities are listed.
     */
    private Member member;
    private MemberActivityMode mode;
    private Workspace workspace;
    private Member activityMember;
    private Date startActivityDate;
    private boolean displayAllEvent;
    /**
     * Same default as the fallback used when page sizes are read from the request.
     */
    private int pageSize = 10;
    /**
     * Space-separated filter names, later parsed by the activity manager.
     */
    private String filters;
    
    public Member getMember() {
      return member;
    }
    
    public void setMember(Member member) {
      this.member = member;
    }
    
    public MemberActivityMode getMode() {
      return mode;
    }
    
    public void setMode(MemberActivityMode mode) {
      this.mode = mode;
    }

    public Workspace getWorkspace() {
      return workspace;
    }

    public void setWorkspace(Workspace workspace) {
      this.workspace = workspace;
    }
    
    public Member getActivityMember() {
      return activityMember;
    }
    
    public void setActivityMember(Member activityMember) {
      this.activityMember = activityMember;
    }

    public Date getStartActivityDate() {
      return startActivityDate;
    }

    public void setStartActivityDate(Date startActivityDate) {
      this.startActivityDate = startActivityDate;
    }
    
    public boolean isDisplayAllEvent() {
      return displayAllEvent;
    }

    public void setDisplayAllEvent(boolean displayAllEvent) {
      this.displayAllEvent = displayAllEvent;
    }

    public int getPageSize() {
      return pageSize;
    }

    public void setPageSize(int pageSize) {
      this.pageSize = pageSize;
    }
    
    public String getFilters() {
      return filters;
    }
    
    public void setFilters(String filters) {
      this.filters = filters;
    }
  }

  /**
   * POJO to hold creation parameters
   * 
   */
  public class CreateActivityParams {
    
    /**
     * Required on create; on update it is checked only when sent.
     */
    private String property;
    /**
     * The acting member, stored as the activity's author on update.
     */
    private Member member;
    private Data data;
    private String message;
    private Workspace workspace;

    public String getProperty() {
      return property;
    }
    public void setProperty(String property) {
      this.property = property;
    }

    public Member getMember() {
      return member;
    }
    public void setMember(Member member) {
      this.member = member;
    }

    public Data getData() {
      return data;
    }
    public void setData(Data data) {
      this.data = data;
    }
    
    public String getMessage() {
      return message;
    }
    public void setMessage(String message) {
      this.message = message;
    }
    
    public Workspace getWorkspace() {
      return workspace;
    }
    public void setWorkspace(Workspace workspace) {
      this.workspace = workspace;
    }
  }


}
