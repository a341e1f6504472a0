/*
 * Assembles a collaborative space by handing its settings to a CreateSpaceHandler twice over:
 * through the handler's setters and as parameters appended to the mock request's query string. The
 * fluent setters only store values; build() fills empty values with defaults and then calls
 * buildAsIs(), which checks every required value and drives the handler. When CSManager says the
 * author may not create a space directly, validation yields a CSRequest instead of a space. That
 * request is found by comparing the channel's data before and after validation, updated to pstatus
 * 60 under a workflow temporarily set by CSBuilderUtil, and then deleted. Each build appends to
 * the same request's query string, so reusing a builder or request adds the parameters again.
 */
package com.daldator.jcmsplugin.collaborativespace.builder;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.test.MockHttpServletRequest;
import com.daldator.jcms.test.MockHttpServletResponse;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.CSManager;
import com.daldator.jcmsplugin.collaborativespace.CreateSpaceHandler;
import com.daldator.util.Util;

import generated.CSRequest;
import generated.CollaborativeSpace;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Builder creating a CS through a {@link CreateSpaceHandler}.
 * <p>
 * When the author is not allowed to create a CS directly, the created {@link CSRequest} is accepted and then deleted.
 * </p>
 * <p>
 * <b>IMPORTANT:</b><br>
 * <ul>
 * <li>If <code>model</code> is not specified, it is resolved from the {@value #VID_DEFAULT_MODEL_WS} property and a
 * runtime exception is thrown in case of resolution failure.</li>
 * <li>If <code>description</code> is not specified, a default description is used.</li>
 * </ul>
 * </p>
 *
 */
public class CSBuilder {

  /**
   * Captured once when the class loads and used for the main language, workspace lookups, the
   * default admin and data-set snapshots.
   */
  private static final Channel  CHANNEL              = Channel.getChannel();
  private static final Logger   LOGGER               = Logger.getLogger(CSBuilder.class);

  /**
   * Placeholder that build() stores as the description for the target language when that
   * description is empty.
   */
  private static final String   DEFAULT_DESC         = "Lorem ipsum dolor sit amet";

                                /** {@value} */
  protected static final String VID_DEFAULT_MODEL_WS = "$id.jcmsplugin.collaborativespace.data.model.ws";

  // The CS author
  private Member                author;
  // The CS title
  private String                csTitle;
  /**
   * Titles for languages other than the channel's main language; titleML() drops the main-language
   * entry, so the main title only comes from csTitle.
   */
  private Map<String, String>   csTitleML;
  // The CS description
  private String                description;
  /**
   * Descriptions for languages other than the main one, filtered the same way as csTitleML by
   * descriptionML().
   */
  private Map<String, String>   descriptionML;
  // The CS access policy
  private String                accessPolicy;
  // The CS signup policy
  private String                signupPolicy;
  // The model workspace
  private Workspace             model;
  // The workspace sync mode
  private String                syncMode;
  // The main language
  private String                language;
  // The CS admins. Can be null
  private Member[]              admins;
  // The CS members. Can be null
  private Member[]              members;
  // The CS notification policy
  private String                notificationPolicy;
  // The parent WS of the future CS. Can be null
  private String                parent;
  /**
   * Categories sent to the handler as cids; buildAsIs() ignores them when the array is empty.
   */
  private Category[]            typologies;

  // The request use to create the CS.
  private MockHttpServletRequest           request;
                                           /**
                                            * The request and response are both required by
                                            * buildAsIs(); the request's query string also receives
                                            * the policy, cids, admins and members parameters.
                                            */
                                           private MockHttpServletResponse response;

  /**
   * Only request and response are set here; every other field starts null, and build() supplies
   * defaults where it can.
   */
  public CSBuilder(final MockHttpServletRequest request, final MockHttpServletResponse response) {
    this.request = request;
    this.response = response;
  }

  public CSBuilder author(final Member author) {
    this.author = author;
    return this;
  }

  public CSBuilder title(final String csTitle) {
    this.csTitle = csTitle;
    return this;
  }

  /**
   * Copies the entries so later changes to the caller's map do not reach the builder. Example:
   * with channel language "en", {"en":"A","fr":"B"} becomes {"fr":"B"}, and the "en" title must be
   * given through title().
   */
  public CSBuilder titleML(final Map<String, String> csTitleML) {
    this.csTitleML = new HashMap<>();
    this.csTitleML.putAll(csTitleML);
    if (this.csTitleML.containsKey(CHANNEL.getLanguage())) {
      this.csTitleML.remove(CHANNEL.getLanguage());
    }
    return this;
  }

  public CSBuilder description(final String description) {
    this.description = description;
    return this;
  }

  /**
   * Same copy-and-filter as titleML(): the main-language description is removed and must come from
   * description().
   */
  public CSBuilder descriptionML(final Map<String, String> descriptionML) {
    this.descriptionML = new HashMap<>();
    this.descriptionML.putAll(descriptionML);
    if (this.descriptionML.containsKey(CHANNEL.getLanguage())) {
      this.descriptionML.remove(CHANNEL.getLanguage());
    }
    return this;
  }

  public CSBuilder accessPolicy(final String accessPolicy) {
    this.accessPolicy = accessPolicy;
    return this;
  }

  public CSBuilder signupPolicy(final String signupPolicy) {
    this.signupPolicy = signupPolicy;
    return this;
  }

  public CSBuilder typologies(final Category... typologies) {
    this.typologies = typologies;
    return this;
  }

  /**
   * Stores the channel's lookup result unchecked; if it is null, build() falls back to
   * initCSModel(), while buildAsIs() rejects it.
   */
  public CSBuilder model(final String model) {
    this.model = CHANNEL.getWorkspace(model);
    return this;
  }

  public CSBuilder model(final Workspace model) {
    if (model == null) {
      throw new IllegalArgumentException("modelWS argument must not be null.");
    }
    this.model = model;
    return this;
  }

  public Workspace getModel() {
    return this.model;
  }

  public CSBuilder syncMode(final String syncMode) {
    this.syncMode = syncMode;
    return this;
  }

  public CSBuilder language(final String language) {
    this.language = language;
    return this;
  }

  public CSBuilder admins(final Member... admins) {
    this.admins = admins;
    return this;
  }

  public CSBuilder members(final Member... members) {
    this.members = members;
    return this;
  }

  public CSBuilder notificationPolicy(final String notificationPolicy) {
    this.notificationPolicy = notificationPolicy;
    return this;
  }

  /**
   * The id is stored as given; the Workspace overload rejects null and keeps only the workspace
   * id.
   */
  public CSBuilder parent(final String parentWS) {
    this.parent = parentWS;
    return this;
  }

  public CSBuilder parent(final Workspace parentWS) {
    if (parentWS == null) {
      throw new IllegalArgumentException("parentWS argument must not be null.");
    }

    this.parent = parentWS.getId();
    return this;
  }

  /**
   * Replaces the request given to the constructor; setRequestParam later reads it back through the
   * handler.
   */
  public CSBuilder request(final MockHttpServletRequest request) {
    this.request = request;
    return this;
  }

  public CSBuilder response(final MockHttpServletResponse response) {
    this.response = response;
    return this;
  }

  /**
   * Build the CS after filling the missing values with defaults.
   *
   * If <code>model</code> is null, it is resolved from the {@value #VID_DEFAULT_MODEL_WS} property.
   *
   * @return the created CS
   */
  public CollaborativeSpace build() {
    // mainLang is true when no language is set or it equals the channel language. Example: channel
    // "en", language "fr" gives false, so defaults go into the "fr" entries of the ML maps and
    // csTitle is left untouched.
    boolean mainLang = language != null && !CHANNEL.getLanguage().equals(language) ? false : true;
    if (mainLang && Util.isEmpty(csTitle)) {
      // Random suffix keeps generated titles apart; nextInt() can be negative, e.g. "CS -42".
      this.csTitle = "CS " + new SecureRandom().nextInt();
    } else if (!mainLang && ((csTitleML != null && Util.isEmpty(csTitleML.get(language))) || csTitleML == null)) {
      if (csTitleML == null) {
        csTitleML = new HashMap<String, String>();
      }
      this.csTitleML.put(language, "CS " + new SecureRandom().nextInt());
    }

    if (mainLang && Util.isEmpty(description)) {
      this.description = DEFAULT_DESC;
    } else if (!mainLang && ((descriptionML != null && Util.isEmpty(descriptionML.get(language))) || descriptionML == null)) {
      if (descriptionML == null) {
        descriptionML = new HashMap<String, String>();
      }
      this.descriptionML.put(language, DEFAULT_DESC);
    }

    // Defaults the author to the channel's default admin.
    if (author == null) {
      this.author = CHANNEL.getDefaultAdmin();
    }
    // initCSModel() throws on its own failures; the check below also catches an override that
    // returns without setting model.
    if (model == null) {
      initCSModel();
    }
    if (model == null) {
      throw new IllegalStateException("model initialization failed. Stopping");
    }

    // Defaults: access "public"; signup "admin" for "secret" access and "free" otherwise;
    // notification "no".
    if (Util.isEmpty(accessPolicy)) {
      accessPolicy = "public";
    }
    if (Util.isEmpty(signupPolicy)) {
      if ("secret".equals(accessPolicy)) {
        this.signupPolicy = "admin";
      } else {
        this.signupPolicy = "free";
      }
    }
    if (Util.isEmpty(notificationPolicy)) {
      this.notificationPolicy = "no";
    }

    return this.buildAsIs();
  }

  /**
   * Build the CS with the values as they are set, without filling defaults.
   *
   * @return the created CS
   */
  public CollaborativeSpace buildAsIs() {
    // Unlike build(), no defaults are filled here: each required value must already be set or an
    // IllegalArgumentException is thrown.
    LOGGER.debug("generate [" + this + "]");
    if (this.author == null) {
      throw new IllegalArgumentException("author must not be null.");
    }
    if (this.request == null) {
      throw new IllegalArgumentException("request must not be null.");
    }
    if (this.response == null) {
      throw new IllegalArgumentException("response must not be null.");
    }
    // For a non-main language only the ML entry for that language is required; csTitle is not
    // checked in that branch and may reach setName() as null.
    if (language != null && !CHANNEL.getLanguage().equals(language)) {
      if (this.csTitleML == null || Util.isEmpty(this.csTitleML.get(this.language))) {
        throw new IllegalArgumentException("csTitleML must be set for mainLanguage.");
      }
    } else if (Util.isEmpty(this.csTitle)) {
      throw new IllegalArgumentException("csTitle must not be null.");
    }
    if (language != null && !CHANNEL.getLanguage().equals(language)) {
      if (this.descriptionML == null || Util.isEmpty(this.descriptionML.get(this.language))) {
        throw new IllegalArgumentException("descriptionML must be set for mainLanguage.");
      }
    } else if (Util.isEmpty(this.description)) {
      throw new IllegalArgumentException("description must not be null.");
    }
    if (Util.isEmpty(this.accessPolicy)) {
      throw new IllegalArgumentException("accessPolicy must not be null.");
    }
    if (Util.isEmpty(this.signupPolicy)) {
      throw new IllegalArgumentException("signupPolicy must not be null.");
    }
    if (Util.isEmpty(this.notificationPolicy)) {
      throw new IllegalArgumentException("notificationPolicy must not be null.");
    }
    if (this.model == null) {
      throw new IllegalArgumentException("model must not be null.");
    }

    List<String> categoryIds = new ArrayList<>();
    for (Category category : this.model.getCatSet()) {
      categoryIds.add(category.getId() + "_" + category.getName());
    }
    CreateSpaceHandler csHandler = new CreateSpaceHandler();
    // The handler's title comes from the CSRequest type labels; the space's own name is passed
    // later through setName().
    csHandler.setTitle(JcmsUtil.getLanguageArray(CHANNEL.getTypeEntry(CSRequest.class).getLabelMap()));
    csHandler.setRequest(request);
    csHandler.setResponse(response);
    csHandler.setModel(new String[] {
        this.model.getId()
    });
    // A null syncMode is still passed as a one-element array.
    csHandler.setSyncMode(new String[] {
        this.syncMode
    });
    csHandler.setLoggedMember(this.author);
    // Each typology id goes to setCids and to the query string as a repeated parameter, e.g. ids
    // c1 and c2 append "&cids=c1&cids=c2" in the set's iteration order.
    if (Util.notEmpty(this.typologies)) {
      Set<String> typologies = JcmsUtil.dataArrayToIdSet(this.typologies);
      csHandler.setCids(typologies.toArray(new String[0]));
      this.request.setQueryString(Util.getString(this.request.getQueryString(), "") + "&cids=" + Util.join(typologies, "&cids="));
    }
    if (this.parent != null) {
      csHandler.setParent(new String[] {
          this.parent
      });
    }
    // setRequestParam runs before the admins and members blocks, so by then the query string is
    // non-empty and their "&" prefix is correct.
    setHandlerAccessPolicy(csHandler, this.accessPolicy);
    if (Util.isEmpty(this.signupPolicy)) {
      if (Util.getString(this.accessPolicy, "").equals("public")) {
        this.signupPolicy = "free";
      } else if (Util.getString(this.accessPolicy, "").equals("private")) {
        this.signupPolicy = "free";
      } else if (Util.getString(this.accessPolicy, "").equals("secret")) {
        this.signupPolicy = "admin";
      } else {
        throw new IllegalStateException(
            "No valid access policy [" + accessPolicy + "] was used. Cannot create CollaborativeSpace [" + this + "]");
      }
    }

    setHandlerSignupPolicy(csHandler, this.signupPolicy);
    // When no language was set, the handler receives an array holding null.
    csHandler.setLanguage(new String[] {
        this.language
    });
    setHandlerNotificationPolicy(csHandler, this.notificationPolicy);
    // Admin ids are passed to the handler and appended as repeated admins parameters; members
    // follow the same pattern below.
    if (Util.notEmpty(this.admins)) {
      final String[] jsonAdminIds = JcmsUtil.dataArrayToStringArray(this.admins);
      csHandler.setAdmins(jsonAdminIds);
      this.request.setQueryString(this.request.getQueryString() + "&admins=" + Util.join(jsonAdminIds, "&admins="));
    }
    if (Util.notEmpty(this.members)) {
      final String[] jsonMemberIds = JcmsUtil.dataArrayToStringArray(this.members);
      csHandler.setMembers(jsonMemberIds);
      this.request.setQueryString(this.request.getQueryString() + "&members=" + Util.join(jsonMemberIds, "&members="));
    }
    // The main title comes first, then the ML titles in HashMap iteration order; descriptions are
    // assembled the same way.
    final Collection<String> names = new ArrayList<String>();
    names.add(csTitle);
    if (Util.notEmpty(this.csTitleML)) {
      names.addAll(this.csTitleML.values());
    }
    csHandler.setName(names.toArray(new String[0]));
    final Collection<String> descriptions = new ArrayList<String>();
    descriptions.add(this.description);
    if (Util.notEmpty(this.descriptionML)) {
      descriptions.addAll(this.descriptionML.values());
    }
    csHandler.setDescription(descriptions.toArray(new String[0]));
    // Asks the handler to complete the operation when validate() runs rather than stop at an
    // intermediate form step.
    csHandler.setOpFinish(String.valueOf(Boolean.TRUE));

    // get dataSet to determine which data is created
    final TreeSet<Data> dsBefore = CHANNEL.getAllDataSet();
    // checkRequest is true when the author cannot create a space directly. In that case validation
    // is not required to succeed, because the handler produces a CSRequest instead.
    final boolean checkRequest = !CSManager.getInstance().canCreateCS(this.author, false);

    try {
      if (LOGGER.isDebugEnabled()) {
        CHANNEL.appendMilestone("CSBuilder: start CSH.validate of CS \"" + this+"\"");
      }
      // Throws IllegalArgumentException carrying the handler's message list only when success was
      // expected and validate() returned false.
      CSBuilderUtil.assertHandlerValidated(csHandler, !checkRequest);
      if (LOGGER.isDebugEnabled()) {
        CHANNEL.appendMilestone("CSBuilder: end CSH.validate of CS \"" + this+"\"");
      }
    } catch (IOException ioe) {
      LOGGER.error("IOException in CreateSpaceHandler.validate() for : "+this);
      throw new IllegalStateException("IOException in CreateSpaceHandler.validate() for : "+this, ioe);
    }

    // Finalize CS Generation
    if (checkRequest) {
      // The new CSRequests are those absent from the earlier snapshot; only the first one the
      // iterator returns is used.
      final Set dsAfter = CHANNEL.getDataSet(CSRequest.class);

      /*
       * Get the created CSRequest.
       * Replace the CSRequest workspace workflow in the case it is not set up as expected.
       */
      final Collection addedSet = Util.subSet(dsAfter, dsBefore);
      CSRequest addedRequest = null;

      final Iterator it = addedSet.iterator();
      if (it.hasNext()) {
        addedRequest = (CSRequest) it.next();
      }
      if (addedRequest == null) {
        throw new IllegalStateException("The CSRequest could not have been retrieved.");
      }

      // Forces the "wfcsrequest" workflow on the CSRequest storage workspace; the finally block
      // restores the previous one even when the update fails.
      final CSRequestInit csrEditInit = CSBuilderUtil.initCSRequestWorkflow();

      // Accept the CSRequest
      final CSRequest requestUpdate = (CSRequest) addedRequest.getUpdateInstance();
      // The update is checked and performed as the default admin, not the author, and a failed
      // check aborts the build with the controller's message.
      requestUpdate.setPstatus(60);
      final Member actingMember = CHANNEL.getDefaultAdmin();
      final ControllerStatus updateStatus = requestUpdate.checkUpdate(actingMember);
      try {
        if (updateStatus.isOK()) {
          if (LOGGER.isDebugEnabled()) {
            CHANNEL.appendMilestone("CSBuilder: start CSRequest.performAccept of CS \"" + this+"\"");
          }
          requestUpdate.performUpdate(actingMember);
          if (LOGGER.isDebugEnabled()) {
            CHANNEL.appendMilestone("CSBuilder: end CSRequest.performAccept of CS \"" + this+"\"");
          }
        } else {
          throw new IllegalStateException("Could not validate the CSRequest: " + updateStatus.getMessage(CHANNEL.getLanguage()));
        }
      } finally {
        CSBuilderUtil.restoreCSRequestWorkflow(csrEditInit);
      }

      // Delete the CSRequest
      final ControllerStatus delStatus = addedRequest.checkDelete(actingMember);
      if (delStatus.isOK()) {
        addedRequest.performDelete(actingMember);
      } else {
        throw new IllegalStateException("Failed to delete " + addedRequest.getTitle() + ". Status: " + delStatus.getMessage(CHANNEL.getLanguage()));
      }
    }

    // When the handler exposes no new space, the space is searched for by the name the handler
    // used.
    CollaborativeSpace csGenerated = csHandler.getNewCollaborativeSpace();
    if (csGenerated == null) {
      csGenerated = CSBuilderUtil.findSpaceByName(csHandler);
    }
    if (csGenerated == null) {
      throw new IllegalArgumentException("Could not retrieve created CS by: " + "name: " + csHandler.getAvailableName()
          + ", nameML: " + csHandler.getAvailableNameML() + ", and language: " + csHandler.getAvailableLanguage());
    }

    return csGenerated;
  }

  /**
   * Requires the plugin named "CollaborativeSpacePlugin" to be found, enabled and active, then
   * resolves the workspace from the property (default ""). Each failure is logged and thrown as
   * IllegalStateException instead of leaving model null.
   */
  protected void initCSModel() {
    final Plugin csp = PluginManager.getInstance().getPlugin("CollaborativeSpacePlugin");

    if (csp != null && csp.isEnabled() && csp.isActive()) {
      String modelVId = CHANNEL.getProperty(VID_DEFAULT_MODEL_WS, "");
      this.model = CHANNEL.getWorkspace(modelVId);

      if (model == null) {
        final String message = MessageFormat.format("Could not retrieve the CS model by Virtual Id: {0}. Actual prop is: ''{1}''",
            VID_DEFAULT_MODEL_WS, modelVId);
        LOGGER.error(message);
        throw new IllegalStateException(message);
      }
    } else {

      String message = "CSP plugin must be enabled and active";
      LOGGER.error(message);
      throw new IllegalStateException(message);
    }
  }

  /**
   * The value reaches the handler both as a query parameter and through its setter; the signup and
   * notification helpers follow the same pattern.
   */
  private static void setHandlerAccessPolicy(final CreateSpaceHandler csHandler, final String accessPolicy) {
    setRequestParam(csHandler, "accessPolicy", accessPolicy);
    csHandler.setAccessPolicy(new String[] {
        accessPolicy
    });
  }

  private void setHandlerSignupPolicy(final CreateSpaceHandler csHandler, final String signupPolicy) {
    setRequestParam(csHandler, "signupPolicy", signupPolicy);
    csHandler.setSignupPolicy(new String[] {
        signupPolicy
    });
  }

  private void setHandlerNotificationPolicy(final CreateSpaceHandler csHandler, final String notificationPolicy) {
    setRequestParam(csHandler, "notificationPolicy", notificationPolicy);
    csHandler.setNotificationPolicy(new String[] {
        notificationPolicy
    });
  }

  /**
   * Adds "&" only after a non-empty query string. Example: "" becomes "accessPolicy=public", and
   * "a=1" becomes "a=1&accessPolicy=public". The cast assumes the handler holds the builder's mock
   * request.
   */
  private static void setRequestParam(final CreateSpaceHandler csHandler, final String paramKey, final String paramValue) {
    MockHttpServletRequest req = (MockHttpServletRequest) csHandler.getRequest();
    String queryString = Util.getString(csHandler.getRequest().getQueryString(), "");
    queryString = queryString + (Util.notEmpty(queryString) ? "&" : "");
    req.setQueryString(queryString + paramKey + '=' + paramValue);
  }

  /**
   * Used in debug logs, milestones and exception messages; typologies are not included.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(CSBuilder.class.getSimpleName()).append(" [");
    builder.append("author=").append(author).append(", ");
    builder.append("csTitle=").append(csTitle).append(", ");
    builder.append("csTitleML=").append(csTitleML).append(", ");
    builder.append("description=").append(description).append(", ");
    builder.append("descriptionML=").append(descriptionML).append(", ");
    builder.append("accessPolicy=").append(accessPolicy).append(", ");
    builder.append("signupPolicy=").append(signupPolicy).append(", ");
    builder.append("model=").append(model).append(", ");
    builder.append("syncMode=").append(syncMode).append(", ");
    builder.append("language=").append(language).append(", ");
    builder.append("admins=").append(Arrays.toString(admins)).append(", ");
    builder.append("members=").append(Arrays.toString(members)).append(", ");
    builder.append("notificationPolicy=").append(notificationPolicy).append(", ");
    builder.append("parent=").append(parent);
    builder.append("]");

    return builder.toString();
  }
}
